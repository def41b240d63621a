/*
 * Manages the app's video files on device storage: it resolves folders under the storage root held
 * in LocalPreferences, copies bundled asset videos into per-package folders, moves an older
 * numbered layout into that scheme by looking clips up in a SQLite table, moves the whole video
 * tree to a new root, decrypts clips into a decrypt folder and reports free space and sizes. Most
 * path getters create the folder they return, so callers can write into the result at once. The
 * static db, cusorGestureID and fileOldDatabase fields are set and used only inside
 * moveFromDefaultToMigrated. copyVideos stores the new root before moving, so every later
 * getSelectedPath call points there.
 */
package de.landano.dgs.utils;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.text.format.Formatter;
import android.util.Log;

import de.landano.dgs.R;
import de.landano.dgs.configuration.LocalPreferences;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.channels.FileChannel;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.LinkedList;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class FileUtils {
	public static final String DECRYPT_DIRECTORY = "decrypt";
	/**
	 * Begins and ends with a separator because callers join it by plain string concatenation, e.g.
	 * root + "/.DGS/Videos/"; when passed as a File child the trailing slash is normalised away.
	 */
	public static final String DIRECTORY = "/.DGS/Videos/";
	public static final String DEFAULT_DIRECTORY = "/Android/data/de.landano.dgs/files/";
	public static final String MIGRATE_DIRECTORY = "migrated";
	/**
	 * Joined with a package id to name each package folder, e.g. package "3" gives the folder
	 * "PackageId_3".
	 */
	public static final String PACKAGE_WISE_PATH = "PackageId_";

	/**
	 * Opened on the old database file during migration and closed at its end; stays null when that
	 * file is missing or fails to open, and then every lookup in the loop throws inside its try,
	 * so no file is copied.
	 */
	public static SQLiteDatabase db;
	public static Cursor cusorGestureID;
	public static File fileOldDatabase;

	/**
	 * Copies only when the package folder holds no entries (getCount <= 0); otherwise it returns
	 * true without touching anything. The first listing or copy failure returns false, and files
	 * already copied stay in place.
	 */
	public static boolean moveVideosFromAsset(Context context, String package_id)
	{
		int packageWordCount = getCount(context,package_id);

		if(packageWordCount<=0){

			AssetManager assetManager = context.getAssets();
			String[] mp4Files = null;
			try {
				// Names under assets/videos; each is written into the package folder under the
				// same name.
				mp4Files = assetManager.list("videos");
			} catch (IOException e) {
				Utils.showErrorLog("Failed to get asset file list.", e);
				return false;
			}
			for(String filename : mp4Files) {

				InputStream in = null;
				OutputStream out = null;
				try {
					in = assetManager.open("videos/"+filename);

					File sourcePackageFile = new File(getPackageWisePath(package_id));
					if(!sourcePackageFile.exists()) {
						sourcePackageFile.mkdir();
					}

					// Opened in append mode; this is reached only while the folder was empty at
					// the start, so each target begins empty on a first run.
					out = new FileOutputStream(new File(sourcePackageFile, filename), true);

					copyFile(in, out);
					in.close();
					in = null;
					out.flush();
					out.close();
					out = null;

				} catch(IOException e) {
					Utils.showErrorLog("Failed to copy asset file: " + filename, e);
					return false;
				}
			}

		}
		return true;
	}

	// -------------------------------------------------------------------------------Get
	// Validate File Path--------------------------------------

	public static String getSingleDownloadFilePath(String clipId, String packageId) {
		return getPackageWisePath(packageId) + "/" + clipId + ".mp4";
	}

	/**
	 * Creates the folder with mkdirs if missing and returns its path whether or not creation
	 * worked.
	 */
	public static String getPackageWisePath(String packageId){
		String internalPath = LocalPreferences.getPath();
		String dirPath = internalPath + DIRECTORY;
		String newName = PACKAGE_WISE_PATH + packageId;

		File dir = new File(dirPath, newName);
		if(!dir.exists())
			dir.mkdirs();

		return dir.getPath();
	}

	/**
	 * The result has no trailing separator, which is why callers append "/" or File.separator
	 * before the package or decrypt folder name.
	 */
	public static String getSelectedPath() {
		String path = LocalPreferences.getPath();
		
		File dir = new File(path, DIRECTORY);
		if (!dir.exists()) {
			dir.mkdirs();		
		}
		
		return dir.getPath();
	}

	/**
	 * Copies in 2048-byte chunks until read returns -1 and leaves both streams open; the caller
	 * owns and closes them.
	 */
	public static void copyFile(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[2048];
		int read;
		while((read = in.read(buffer)) != -1){
			out.write(buffer, 0, read);
		}
	}
	
	/**
	 * Moves the old layout .video/<folder>/<number> into <default
	 * path>/.DGS/Videos/PackageId_<n>/<clip id>.mp4. Each file name is a Z_PK row key in ZGESTURE;
	 * the row gives the clip id (ZID) and the old package number (ZPACKAGE), which getPackageName
	 * turns into the new folder name. Each handled source file is deleted, and finally the whole
	 * old tree is removed.
	 */
	public static void moveFromDefaultToMigrated(final Context context) {
		int fileTotal;

		File dirOld = new File(Environment.getExternalStorageDirectory(), "Android/data/de.landano.dgs/files/.video/");
		// listFiles returns null when the folder is absent, so this expects the old folder to
		// exist; isOldPathAvailable checks the same location.
		fileTotal = dirOld.listFiles().length;
		File[] listOldFiles;
		listOldFiles = dirOld.listFiles();
		
		String DatabasePath = Environment.getExternalStorageDirectory()+"/Android/data/"+context.getPackageName()+"/files/";
		
		boolean check = new File(DatabasePath).exists();
		if(check){
			// Opened only when both the files folder and the database file inside it exist.
			DatabasePath = Environment.getExternalStorageDirectory()+"/Android/data/"+context.getPackageName()+"/files/"+Constants.DatabaseName;	
			fileOldDatabase = new File(DatabasePath);
			
			if(fileOldDatabase.exists()){
				try{
					db = SQLiteDatabase.openOrCreateDatabase(fileOldDatabase, null);
				}
				catch(Exception e){
					
				}
			}
		}

		int k =0;
        while(k < fileTotal) {

    		if (listOldFiles[k].isDirectory()) {//----------------------------Source Outer Dir Start--------
    			
    			String currentPackageId = listOldFiles[k].getName();
    			File dirOuter = new File(dirOld + File.separator + currentPackageId + File.separator);

				int filesInOuter = dirOuter.listFiles().length;
                
    			File listPackageFiles[] = dirOuter.listFiles();
                if(filesInOuter>0){
                		
                	for (int kk = 0; kk < listPackageFiles.length; kk++) {//----------------------------Source Inner Dir Start--------
                		String gestureId = "";
                		String packageIdOld = "";
                		
                		if (listPackageFiles[kk].isFile()) { //--------------------------if Source is a File Start--------
                			
                			String fileName = listPackageFiles[kk].getName();
            				
                			// Round-trips through int so a name such as "007" becomes "7" to match
                			// Z_PK; a name that is not a decimal integer throws
                			// NumberFormatException here, outside any catch, and ends the
                			// migration.
                			int index = Integer.parseInt(fileName);
                			fileName = String.valueOf(index);
                			
                			try{
                    			cusorGestureID = db.rawQuery("SELECT ZID,ZPACKAGE FROM ZGESTURE WHERE Z_PK = ?",new String[]{fileName});
                    			// If several rows match, the last one wins; if none match,
                    			// gestureId stays empty and the file is skipped below.
                    			while (cusorGestureID.moveToNext()) {
                    				Utils.showLog("Name Clip Id: "+cusorGestureID.getString(0));
                    				gestureId = cusorGestureID.getString(0);
                    				packageIdOld = cusorGestureID.getString(1);
                    			}
                    
                    		} catch (Exception e) {
                    				e.printStackTrace();
                    		} finally {
                    				if (cusorGestureID != null)
                    					cusorGestureID.close();
                    		}
                			
                		} //--------------------------if Source is a File END--------
	
                		try {

	                			// Directories and files without a matching row keep an empty
	                			// gestureId and are not copied.
	                			if(!gestureId.equals("")){
	
				    				InputStream inputStream = new FileInputStream(listPackageFiles[kk]);
				    				
				    				// The target is built from getDefaultPath, not the selected
				    				// root, e.g. ZPACKAGE "3" gives .../.DGS/Videos/PackageId_7/.
				    				File folderWiseNewPath = new File(getDefaultPath() + DIRECTORY + File.separator + getPackageName(packageIdOld) + File.separator);	    				
				    					if(!folderWiseNewPath.exists()) {
				    						folderWiseNewPath.mkdirs();
				    					}
		
				    				File file = new File(folderWiseNewPath, gestureId+".mp4");
				    				
				    				// An existing target is kept as it is rather than overwritten.
				    				if(!file.exists()){
				    					file.createNewFile();
				    					OutputStream out = new FileOutputStream(file, true);
				    				
				    					copyFile(inputStream, out);			    				
				    					inputStream.close();			    				
				    				
										out.flush();
										out.close();
										out = null;
				    				}
				    				// The source is deleted both after a copy and when the target
				    				// already existed.
				    				listPackageFiles[kk].delete();
			    				}
                   
                		}catch (FileNotFoundException e) {
    						e.printStackTrace();
    					} catch (IOException e) {
    						e.printStackTrace();
    					}
                		
        			}//----------------------------Source Inner Dir END--------
    			}
    			
    		}
    		
    		k += 1;
        }
        if (db != null)
            db.close();
        // Removes the old tree including any file that was skipped above.
        deleteDirectory(dirOld);
	}

	/**
	 * Maps an old package number n to the folder name for 10 - n, e.g. "3" gives "PackageId_7" and
	 * "10" gives "PackageId_0"; a number above 10 gives a negative id such as "PackageId_-2", and
	 * a non-numeric string throws NumberFormatException.
	 */
	public static String getPackageName(String oldName) {
		int index = Integer.parseInt(oldName);
		index = 10 - index;

		return PACKAGE_WISE_PATH+index;
	}

	/**
	 * Same 10 - n mapping as getPackageName but returns the bare id, e.g. "4" gives "6".
	 */
	public static String getPackageId(String oldName) {
		int index = Integer.parseInt(oldName);
		index = 10 - index;

		return String.valueOf(index);
	}
	
	/**
	 * Free space = available blocks × block size. From API 18 the long getters are used; before
	 * that the int getters are multiplied with a long blockSize, so the product is computed in
	 * long, e.g. 1,000,000 blocks × 4096 = 4,096,000,000 bytes before Formatter turns it into a
	 * readable string. The Log calls only print other measures and do not change the result.
	 */
	public static String getNewSelectedPathMemorySize(Context mContext, String path) {
		final int sdk = Build.VERSION.SDK_INT;
		File sdcard = new File(path);
		android.os.StatFs stat = new android.os.StatFs(sdcard.getPath());
		@SuppressWarnings("deprecation")
	    long sdAvailSize;
		long blockSize;
				if (sdk >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
					blockSize = stat.getBlockSizeLong();
		    		sdAvailSize = stat.getAvailableBlocksLong() * blockSize;
		    	} else {
		    		blockSize = stat.getBlockSize();
	    			sdAvailSize = stat.getAvailableBlocks() * blockSize;
				}
			Log.v("blockSize", NumberFormat.getInstance().format(sdcard.getFreeSpace()));
		Log.v("getFreeSpace", Formatter.formatFileSize(mContext, sdcard.getFreeSpace()));
		Log.v("NumberFormat", NumberFormat.getInstance().format(sdcard.getFreeSpace()));
		Log.v("getUsableSpace", NumberFormat.getInstance().format(sdcard.getUsableSpace()));
		Log.v("getUsableSpace", Formatter.formatShortFileSize(mContext, sdcard.getUsableSpace()));
		return Formatter.formatFileSize(mContext, sdAvailSize);
	}

	/**
	 * True only for the read-write mounted state of primary external storage; a read-only mount
	 * returns false.
	 */
	public static boolean isExternalCardMounted(){
		if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
			return true;
		else
			return false;
		
	}
	
	/**
	 * Streams inFile through an AES/CBC/PKCS7Padding CipherInputStream into
	 * <outFile>/<clip_id>.mp4. The output is opened in append mode, so decrypting onto an existing
	 * file adds to it; deleteAllFileOfWord removes that copy. Every checked exception is only
	 * printed and the output path is returned anyway, so callers must check the file rather than
	 * the return value.
	 */
	public static String decryptFile(String inFile, String outFile, String clip_id)
	{
		String file_path = outFile+"/"+clip_id+".mp4";
		try {
			FileInputStream fis = new FileInputStream(inFile);
			FileOutputStream fos = new FileOutputStream(new File(outFile, clip_id+".mp4"),true);
			String keyString = "YOUR_32_BYTE_AES_KEY_PLACEHOLDER";
			Log.e("DGS", "KEY SIZE = "+keyString.getBytes().length);
			// AES accepts only 16, 24 or 32 key bytes; any other length fails in cipher.init with
			// InvalidKeyException, which the catch below handles. The log line above prints that
			// length.
			SecretKeySpec key = new SecretKeySpec(keyString.getBytes(), "AES");
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
			// The IV must equal the one the files were encrypted with; here it is a fresh 16-byte
			// array, which Java fills with zeros.
			IvParameterSpec parameterSpec = new IvParameterSpec(new byte[16]);
			cipher.init(Cipher.DECRYPT_MODE, key, parameterSpec);
			CipherInputStream cis = new CipherInputStream(fis, cipher); 

			// CipherInputStream may return fewer than 8 bytes per read, so only the count i is
			// written each time.
			byte[] b = new byte[8];
			int i = cis.read(b);

			while (i != -1) {
				fos.write(b, 0, i);
				i = cis.read(b);
			}
			fos.flush();
			fos.close();
			cis.close();

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (NoSuchPaddingException e) {
			e.printStackTrace();
		} catch (InvalidKeyException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (InvalidAlgorithmParameterException e) {
			e.printStackTrace();
		}
		return file_path;
	}
	
	/**
	 * Deletes depth first because File.delete fails on a folder that still has entries; it also
	 * accepts a plain file, and failed deletes are ignored.
	 */
	public static void deleteDirectory(File fileOrDirectory) {
					
		if (fileOrDirectory.isDirectory())
            for (File child : fileOrDirectory.listFiles())
            	deleteDirectory(child);

        
		fileOrDirectory.delete();
	}

	/**
	 * Removes the whole decrypt folder; getTempPath creates it first when missing.
	 */
	public static void deleteTempVideoPackage(Context context) {
		String temp_path = getTempPath(context);
		File temp_path_dir = new File(temp_path);
		deleteDirectory(temp_path_dir);
	}

	/**
	 * Targets the same location getVideoPath checks; a missing file is ignored.
	 */
	public static void deleteFile(Context context, String package_id, String clip_id) {
		String file_path = getSelectedPath() + "/" + PACKAGE_WISE_PATH + package_id + "/" + clip_id + ".mp4";
		File file = new File(file_path);
		file.delete();
	}

	/**
	 * Removes both the stored clip and its decrypted copy; the decrypted copy is keyed by clip id
	 * only, so it is shared across packages.
	 */
	public static void deleteAllFileOfWord(Context context,	String package_id, String clip_id) {
		
		String videoPath = getSelectedPath() + "/" + PACKAGE_WISE_PATH + package_id + "/" + clip_id + ".mp4";
		File videoFile = new File(videoPath);
		videoFile.delete();
		
		String decrypt_file_path = getSelectedPath() + File.separator+DECRYPT_DIRECTORY + File.separator + clip_id + ".mp4";
		File file = new File(decrypt_file_path);
		file.delete();
	}
	
	/**
	 * The path comes from getPackageWisePath, which creates the folder before this deletes it.
	 */
	public static boolean deleteVideoPackage(Context context, String package_id) {
		String package_file_path = getPackageWisePath(package_id);
		if(!package_file_path.equals("fail")){
			File package_file = new File(package_file_path);
			deleteDirectory(package_file);
			return true;
		}
		else {
			return false;
		}
	}
	
	/**
	 * Checks the same old folder that moveFromDefaultToMigrated lists.
	 */
	public static boolean isOldPathAvailable(){
		File dirOld = new File(Environment.getExternalStorageDirectory(), "Android/data/de.landano.dgs/files/.video/");
		if(dirOld.exists()){
			Utils.showLog("Old path is available");
			return true;
		}
		Utils.showLog("Old path is not available");
		return false;
	}
	
	/**
	 * Returns the primary external storage root; the context argument is not used.
	 */
	public static String getMainExternalPath(final Context context){

	    final File file = new File(Environment.getExternalStorageDirectory(), "");

	    return file.getAbsolutePath();
	}
	
	/**
	 * The app's files folder on primary external storage, created if missing; migrated videos are
	 * written beneath it.
	 */
	public static String getDefaultPath(){

		final File file = new File(Environment.getExternalStorageDirectory().toString(), DEFAULT_DIRECTORY);
		if (!file.exists()) {
			file.mkdirs();
		}

		return file.getPath();
	}

	/**
	 * getSelectedPath creates the folder, so this is false only when that creation failed.
	 */
	public static boolean isPathExist() {
		File oldpath = new File(getSelectedPath());
		if(oldpath.exists()){
			return true;
		}
		else{
			return false;
		}
	}

	/**
	 * Moves rather than copies. The new root is saved before moving and stays saved when moveFile
	 * returns false, so later path calls already point to the new location.
	 */
	public static boolean copyVideos(String external_path) {
		String input_path = getSelectedPath();
		String output_path = external_path + DIRECTORY;
		
		LocalPreferences.setPath(external_path);
		
		File outputFolder = new File(output_path);
		if(!outputFolder.exists()) {
			outputFolder.mkdirs();
		}
	
		return moveFile(input_path, output_path);
	}

	/**
	 * Tries a single renameTo first, which works when both paths are on the same file system.
	 * Otherwise it copies two levels by hand: each package folder is recreated under outputPath
	 * and each clip in it is copied by FileChannel and then deleted. IOException and any other
	 * exception return false.
	 */
	public static boolean moveFile(String inputPath, String outputPath) {
		FileChannel inputChannel = null;
		FileChannel outputChannel = null;

		File inPutFile = new File(inputPath);
		if(inPutFile.exists()){
			Utils.showLog("Input Path "+inputPath + " Output: "+outputPath);	
		}else{
			Utils.showLog("Input Path not Exist");	
		}
		
		try {
			File dirOutput = new File(outputPath);
			if(!dirOutput.exists())
				dirOutput.getParentFile().mkdirs();
			
			File oldDirectory = new File(inputPath);
			File newDirectory = new File(outputPath);
			boolean success = oldDirectory.renameTo(newDirectory);
			if(success){
				Utils.showLog("Rename Success");
				deleteDirectory(oldDirectory);
				return true;
			}else{
				Utils.showLog("Rename Failed Moving by FileChannel");
				// Fallback path, needed for moves between volumes, where renameTo fails.
				if (oldDirectory.isDirectory()){
					for (File file : oldDirectory.listFiles()) {
						
						if (file.isDirectory()){
							
							File newdClip = new File(newDirectory, file.getName());
							newdClip.mkdir();
							for (File fileClips : file.listFiles()) {														
								
								inputChannel = new FileInputStream(fileClips).getChannel();
								outputChannel = new FileOutputStream(newdClip.getPath() + File.separatorChar + fileClips.getName()).getChannel();
								
								try {
									long size = inputChannel.size();
									inputChannel.transferTo(0, size, outputChannel);												
									fileClips.delete();
								} 
								finally {
									if(inputChannel != null) {
										inputChannel.close();

									}
									if(outputChannel != null) {
										outputChannel.close();
									}
								}
							}
							
						}
						file.delete();
					}
				}
				
				oldDirectory.delete();
			}
			return true;
		} catch (IOException e) {
	        e.printStackTrace();
	        // The videos not yet moved stay where they are.
			return false;
	    } catch (Exception e) {
	    	e.printStackTrace();
	    	return false;
	    }
		
	}

	/**
	 * Copies one file by channel and shows the success toast, then deletes the input. If the copy
	 * throws, the finally closes both channels and the exception reaches the caller before the
	 * delete, so the input is kept.
	 */
	public static void copyToExternalStorage(Context context,String inputPath, String outputPath) throws IOException 
	{
		FileChannel inputChannel = null;
		FileChannel outputChannel = null;
		
		File inPutFile = new File(inputPath);
		if(inPutFile.exists()){
			Utils.showLog("Exist:: Input: "+inputPath + " Output: "+outputPath);	
		}else{
			Utils.showLog("Not Exist");
		}
		
		inputChannel = new FileInputStream(new File(inputPath)).getChannel();
		outputChannel = new FileOutputStream(new File(outputPath)).getChannel();
		
		try {
		    long size = inputChannel.size();
			inputChannel.transferTo(0, size, outputChannel);
			Utils.showToast(context, context.getResources().getString(R.string.move_successful));
		} 
		finally {
		    if(inputChannel != null) {
		    	inputChannel.close();

		    }
		    if(outputChannel != null) {
		    	outputChannel.close();
		    }
		}
		
		File deleteInputFile = new File(inputPath);
		deleteDirectory(deleteInputFile);
	}

	/**
	 * Walks the tree breadth first with a queue rather than recursion. Units differ by case: a
	 * plain file returns its length in bytes, while a folder total is divided by 1024*1024 with
	 * truncation, e.g. 5,000,000 bytes gives 4; a missing file or null gives 0.
	 */
	public static long getFileSize(final File file) {
	    if (file == null || !file.exists())
		return 0;
	    if (!file.isDirectory())
		return file.length();
	    final List<File> dirs = new LinkedList<File>();
	    dirs.add(file);
	    long result = 0;
	    while (!dirs.isEmpty()) {
		final File dir = dirs.remove(0);
		if (!dir.exists())
		    continue;
		final File[] listFiles = dir.listFiles();
		if (listFiles == null || listFiles.length == 0)
		    continue;
		for (final File child : listFiles) {
		    result += child.length();
		    if (child.isDirectory())
		        dirs.add(child);
		}
	    }

	    	result = result/(1024*1024);
	    	
	    	Utils.showLog("Mb Available : "+result);	
	    	
	    	Utils.showLog("Mb Available abs: "+Math.abs(result));
	    	
	    return result;
	}

	/**
	 * A single mkdir is enough because getSelectedPath has already created the parent.
	 */
	public static String getTempPath(Context context) {
		String internalPath = getSelectedPath();
		File dir = new File(internalPath + File.separator+DECRYPT_DIRECTORY);
		if(!dir.exists())
			dir.mkdir();
		return dir.getPath();
	}

	/**
	 * Returns the decrypted clip's absolute path, or an empty string when it has not been
	 * decrypted yet.
	 */
	public static String getTempPath_new(Context context,String wordName) {
		String internalPath = getSelectedPath();
		internalPath = internalPath + File.separator+DECRYPT_DIRECTORY+ File.separator + wordName + ".mp4";
		File dir = new File(internalPath);
		if(dir.exists())
			return dir.getAbsolutePath();
		else 
			return "";
	}
	
	/**
	 * Returns the absolute path of a stored clip, or the string "fail" when it is missing; callers
	 * compare with that string.
	 */
	public static String getVideoPath(Context context ,String package_id,String wordName) {
		String newName=PACKAGE_WISE_PATH+package_id;
		String internalPath = getSelectedPath();
		File video = new File(internalPath + File.separator+newName+File.separator + wordName + ".mp4");
		if(video.exists())
			return video.getAbsolutePath();
		else 
			return "fail";
	}

	/**
	 * Counts every entry, files and folders alike; getPackageWisePath creates the folder, so a new
	 * package gives 0 rather than hitting the final return.
	 */
	public static int getCount(Context context, String package_id) {
		File package_file = new File(getPackageWisePath(package_id));
		if(package_file.exists()){
			return  package_file.listFiles().length;
		}
		return 0;
	}

	/**
	 * Same "fail" convention as getVideoPath, but for the package folder itself.
	 */
	public static String getVideoPath_ToDelete(Context context,	String package_id) {
		String newName=PACKAGE_WISE_PATH+package_id;
		String internalPath = getSelectedPath();
		File video = new File(internalPath + File.separator+newName+File.separator);
		if(video.exists())
			return video.getAbsolutePath();
		else
			return "fail";
	}
	
	/**
	 * Same path and result as getVideoPath.
	 */
	public static String getVideoPath_IsDownloaded(Context context ,String package_id,String wordName) {
		String newName=PACKAGE_WISE_PATH+package_id;
		String internalPath = getSelectedPath();
		File video = new File(internalPath + File.separator+newName+File.separator + wordName + ".mp4");
		if(video.exists())
			return video.getAbsolutePath();
		else 
				return "fail";
	}
	
	/**
	 * Boolean form of the getVideoPath check.
	 */
	public static boolean isVideoDownloaded(Context context ,String package_id,String wordName) {
		String newName=PACKAGE_WISE_PATH+package_id;
		String internalPath = getSelectedPath();
		File video = new File(internalPath+File.separator+newName+File.separator + wordName +".mp4");
		if(video.exists())
		{
			return true;
		}
		else 
				return false;
	}

	/**
	 * Serialises one object into an app-private file named by key, replacing earlier content; the
	 * object must be Serializable or writeObject throws NotSerializableException.
	 */
	public static void writeObject(Context context, String key, Object object) throws IOException {

		FileOutputStream fos = context.openFileOutput(key, Context.MODE_PRIVATE);
		ObjectOutputStream oos = new ObjectOutputStream(fos);
		oos.writeObject(object);
		oos.reset();
		oos.flush();
		oos.close();
		fos.close();
	}

	/**
	 * Reads back the single object stored by writeObject under the same key; a key never written
	 * throws FileNotFoundException, and the caller must cast the result.
	 */
	public static Object readObject(Context context, String key) throws IOException,
			ClassNotFoundException {
		FileInputStream fis = context.openFileInput(key);
		ObjectInputStream ois = new ObjectInputStream(fis);

		Object object = ois.readObject();
		ois.close();
		return object;
	}

	/**
	 * Writes into DGS_LOGS at the external storage root, replacing any earlier file of that name;
	 * failures are only printed.
	 */
	public static void writeStringIntoFile(String data,
			String path) {
		try {
			File root = new File(Environment.getExternalStorageDirectory(), "DGS_LOGS");
			if (!root.exists()) {
				root.mkdirs();
			}
			File gpxfile = new File(root, path);
			FileWriter writer = new FileWriter(gpxfile);
			writer.append(data);
			writer.flush();
			writer.close();
		} catch (IOException e) {
			e.printStackTrace();
		} 
	}

	/**
	 * The writer is in memory, so the full trace, including causes, ends up as one string.
	 */
	public static String getStackTrace(final Throwable throwable) {
		final StringWriter sw = new StringWriter();
		final PrintWriter pw = new PrintWriter(sw, true);
		throwable.printStackTrace(pw);
		return sw.getBuffer().toString();
	}

	public static String getExternalStoragePath(Context context) {
			// Concatenates the EXTERNAL_STORAGE variable with the absolute internal files path;
			// when that variable is unset, System.getenv returns null and the path starts with
			// "null".
			final File file = new File(System.getenv("EXTERNAL_STORAGE") + context.getApplicationContext().getFilesDir().getAbsolutePath());
			if (!file.exists()) {
				file.mkdirs();
			}

			return file.getPath();
	}

	/**
	 * From API 23 it takes the first removable external cache folder and cuts it at "/Android" to
	 * get the card root, e.g. /storage/X/Android/data/.../cache gives /storage/X. It then tries to
	 * create each candidate folder and returns the first that exists, in the order of the checks
	 * below. When no card is found, sd_card_path stays null and those candidates begin with
	 * "null".
	 */
	public static String getExternalStorageSDCardPath(Context context) {

		String sd_card_path = null;
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
			File [] extRootPaths = context.getExternalCacheDirs();
			for(File extRootPath : extRootPaths){
				if(extRootPath != null && Environment.isExternalStorageRemovable(extRootPath)){
					sd_card_path = extRootPath.getPath().split("/Android")[0];
					break;	
				}
			}
		}
		
		final File file = new File( sd_card_path + "/de.landano.dgs/files");
		final File file_data_data_data = new File(System.getenv("SECONDARY_STORAGE") + "/Android/data/data/de.landano.dgs/files");
		final File file_data_data = new File(System.getenv("SECONDARY_STORAGE") + "/Android/data/de.landano.dgs/files");
		final File file_data_data_data_wildcard = new File( sd_card_path + "/Android/data/data/de.landano.dgs/files");
		final File file_data_data_wildcard = new File( sd_card_path + "/Android/data/de.landano.dgs/files");
		final File file2 = new File("/storage/0000-0000/Android/data/de.landano.dgs/files");
		final File file3 = new File("/storage/0000-0000/Android/data/data/de.landano.dgs/files");
		if (!file.exists()) {
			file.mkdirs();
		}
		if (!file_data_data_data_wildcard.exists()) {
			file_data_data_data_wildcard.mkdirs();
		}
		if (!file_data_data_wildcard.exists()) {
			file_data_data_wildcard.mkdirs();
		}
		if (!file2.exists()) {
			file2.mkdirs();
		}
		if (!file3.exists()) {
			file3.mkdirs();
		}
		if (!file_data_data_data.exists()) {
			file_data_data_data.mkdirs();
		}
		if (!file_data_data.exists()) {
			file_data_data.mkdirs();
		}

		if(file.exists()) {
			return file.getPath();
		}
		else if (file_data_data_data_wildcard.exists()){
			return file_data_data_data_wildcard.getPath();
		}
		else if (file_data_data_wildcard.exists()){
			return file_data_data_wildcard.getPath();
		}
		else if (file2.exists()){
			return file2.getPath();
		}
		else if (file3.exists()){
			return file3.getPath();
		}
		else if (file_data_data_data.exists()){
			return file_data_data_data.getPath();
		}
		else if (file_data_data.exists()){
			return file_data_data.getPath();
		}


		// A single space, not null or empty, means no candidate exists.
		return " ";
	}

	/**
	 * Same folder as getSelectedPath, returned as a File.
	 */
	public static File getSelectedPathFile() {
		File dir;
		String path = LocalPreferences.getPath();
		
		dir = new File(path, DIRECTORY);
		if (!dir.exists()) {
			dir.mkdirs();		
		}

		return dir;
	}

	public static File getDefaultPathFile() {
			final File file = new File(getDefaultPath());
			if (!file.exists()) {
				file.mkdirs();
			}
			
			return file;
	}
	
	/**
	 * Returns free bytes using the same block arithmetic as getNewSelectedPathMemorySize; any
	 * failure, e.g. a path StatFs rejects, gives 0.
	 */
	public static long getAvailableMemorySize(String path) {	
		try {
		    File file = new File(path);
		    StatFs stat = new StatFs(file.getPath());
		    long blockSize;
		    
		    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
		    	blockSize = stat.getBlockSizeLong();
		    	return stat.getAvailableBlocksLong() * blockSize;
		    } else {
		    	blockSize = stat.getBlockSize();
		    	return stat.getAvailableBlocks() * blockSize;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return 0;
		}
	}
	
	/**
	 * Returns "Error" unless primary external storage is mounted read-write; otherwise free space
	 * is formatted by formatSize.
	 */
	public static String getAvailableExternalMemorySize(String path) {
		
		if(isExternalCardMounted()){
		    
		    StatFs stat = new StatFs(path);
		    	long blockSize = stat.getBlockSize();
		    	long blockCount = stat.getAvailableBlocks();
		    	return formatSize(blockSize*blockCount);
		}
		else{
			return "Error";
		}
	}

	
	/**
	 * Divides by 1024 at most twice and inserts a comma every three digits from the right. E.g.
	 * 1,500,000,000 → 1,464,843 KB → 1,430 MB → "1,430MB"; 5,000,000 → "4MB". Below 1024 there is
	 * no suffix, e.g. 512 gives "512", and there is no GB step.
	 */
	public static String formatSize(long size) {
	    String suffix = null;
	    if (size >= 1024) {
	        suffix = "KB";
	        size /= 1024;
	        if (size >= 1024) {
	            suffix = "MB";
	            size /= 1024;
	            
	        }
	    }
	    
	    StringBuilder resultBuffer = new StringBuilder(Long.toString(size));
	    
	    int commaOffset = resultBuffer.length() - 3;
	    while (commaOffset > 0) {
	      resultBuffer.insert(commaOffset, ',');
	      commaOffset -= 3;
	    }
	    
	    if (suffix != null) 
	    	resultBuffer.append(suffix);
	    	return resultBuffer.toString();
	}
	

	public static String readableFileSize(long size) {
	    if(size <= 0) return "0";
	    final String[] units = new String[] { "B", "kB", "MB", "GB", "TB" };
	    // Picks the unit as floor(log base 1024 of size), e.g. 1,500,000 gives 2, then 1,500,000 /
	    // 1,048,576 ≈ 1.43 is shown as "1.4 MB"; a size of 1024^5 or more indexes past the units
	    // array and throws.
	    int digitGroups = (int) (Math.log10(size)/Math.log10(1024));
	    return new DecimalFormat("#,##0.#").format(size/Math.pow(1024, digitGroups)) + " " + units[digitGroups];
	}

	public static boolean isRemovebleSDCardMounted(Context context){
		// A volume that is not available has a null entry, as in getExternalStorageSDCardPath.
		for (File extRootPath : context.getExternalCacheDirs()) {
			if (extRootPath != null && Environment.isExternalStorageRemovable(extRootPath))
				return true;
		}
		return false;
	}
	
	/**
	 * Finds a card through sysfs and procfs. The first mmcblkN block device whose device folder
	 * has an scr entry is taken as the card; its first listed partition's dev file gives
	 * "major:minor". That value is matched against the third field of each /proc/self/mountinfo
	 * line, and the fifth field (the mount point) of the last match is returned. Returns null when
	 * no such device, partition or dev value is found.
	 */
	public static String getRemovebleSDCardPath() throws IOException {
		
	    final File dir = new File("/sys/class/block/");
	    final String[] SDCardDeviceName = new String[1];

	    File[] mmcblk = dir.listFiles(new MmcblkFilter("mmcblk\\d$"));
	    for (File file : mmcblk) {
	        Log.d("SDCARD", file.getAbsolutePath());//will print /sys/class/block/mmcblk1
	        if (new File(file, "device/scr").exists()) {
	            SDCardDeviceName[0] = file.getName();
	            Log.d("SDCARD", file.getName());
	            break;
	        }
	    }

	    if (SDCardDeviceName[0] == null) {
	        return null;
	    }

	    String SdcardPath = null;
	    File[] partitions = dir.listFiles(new MmcblkFilter(SDCardDeviceName[0] + "p\\d+"));
	    if(partitions.length>0){
                Log.d("SDCARD", partitions[0].getAbsolutePath());//will print /sys/class/block/mmcblk1p1
                File devFile = new File(partitions[0], "dev");
                String dev = null;
                if (devFile.exists()) {
                    FileInputStream i = new FileInputStream(devFile);
                    BufferedReader dis = new BufferedReader(new InputStreamReader(i));
                    dev = dis.readLine();
                    dis.close();
                }

                Log.d("SDCARD",dev+"");

                if (dev == null) {
                    return null;
                }

                Log.d("SDCARD",dev);

                File mountInfo = new File("/proc/self/mountinfo");
                if (mountInfo.exists()) {
                    FileInputStream i = new FileInputStream(mountInfo);
                    BufferedReader dis = new BufferedReader(new InputStreamReader(i));
                    String line;
                    while ((line = dis.readLine()) != null) {
                        String[] parts = line.split("\\s+");
                        if (parts.length > 6) {
                            // Mount points containing .android_secure or asec are skipped so only
                            // the ordinary card mount is kept.
                            if (parts[2].trim().equalsIgnoreCase(dev) &&
                                    !parts[4].contains(".android_secure") &&
                                    !parts[4].contains("asec")) {
                                SdcardPath = parts[4];
                                Log.d("SDCARD", parts[4]);
                            }
                        }
                    }
                    dis.close();
                }
            }

		return SdcardPath;
	}

	/**
	 * Accepts a name only when the whole name matches the regex, since String.matches is anchored,
	 * e.g. "mmcblk\\d$" accepts mmcblk1 but not mmcblk1p1 or mmcblk10.
	 */
	static class MmcblkFilter implements FilenameFilter {
	    private String pattern;

	    public MmcblkFilter(String pattern) {
	        this.pattern = pattern;
	    }

	    @Override
	    public boolean accept(File dir, String filename) {
	        if (filename.matches(pattern)) {
	            return true;
	        }
	        return false;
	    }
	}


	/**
	 * Sums bytes recursively and, unlike getFileSize, always returns bytes; a missing folder gives
	 * 0.
	 */
	public static long dirSize(File dir) {

		if (dir.exists()) {
			long result = 0;
			File[] fileList = dir.listFiles();
			for(int i = 0; i < fileList.length; i++) {
				// Recursive call if it's a directory
				if(fileList[i].isDirectory()) {
					result += dirSize(fileList [i]);
				} else {
					// Sum the file size in bytes
					result += fileList[i].length();
				}
			}
		
			return result; // return the file size
		}	
		return 0;
	}

	/**
	 * Rounds to a whole MB before scaling, e.g. 2.6f gives 3 × 1,048,576 = 3,145,728 and 2.4f
	 * gives 2,097,152.
	 */
	public static long convertMegaByteToByte(float sizeInMb){
		long result = 0;
		// 1 mb = 1 048 576 bytes

		result = Math.round(sizeInMb);
		result = result * 1048576;

		return result;
	}

	/**
	 * A null path makes the File constructor throw NullPointerException, which is caught, so the
	 * result is false.
	 */
	public static Boolean isFileExists(String filePath){
		Boolean exists = false;
		try {
			File file = new File(filePath);
			if(file.exists())
				exists = true;
		} catch(Exception e) {
			e.printStackTrace();
		}

		return exists;
	}

	/**
	 * The caller must keep the returned receiver and pass it to
	 * unRegisterSDCardStateChangeListener before the activity ends. Any of the four removal or
	 * unmount actions shows the same alert.
	 */
	public static BroadcastReceiver registerSDCardStateChangeListener(Activity activity) {
		BroadcastReceiver mSDCardStateChangeListener = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				boolean sdCardEjected = action.equalsIgnoreCase(Intent.ACTION_MEDIA_REMOVED)
						|| action.equalsIgnoreCase(Intent.ACTION_MEDIA_UNMOUNTED)
						|| action.equalsIgnoreCase(Intent.ACTION_MEDIA_BAD_REMOVAL)
						|| action.equalsIgnoreCase(Intent.ACTION_MEDIA_EJECT);
				if (sdCardEjected) {
					Utils.showalert(context, "As SD card is removed , Please download the videos again");
				}
			}
		};

		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_MEDIA_REMOVED);
		filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
		filter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
		filter.addAction(Intent.ACTION_MEDIA_EJECT);
		// Media broadcasts carry a file: data URI, and a filter with no data scheme matches only
		// intents without data, so this scheme is needed for the filter to match.
		filter.addDataScheme("file");
		activity.registerReceiver(mSDCardStateChangeListener, filter);

		return mSDCardStateChangeListener;
	}

	/**
	 * Passing a receiver that is not registered on this activity throws IllegalArgumentException.
	 */
	public static void unRegisterSDCardStateChangeListener(Activity act, BroadcastReceiver mSDCardStateChangeListener) {
		act.unregisterReceiver(mSDCardStateChangeListener);
	}

	public static boolean isExternalPathExist() {
		return false;
	}

}

/*
 * Runs as a WorkManager job that downloads the word videos of one purchased package, or of every
 * purchased package when the input package id equals Constants.DOWNLOAD_ALL_PACKAGE. doWork first
 * sets the chosen packages to WAITING. It then hands each package to downLoadWordsOfPackage, which
 * streams each missing clip into the package folder, updates word and package states through
 * DAO_Factory, advances a notification and sends a PROCESS_RESPONSE broadcast per clip. Progress
 * is counted from files on disk, not from loop counters. The stored download state also works as a
 * control channel: the clip loop rereads it before every clip, so setting a package to CANCELED or
 * WAITING elsewhere stops it at the next clip. A LocalPreferences flag marks an all-packages run,
 * and runs whose download type is the single-package type stop while it is set.
 */
package de.landano.dgs.service;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.webkit.URLUtil;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import de.landano.dgs.configuration.LocalPreferences;
import de.landano.dgs.database.DAO_Factory;
import de.landano.dgs.dto.PackageDTO;
import de.landano.dgs.dto.WordsDTO;
import de.landano.dgs.utils.Constants;
import de.landano.dgs.utils.FileUtils;
import de.landano.dgs.utils.NotificationHelper;
import de.landano.dgs.utils.Utils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

public class DownloadWorker extends Worker {
    private Context applicationContext;
    /**
     * Number of clip files FileUtils counts for the current package; it is re-read from disk after
     * each clip and after each package, so clips saved by earlier runs are included.
     */
    private int countOfDownloaded = 0;
    /**
     * Static, so shared by every DownloadWorker in the process; each downLoadWordsOfPackage call
     * replaces it, and cancelNotification then acts on the most recently created helper.
     */
    static NotificationHelper mNotificationHelper;
    /**
     * Input Data keys: DOWNLOAD_TYPE is compared with Constants.DOWNLOAD_TYPE_SINGLE_PACKAGE in
     * the clip loop, and PACKAGE_ID holds one package id or Constants.DOWNLOAD_ALL_PACKAGE.
     */
    public static final String DOWNLOAD_TYPE = "download_type";
    private String mDownloadType;
    /**
     * Output under the key "Result": the last processed package id, or
     * Constants.DOWNLOAD_ALL_PACKAGE for an all-packages run that is still flagged at the end.
     */
    private Data outputData;
    /**
     * Package currently being processed; after the loop it still holds the last list entry, which
     * the single-package ending reports.
     */
    PackageDTO mPackageDto;
    public final static String PACKAGE_ID = "package_id";
    /**
     * Static like the notification helper; every doWork call replaces it with a new factory.
     */
    static DAO_Factory daoFactory;
    /**
     * Keys and RESULT values of the Bundle sent under RESPONSE_STRING in the PROCESS_RESPONSE
     * broadcast: RESULT is downloading after a clip, finish when the file count equals the word
     * list size, and cancel when a package ends short of its wnv_count. RESPONSE_PACKAGE_ID has
     * the same string as PACKAGE_ID but travels in the broadcast, not in the input Data.
     */
    public static final String RESPONSE_DOWNLOADING = "downloading";
    public static final String RESPONSE_DOWNLOAD_CANCEL = "cancel";
    public static final String RESPONSE_DOWNLOAD_COUNT = "download_count";
    public static final String RESPONSE_PACKAGE_ID = "package_id";
    public static final String RESPONSE_DOWNLOAD_FINISH = "finish";
    public static final String RESULT = "result";
    public static final String RESPONSE_STRING = "myResponse";
    public DownloadWorker(Context appContext, WorkerParameters workerParams) {

        super(appContext, workerParams);

    }

    @Override
    public Result doWork() {

        Utils.showLog("Worker start");
        applicationContext = getApplicationContext();

        String packageId = getInputData().getString(PACKAGE_ID);
        mDownloadType = getInputData().getString(DOWNLOAD_TYPE);

        daoFactory = new DAO_Factory(getApplicationContext());
        List<PackageDTO> downloadingPackageList;
        // Called on the constant, so a null packageId falls to the single-package branch instead
        // of throwing.
        if (Constants.DOWNLOAD_ALL_PACKAGE.equals(packageId)) {
            // Setting the flag makes a running single-package clip loop stop at its next clip.
            LocalPreferences.setIsAllVideoRunning(true);
            // Same waiting reset as in the single-package branch, with null in place of one id.
            daoFactory.updatePackageDownloadState(null, Utils.DownloadState.WAITING_FOR_DOWNLOAD.getValue());
            downloadingPackageList = daoFactory.getPurchasedPackageList();
        } else {
            // Clearing the flag also sends a still running all-packages worker into the
            // single-package ending of doWork.
            LocalPreferences.setIsAllVideoRunning(false);
            // The state is written before the package is read, so the DTO carries WAITING;
            // downLoadWordsOfPackage then resets its words and moves it to DOWNLOADING, while a
            // clip loop of another worker on the same package reads WAITING and stops.
            daoFactory.updatePackageDownloadState(packageId, Utils.DownloadState.WAITING_FOR_DOWNLOAD.getValue());
            mPackageDto = daoFactory.getPackageById(packageId);
            downloadingPackageList = new ArrayList<>();
            downloadingPackageList.add(mPackageDto);
        }

        for (PackageDTO packageDto : downloadingPackageList) {
            // skipping ID 0 Package
            mPackageDto = packageDto;
            // Package "0" is the package whose videos MoveVideoFromAssetWorker moves out of the
            // app assets.
            if (mPackageDto.package_id.equals("0")) continue;
            int downloadState = daoFactory.getDownloadState(mPackageDto.package_id);
            // A package set to CANCELED or NOT_DOWNLOADED ends the whole loop, so in an
            // all-packages run the packages after it are not processed either.
            if (downloadState == Utils.DownloadState.CANCELED.getValue() || downloadState == Utils.DownloadState.NOT_DOWNLOADED.getValue()) {
                Utils.showLog("doWork cancel::" + mPackageDto.package_id);
                cancelNotification(mPackageDto.package_id);
                break;
            }
            // Completion is judged below from the files on disk rather than from the result of
            // this call.
            downLoadWordsOfPackage(mPackageDto);
            countOfDownloaded = FileUtils.getCount(applicationContext, mPackageDto.package_id);
            // wnv_count must hold a decimal integer, otherwise parseInt throws out of doWork.
            int wnvCount = Integer.parseInt(mPackageDto.wnv_count);
            Utils.showLog("WNV Count: " + wnvCount);
            // Example: wnv_count 40 with 40 clip files marks the package DOWNLOADED; with 35 files
            // a cancel result carrying 35 is broadcast and the state stays as the clip loop left
            // it.
            if (countOfDownloaded >= wnvCount) {
                daoFactory.updatePackageDownloadState(mPackageDto.package_id, Utils.DownloadState.DOWNLOADED.getValue());
                cancelNotification(mPackageDto.package_id);
            } else {
                Bundle resultBundle = new Bundle();
                resultBundle.putInt(RESPONSE_DOWNLOAD_COUNT, countOfDownloaded);
                resultBundle.putString(RESPONSE_PACKAGE_ID, mPackageDto.package_id);
                resultBundle.putString(RESULT, RESPONSE_DOWNLOAD_CANCEL);
                Intent broadcastIntent = new Intent();

                broadcastIntent.setAction("com.dgs.intent.action.PROCESS_RESPONSE");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(RESPONSE_STRING, resultBundle);
                applicationContext.sendBroadcast(broadcastIntent);
            }
        }
        // The all-packages ending runs only while the flag is still set; if a single-package
        // worker cleared it meanwhile, this run reports its last package like a single run.
        if (Constants.DOWNLOAD_ALL_PACKAGE.equals(packageId) && LocalPreferences.isAllVideoRunning()) {
            cancelNotification(Constants.DOWNLOAD_ALL_PACKAGE);
            outputData = new Data.Builder().putString("Result", Constants.DOWNLOAD_ALL_PACKAGE).build();
            // The unique work is cancelled and the flag cleared only when
            // getPurchasedPendingPackages returns an empty list; otherwise the flag stays set.
            if (daoFactory.getPurchasedPendingPackages().isEmpty()) {
                LocalPreferences.setIsAllVideoRunning(false);
                WorkManager.getInstance(applicationContext).cancelUniqueWork(Constants.DOWNLOAD_ALL_PACKAGE);
            }
        } else {
            cancelNotification(mPackageDto.package_id);
            outputData = new Data.Builder().putString("Result", mPackageDto.package_id).build();
        }

        // Success is returned on every path that reaches here, including cancelled and incomplete
        // packages; the outcome is carried by the stored states and the broadcasts.
        return Result.success(outputData);

    }

    /**
     * Cancel notification that it's completed Here packageId is transformed into Notification ID
     *
     * @param package_id PackageID as notification id.
     */
    public static void cancelNotification(String package_id) {
        // The helper is created only in downLoadWordsOfPackage, so before the first package
        // handled in this process nothing is completed.
        if (mNotificationHelper != null) {
            mNotificationHelper.completed(package_id);
            Utils.showLog("mNotificationHelper completed :: package_id");
        }
    }

    /**
     * Must only be called after downLoadWordsOfPackage has created the helper, since the static
     * field is read without a null check.
     */
    protected void onProgressUpdate(String result, PackageDTO pDTO) {
        mNotificationHelper.progressUpdate(result, pDTO);

    }

    /**
     * Downloads the videos of all words of a package and broadcasts how many are downloaded.
     * This also updates the downloaded files numbers in notification on top.
     *
     * @param packageDto PackageDTO object
     * @return Returns false if there was nothing to download or an error occurred, otherwise true.
     */
    private boolean downLoadWordsOfPackage(PackageDTO packageDto) {

        //If its running status is not correct.
        if (packageDto.downloadState == Utils.DownloadState.WAITING_FOR_DOWNLOAD.getValue()) {
            // Uses the state the DTO was loaded with, which doWork has just set to WAITING: the
            // stored package turns DOWNLOADING and all its words go back to WAITING, while the DTO
            // field itself keeps WAITING.
            daoFactory.updatePackageDownloadState(packageDto.package_id, Utils.DownloadState.DOWNLOADING.getValue());
            daoFactory.updateDownloadStateForWordByPackageId(packageDto.package_id, Utils.DownloadState.WAITING_FOR_DOWNLOAD.getValue());
        }

        ArrayList<WordsDTO> wordList = daoFactory.getWordsByPackage(packageDto.package_id, true);
        // A package already marked DOWNLOADED is reopened only when the word query returns words;
        // an empty list ends the call with false before any notification is created.
        if (packageDto.downloadState == Utils.DownloadState.DOWNLOADED.getValue()) {
            if (wordList.size() > 0) {
                daoFactory.updatePackageDownloadState(packageDto.package_id, Utils.DownloadState.DOWNLOADING.getValue());
            } else {
                return false;
            }
        }

        // create notification
        mNotificationHelper = new NotificationHelper(applicationContext);
        mNotificationHelper.createNotification(packageDto);

        Utils.showLog(getApplicationContext(), String.valueOf(packageDto.downloadState));
        // Declared outside the loop so the catch block can close the streams and delete the clip
        // of the word that failed.
        InputStream input = null;
        OutputStream output = null;
        File clipFile = null;
        try {
            for (int i = 0; i < wordList.size(); i++) {
                // The stored state is reread before each clip, so a change made elsewhere takes
                // effect at the next word; WAITING at this point means another doWork has reset
                // the package.
                int downloadState = daoFactory.getDownloadState(packageDto.package_id);
                if (downloadState == Utils.DownloadState.CANCELED.getValue() ||
                        downloadState == Utils.DownloadState.WAITING_FOR_DOWNLOAD.getValue()) {
                    cancelNotification(packageDto.package_id);
                    break;
                } else if (mDownloadType.equals(Constants.DOWNLOAD_TYPE_SINGLE_PACKAGE) && LocalPreferences.isAllVideoRunning()) {
                    cancelNotification(packageDto.package_id);
                    break; // stop a single package download while all packages are being downloaded
                }
                WordsDTO wordsDto = wordList.get(i);
                // A word counts as done if its state says so or its file exists, so clips left by
                // an interrupted run are not fetched again; both cases set the word to DOWNLOADED.
                if (wordsDto.downloadState == Utils.DownloadState.DOWNLOADED.getValue() || FileUtils.isVideoDownloaded(getApplicationContext(), packageDto.package_id, wordsDto.clip_id)) {
                    Utils.showLog(getApplicationContext(), "Downloaded");
                    daoFactory.updateDownloadStateForWord(wordsDto.clip_id, Utils.DownloadState.DOWNLOADED.getValue());
                } else {
                    daoFactory.updateDownloadStateForWord(wordsDto.clip_id, Utils.DownloadState.DOWNLOADING.getValue());
                    String videoLink = wordsDto.video;
                    // A plain-HTTP link under the first CMS prefix is rewritten to the HTTPS host;
                    // links that do not contain that prefix pass through unchanged.
                    if (URLUtil.isHttpUrl(videoLink)) {
                        videoLink = wordsDto.video.replace("http://www.publisher.example/dgsappcms", "https://dgsappcms.publisher.example");
                    }
                    URL url = new URL(videoLink);
                    Utils.showLog("Download URL: " + url.toString());
                    URLConnection connection = url.openConnection();
                    connection.connect();
                    // download the file
                    String DestLoc = FileUtils.getPackageWisePath(wordsDto.package_id);
                    File folder = new File(DestLoc);
                    // A missing package folder is not created here: the package becomes
                    // NOT_DOWNLOADED and the loop ends, with this word left DOWNLOADING and the
                    // method still returning true.
                    if (!folder.exists()) {
                        daoFactory.updatePackageDownloadState(wordsDto.package_id, Utils.DownloadState.NOT_DOWNLOADED.getValue());
                        cancelNotification(packageDto.package_id);
                        break;
                    }
                    input = new BufferedInputStream(url.openStream(), 8192);
                    // The clip is named by clip_id with an .mp4 suffix inside the package folder
                    // and copied in 1024-byte chunks until read returns -1.
                    clipFile = new File(DestLoc + "/" + wordsDto.clip_id + ".mp4");
                    output = new FileOutputStream(clipFile);
                    byte data[] = new byte[1024];
                    int count;
                    while ((count = input.read(data)) != -1) {
                        output.write(data, 0, count);
                    }
                    output.flush();
                    output.close();
                    input.close();
                    // Clearing the reference after both streams close keeps the catch block from
                    // deleting a finished clip.
                    clipFile = null; // complete
                    countOfDownloaded = FileUtils.getCount(applicationContext, packageDto.package_id);
                    // downloadState was read at the top of this iteration and WAITING already left
                    // the loop there, so in practice the notification advances only while the
                    // package reads DOWNLOADING.
                    if (downloadState == Utils.DownloadState.WAITING_FOR_DOWNLOAD.getValue() ||
                            downloadState == Utils.DownloadState.DOWNLOADING.getValue()) {
                        Utils.showLog("countOfDownloaded:: " + countOfDownloaded);
                        onProgressUpdate(String.valueOf(countOfDownloaded), packageDto);
                    }
                    Bundle resultBundle = new Bundle();

                    resultBundle.putInt(RESPONSE_DOWNLOAD_COUNT, countOfDownloaded);
                    resultBundle.putString(RESPONSE_PACKAGE_ID, wordsDto.package_id);
                    // Example: with 20 words in the list, saving the 20th file gives a count of 20
                    // and RESULT finish, while 19 gives downloading; the count comes from disk, so
                    // files saved earlier count too.
                    if (countOfDownloaded == wordList.size())
                        resultBundle.putString(RESULT, RESPONSE_DOWNLOAD_FINISH);
                    else
                        resultBundle.putString(RESULT, RESPONSE_DOWNLOADING);

                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.dgs.intent.action.PROCESS_RESPONSE");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(RESPONSE_STRING, resultBundle);
                    applicationContext.sendBroadcast(broadcastIntent);
                    // The word is marked DOWNLOADED only after its file is complete and the
                    // broadcast is sent, so a failure before this leaves it DOWNLOADING.
                    daoFactory.updateDownloadStateForWord(wordsDto.clip_id, Utils.DownloadState.DOWNLOADED.getValue());

                }
            }
        } catch (Exception e) {
            Log.e("Error: ", e.getMessage());
            // The clip being copied is closed and its incomplete file removed, so that it is
            // neither counted nor taken as downloaded later.
            try {
                if (output != null) output.close();
                if (input != null) input.close();
            } catch (IOException ignored) {
            }
            if (clipFile != null) clipFile.delete();
            // In an all-packages run the state update gets null, the same argument doWork uses for
            // the all-packages reset; otherwise only this package becomes NOT_DOWNLOADED.
            if (LocalPreferences.isAllVideoRunning())
                daoFactory.updatePackageDownloadState(null, Utils.DownloadState.NOT_DOWNLOADED.getValue());
            else
                daoFactory.updatePackageDownloadState(packageDto.package_id, Utils.DownloadState.NOT_DOWNLOADED.getValue());
            cancelNotification(packageDto.package_id);
            return false;
        }
        Utils.showLog("wordList size: " + wordList.size());
        return true;
    }

    /**
     * Cancels the unique work enqueued under the package id, the same naming doWork uses when it
     * cancels the all-packages run under Constants.DOWNLOAD_ALL_PACKAGE.
     */
    public static void cancelDownload(Context context, String packageId) {
        WorkManager.getInstance(context).cancelUniqueWork(packageId);
    }
}

/*
 * Downloads every video clip of one package into that package's folder, as an IntentService that
 * handles one intent at a time on a worker thread. Each start command first puts the service in
 * the foreground on Android O and later. onHandleIntent then reads the PackageDTO extra, marks a
 * waiting package as downloading, and loops over its words. It skips clips already on disk and
 * stops when the stored state becomes not-downloaded or downloaded. After each clip it updates a
 * NotificationHelper notification and broadcasts the count, and at the end it stores the
 * downloaded state or broadcasts a cancel result before removing the notification.
 */
package de.landano.dgs.utils;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.webkit.URLUtil;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;

import de.landano.dgs.database.DAO_Factory;
import de.landano.dgs.dto.PackageDTO;
import de.landano.dgs.dto.WordsDTO;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

public class DownloadFileService extends IntentService {

  public static final String RESPONSE_STRING = "myResponse";

  public static final int STATUS_RUNNING = 0;

  public static final int STATUS_FINISHED = 1;

  // Normal extras key
  public static final String RESULT = "result";

  // Result value when cancelled
  public static final String RESPONSE_DOWNLOAD_CANCEL = "cancel";

  // Extras key during progress updates
  public static final String RESPONSE_DOWNLOAD_COUNT = "download_count";

  // Result value when finished
  public static final String RESPONSE_DOWNLOAD_FINISH = "finish";

  public static final String RESPONSE_PACKAGE_ID = "package_id";

  public static final String RESPONSE_DOWNLOADING = "downloading";

  private static final String NOTIFICATION_CHANNEL_ID = "DGS";

  private static final String NOTIFICATION_CHANNEL_NAME = "foreground service";

  private static final int ID_SERVICE = 101;

  NotificationManager mNotifyManager = null;
  /**
   * Number of clip files on disk for the package, recounted through FileUtils.getCount and
   * compared with the word list size to decide whether the package is complete.
   */
  int countOfDownloaded = 0;
  /**
   * Static so the static cancel method can reach it; each onHandleIntent replaces it, so cancel
   * acts on the most recently created helper.
   */
  static NotificationHelper mNotificationHelper;
  ArrayList<WordsDTO> wordList;
  PackageDTO packageDto;
  static DAO_Factory daoFactory;

  public DownloadFileService() {
    // Names the worker thread the base class runs onHandleIntent on.
    super("DownloadIntentService");
  }

  @Override
  public void onCreate() {
    super.onCreate();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Runs on every start command, before the base class queues the intent for onHandleIntent.
    createForegroundNotificationService();
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    // Precondition: the intent must carry a serializable PackageDTO under the key "PackageDTO";
    // without it the lines below fail before any download starts.
    packageDto =
        (PackageDTO) intent.getExtras().getSerializable("PackageDTO");

    daoFactory = new DAO_Factory(getApplicationContext());
    ArrayList<WordsDTO> wordDtoList = daoFactory.getWordsByPackage(packageDto.package_id, true);
    // Counted afresh for each package, so clips already on disk count even when none is fetched.
    countOfDownloaded = FileUtils.getCount(this, packageDto.package_id);

    // Only a waiting package is moved to downloading in the database; the DTO's own downloadState
    // is left as it came in the intent, and the progress check further down reads that copy.
    if (packageDto.downloadState == Utils.DownloadState.WAITING_FOR_DOWNLOAD.getValue()) {
      daoFactory.updatePackageDownloadState(packageDto.package_id, Utils.DownloadState.DOWNLOADING.getValue());
    }

    // A fresh helper per intent, stored in the static field so cancel can remove this package's
    // notification.
    mNotificationHelper = new NotificationHelper(this);
    mNotificationHelper.createNotification(packageDto);
    Utils.showLog(getApplicationContext(), String.valueOf(packageDto.downloadState));
    InputStream input = null;
    OutputStream output = null;
    File clipFile = null;
    try {

      for (int i = 0; i < wordDtoList.size(); i++) {

        WordsDTO wordDto = wordDtoList.get(i);

        // Clips already on disk are skipped without touching the network; they are already
        // included in countOfDownloaded.
        if (FileUtils.isVideoDownloaded(getApplicationContext(), packageDto.package_id, wordDto.clip_id)) {
          continue;
        }

        // Stop when the package is no longer being downloaded
        if (daoFactory.getDownloadState(packageDto.package_id) == Utils.DownloadState.NOT_DOWNLOADED.getValue() || daoFactory.getDownloadState(packageDto.package_id) == Utils.DownloadState.DOWNLOADED.getValue()) {
          // The state is reread from the database before every clip, so another component setting
          // not-downloaded or downloaded stops the loop before the next fetch. The break leads to
          // the final check, which broadcasts a cancel result if the count is short.
          cancel(packageDto.package_id);
          break;
        }

        URL url;
        // Only plain http URLs starting with the old CMS prefix are rewritten to the https host;
        // other http URLs pass through replace unchanged, and non-http URLs are used as given.
        if (URLUtil.isHttpUrl(wordDto.video)) {
          String videoUrl = wordDto.video.replace("http://www.provider.example/cms", "https://cms.provider.example");
          url = new URL(videoUrl);
        } else {
          url = new URL(wordDto.video);
        }

        Utils.showLog("Download URL: " + url.toString());

        URLConnection conection = url.openConnection();
        conection.connect();
        // this will be useful so that you can show a typical 0-100% progress bar
        conection.getContentLength();
        String packageWisePath = FileUtils.getPackageWisePath(wordDto.package_id);
        File file = new File(packageWisePath);
        // The package folder is not created here, so it must exist beforehand; if it is missing
        // the package is reset to not-downloaded and the loop ends.
        if (!file.exists()) {

          daoFactory.updatePackageDownloadState(wordDto.package_id, Utils.DownloadState.NOT_DOWNLOADED.getValue());
          cancel(packageDto.package_id);
          break;
        } else {

          // download the file
          input = new BufferedInputStream(url.openStream(), 8192);


          // Output stream
          clipFile = new File(packageWisePath + "/" + wordDto.clip_id + ".mp4");
          // Writes clip_id.mp4 into the package folder, replacing any file of that name. clipFile
          // is set first so the catch block can delete a partial file.
          output = new FileOutputStream(clipFile);

          byte data[] = new byte[1024];

          int count;
          while ((count = input.read(data)) != -1) {
            // writing data to file
            output.write(data, 0, count);
          }

          // flushing output
          output.flush();

          // closing streams
          output.close();
          input.close();
          // Cleared only after both streams close, so the catch block never deletes a finished
          // clip.
          clipFile = null; // complete

          // Recounted from disk rather than incremented, so clips saved by another run are counted
          // as well.
          countOfDownloaded = FileUtils.getCount(this, packageDto.package_id);


          // Checks the state carried in the intent, not the database value set above.
          if (packageDto.downloadState == Utils.DownloadState.WAITING_FOR_DOWNLOAD.getValue() || packageDto.downloadState == Utils.DownloadState.DOWNLOADING.getValue()) {
            onProgressUpdate(String.valueOf(countOfDownloaded), packageDto);
          }

          Bundle resultData = new Bundle();
          resultData.putInt(RESPONSE_DOWNLOAD_COUNT, countOfDownloaded);
          resultData.putString(RESPONSE_PACKAGE_ID, wordDto.package_id);
          // "finish" is sent when the count equals the list size. For example, with 10 words it is
          // sent at count 10.
          if (countOfDownloaded == wordDtoList.size()) {
            resultData.putString(RESULT, RESPONSE_DOWNLOAD_FINISH);
          } else {
            resultData.putString(RESULT, RESPONSE_DOWNLOADING);
          }
          // Construct the response broadcast
          Intent responseIntent = new Intent();
          // Set action and category
          responseIntent.setAction("com.dgs.intent.action.PROCESS_RESPONSE");
          responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
          // Add the payload (extras) for the download result
          responseIntent.putExtra(RESPONSE_STRING, resultData);
          // Broadcast the Intent
          sendBroadcast(responseIntent);
        }
      }
    } catch (Exception e) {
      // Any exception ends the whole loop. The remaining clips stay pending, and the check below
      // sets the final state. The clip being copied is closed and its incomplete file removed.
      Log.e("Error: ", e.getMessage());
      e.printStackTrace();
      try {
        if (output != null) output.close();
        if (input != null) input.close();
      } catch (IOException ignored) {
      }
      // Removes the partial clip so a later run will not skip it as downloaded.
      if (clipFile != null) clipFile.delete();
    }
    Utils.showLog("wordList size: " + wordDtoList.size());
    // wnv_count must be numeric text; this parseInt is outside the try block.
    Utils.showLog("WNV Count: " + Integer.parseInt(packageDto.wnv_count));

    // An empty word list gives 0 == 0 and marks the package downloaded. With 10 words and only 7
    // clips on disk, a cancel result with count 7 is broadcast instead.
    if (countOfDownloaded == wordDtoList.size()) {
      daoFactory.updatePackageDownloadState(packageDto.package_id, Utils.DownloadState.DOWNLOADED.getValue());
    } else {
      Bundle resultData = new Bundle();
      resultData.putInt(RESPONSE_DOWNLOAD_COUNT, countOfDownloaded);
      resultData.putString(RESPONSE_PACKAGE_ID, packageDto.package_id);
      resultData.putString(RESULT, RESPONSE_DOWNLOAD_CANCEL);
      // Construct the response broadcast
      Intent responseIntent = new Intent();
      // Set action and category
      responseIntent.setAction("com.dgs.intent.action.PROCESS_RESPONSE");
      responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
      // Add the payload (extras) for the download result
      responseIntent.putExtra(RESPONSE_STRING, resultData);
      // Broadcast the Intent
      sendBroadcast(responseIntent);
    }
    // Runs on both outcomes, so the progress notification is always removed when the intent
    // finishes.
    cancel(packageDto.package_id);
  }

  /**
   * Static so other components can remove the notification; it does nothing until onHandleIntent
   * has created a helper in this process.
   */
  public static void cancel(String package_id) {
    if (mNotificationHelper != null) {
      mNotificationHelper.completed(package_id);
      Utils.showLog("mNotificationHelper completed");
    }
  }

  protected void onProgressUpdate(String no_of_complete, PackageDTO pDTO) {

    mNotificationHelper.progressUpdate(no_of_complete, pDTO);
  }

  private void createForegroundNotificationService() {
    // Below Android O no foreground call is made. The channel id is ID_SERVICE as text, "101", and
    // has importance none.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
      NotificationChannel channel = new NotificationChannel(String.valueOf(ID_SERVICE), NOTIFICATION_CHANNEL_NAME, NotificationManager.IMPORTANCE_NONE);
      mNotificationManager.createNotificationChannel(channel);
      NotificationCompat.Builder builder = new NotificationCompat.Builder(this, String.valueOf(ID_SERVICE)).setOngoing(true).setCategory(Notification.CATEGORY_SERVICE);
      startForeground(ID_SERVICE, builder.build());
    }
  }

  @RequiresApi(api = Build.VERSION_CODES.O)
  private void createNotificationChannel(NotificationManager notificationManager) {
    NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, NOTIFICATION_CHANNEL_NAME, NotificationManager.IMPORTANCE_NONE);
    channel.setImportance(NotificationManager.IMPORTANCE_NONE);
    channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
    notificationManager.createNotificationChannel(channel);
  }
}

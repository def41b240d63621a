/*
 * Shows one progress notification per package, posted under the package id parsed as an int, with
 * text "done/total". createNotification must run first, because it fetches the NotificationManager
 * and builds the content intent that notifyProgress and completed use. progressUpdate rebuilds the
 * notification with a new count under the same id, and completed cancels it.
 */
package de.landano.dgs.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import de.landano.dgs.R;
import de.landano.dgs.dto.PackageDTO;

public class NotificationHelper {

  private NotificationManager mNotificationManager;
  private Notification mNotification;
  private PendingIntent mContentIntent;
  private CharSequence mContentTitle;
  private int NOTIFICATION_ID = 1;
  private Context mContext;
  NotificationCompat.Builder mBuilder;

  public NotificationHelper(Context context) {
    mContext = context;
  }

  public void createNotification(PackageDTO packageDto) {
    mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);

    // Starts from the clips already on disk, for example "3/10" when three files exist and
    // wnv_count is "10".
    String progress = FileUtils.getCount(mContext, packageDto.package_id) + "/" + packageDto.wnv_count;

    Intent notificationIntent = new Intent();
    notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    mContentIntent = PendingIntent.getActivity(mContext, 0, notificationIntent, 0);

    notifyProgress(packageDto, progress);
  }

  public void progressUpdate(String no_of_complete, PackageDTO packageDto) {

    CharSequence progress = no_of_complete + "/" + packageDto.wnv_count;
    notifyProgress(packageDto, progress);
  }


  private void notifyProgress(PackageDTO packageDto, CharSequence progress) {
    // The package title serves as both channel id and channel name, so each package gets its own
    // channel on O and later; recreating a channel with an existing id updates it.
    String channelId = packageDto.title;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      mContentTitle = mContext.getResources().getString(R.string.downloading_packages) + " " + packageDto.title;
      mBuilder = new NotificationCompat.Builder(mContext, channelId);
      mNotification = mBuilder.setContentIntent(mContentIntent).setSmallIcon(android.R.drawable
          .stat_sys_download).setAutoCancel(true).setContentTitle(mContentTitle).setContentText(progress).setPriority(Notification.PRIORITY_DEFAULT).setNotificationSilent().build();

      NotificationChannel channel = new NotificationChannel(channelId, packageDto.title, NotificationManager.IMPORTANCE_DEFAULT);
      mNotificationManager.createNotificationChannel(channel);
      mBuilder.setChannelId(channelId);
    } else {
      mContentTitle = mContext.getResources().getString(R.string.downloading_packages) + " " + packageDto
          .title;
      mBuilder = new NotificationCompat.Builder(mContext, channelId);
      mNotification = mBuilder.setContentIntent(mContentIntent).setSmallIcon(android.R.drawable
          .stat_sys_download).setAutoCancel(true).setContentTitle(mContentTitle).setContentText(progress).setPriority(Notification.PRIORITY_DEFAULT).setNotificationSilent().build();
    }
    // package_id must be numeric text. Reusing it as the notification id makes each update replace
    // the earlier notification, and completed cancels the same id.
    mNotificationManager.notify(Integer.parseInt(packageDto.package_id), mNotification);
  }

  public void completed(String packageId) {
    // Empty ids are skipped; any other id must parse as an int, and mNotificationManager must
    // already be set by createNotification.
    if (!"".equals(packageId)) {
      mNotificationManager.cancel(Integer.parseInt(packageId));
    }
  }
}

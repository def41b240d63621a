package de.landano.dgs;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import de.landano.dgs.configuration.LocalPreferences;
import de.landano.dgs.service.DGSClient;
import de.landano.dgs.utils.Utils;

/**
 * Push handler, started by DgsGCMBroadcastReciever with the intent it received. A registration id
 * is stored and registered with the CMS; a message posts a notification that opens the settings
 * and syncs.
 */
public class GCMIntentService extends IntentService {

    private static final String CHANNEL_ID = "dgs_push";
    // Negative, so it never meets the download notifications, whose ids are package ids.
    private static final int NOTIFICATION_ID = -1;

    public GCMIntentService() {
        super("GCMIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String action = intent.getAction();
        if ("com.google.android.c2dm.intent.REGISTRATION".equals(action)) {
            String registrationId = intent.getStringExtra("registration_id");
            // A failed registration carries "error" instead of an id.
            if (registrationId != null) {
                Utils.showLog(this, "GCM registered: " + registrationId);
                LocalPreferences.setDeviceTokenValue(registrationId);
                LocalPreferences.setDeviceIdValue(registrationId);
                // Already on the service's worker thread.
                DGSClient.getApiResponse(Utils.Actions.REGISTER.getValue(), "", this);
            }
        } else if ("com.google.android.c2dm.intent.RECEIVE".equals(action)) {
            showNotification(intent.getStringExtra("message"));
        }
    }

    private void showNotification(String message) {
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
        }
        // "GCM" makes MainActivity open the settings, which start a sync.
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("Action", "GCM");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(message)
                .setContentIntent(contentIntent)
                .setAutoCancel(true);
        manager.notify(NOTIFICATION_ID, builder.build());
    }
}

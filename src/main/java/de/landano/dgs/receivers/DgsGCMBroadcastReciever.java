/*
 * GCM broadcast receiver that routes incoming messages to the intent service whose fully qualified
 * class name it returns.
 */
package de.landano.dgs.receivers;

import android.content.Context;

import com.google.android.gcm.GCMBroadcastReceiver;

public class DgsGCMBroadcastReciever extends GCMBroadcastReceiver {
	@Override
    protected String getGCMIntentServiceClassName(Context context) {
        return "de.landano.dgs.GCMIntentService";
    }
}

/*
 * Stand-in for GCM's GCMBroadcastReceiver (com.google.android.gcm, not served): hands every received
 * Intent on to the service that getGCMIntentServiceClassName names.
 */
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GCMBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent serviceIntent = new Intent(intent);
        serviceIntent.setClassName(context.getPackageName(), getGCMIntentServiceClassName(context));
        context.startService(serviceIntent);
    }

    /** The service that handles the messages; subclasses name their own. */
    protected String getGCMIntentServiceClassName(Context context) {
        return context.getPackageName() + ".GCMIntentService";
    }
}

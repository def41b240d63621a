package de.landano.dgs.receivers;

import android.os.Handler;
import android.os.ResultReceiver;

/**
 * Receives results sent back by a download; BuyPackagesActivity only declares a field of it.
 */
public class DownloadResultReceiver extends ResultReceiver {

    public DownloadResultReceiver(Handler handler) {
        super(handler);
    }
}

/*
 * Reacts to connectivity broadcasts by storing the network state in LocalPreferences and, when
 * connected, re-queuing unfinished downloads through WorkManager. If the all-videos flag is set, a
 * single all-packages job is queued. Otherwise each database package whose state is downloading or
 * waiting, and which has no running worker, gets its own job. Each job is unique under its id with
 * REPLACE, so repeated broadcasts replace pending work instead of stacking duplicates.
 */
package de.landano.dgs.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import java.util.List;

import de.landano.dgs.configuration.LocalPreferences;
import de.landano.dgs.database.DAO_Factory;
import de.landano.dgs.dto.PackageDTO;
import de.landano.dgs.service.DownloadWorker;
import de.landano.dgs.utils.Constants;
import de.landano.dgs.utils.Utils;

public class NetworkStateBroadCast extends BroadcastReceiver {

    Context mContext;
    DAO_Factory daoFactory;


    @Override
    public void onReceive(Context context, Intent intent) {
        // Broadcasts with any other action are ignored entirely.
        if (connectivityAction(intent)) {
            mContext = context;
            LocalPreferences.Init(context);
            boolean connected = false;

            ConnectivityManager connMgr = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
            // A null active network means no network, so connected stays false.
            if (networkInfo != null && networkInfo.isConnectedOrConnecting()) {
                connected = true;
            }

            if (connected) {
                LocalPreferences.setNetworkState(true);
                CheckPackageStatus();
            } else {
                LocalPreferences.setNetworkState(false);
                Utils.showLog(context, "network state change");
            }
        }
    }

    private void CheckPackageStatus() {
        Utils.showLog(mContext, "network state connected");
        if (LocalPreferences.isAllVideoRunning()) {
            enqueueDownloadWork(Constants.DOWNLOAD_ALL_PACKAGE, Constants.DOWNLOAD_TYPE_ALL_PACKAGES);
        } else {
            daoFactory = new DAO_Factory(mContext);
            List<PackageDTO> packageDTOS = daoFactory.getPackageList();
            for (PackageDTO packageDTO : packageDTOS) {
                int status = packageDTO.downloadState;
                if (status == Utils.DownloadState.DOWNLOADING.getValue() ||
                        status == Utils.DownloadState.WAITING_FOR_DOWNLOAD.getValue()) {
                    // A package whose worker is already running is skipped, since REPLACE would
                    // cancel and restart its download.
                    if (!Utils.isDownloadWorkerRunning(mContext, packageDTO.package_id)) {
                        enqueueDownloadWork(packageDTO.package_id, Constants.DOWNLOAD_TYPE_SINGLE_PACKAGE);
                    }
                }
            }
        }
    }

    private void enqueueDownloadWork(String id, String type) {
        // Work waits until a network is connected, so a connection lost again before the job runs
        // only delays it.
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();

        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(DownloadWorker.class)
                .setConstraints(constraints)
                .setInputData(Utils.createInputData(id, type))
                .addTag(id)
                .build();
        // The unique work name and the tag are both the id; for the all-packages case that id is
        // the constant Constants.DOWNLOAD_ALL_PACKAGE.
        WorkManager.getInstance(mContext)
                .beginUniqueWork(id, ExistingWorkPolicy.REPLACE, request)
                .enqueue();
    }

    private boolean connectivityAction(Intent intent) {
        String action = intent.getAction();
        return ConnectivityManager.CONNECTIVITY_ACTION.equals(action);
    }
}

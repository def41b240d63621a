/*
 * Runs as a WorkManager job that moves the bundled videos of package "0" out of the app assets
 * through FileUtils and records the returned flag in LocalPreferences. Any exception ends the work
 * as failure with "Result" false and leaves the preference untouched. Otherwise the work succeeds
 * and "Result" carries the flag, which may itself be false.
 */
package de.landano.dgs.service;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import de.landano.dgs.configuration.LocalPreferences;
import de.landano.dgs.utils.FileUtils;

public class MoveVideoFromAssetWorker extends Worker {
    public static final String TAG = "DB_STATUS_UPGRADE";

    public MoveVideoFromAssetWorker(
            @NonNull Context context,
            @NonNull WorkerParameters params) {
        super(context, params);
    }

    @Override
    public Result doWork() {
        // Move the bundled videos of package "0" out of the assets.
        Context context = getApplicationContext();
        Boolean result;
        try {
            // Package "0" is the package DownloadWorker skips, so its clips come only from this
            // move.
            result = FileUtils.moveVideosFromAsset(context, "0");
        } catch (Exception e) {
            return ListenableWorker.Result.failure(new Data.Builder()
                    .putBoolean("Result", false)
                    .build());
        }
        // Written only on the success path, so after a failure the flag keeps whatever value it
        // held before.
        LocalPreferences.setIsAssetsVideoMoved(result);
        // Indicate whether the work finished successfully with the Result
        return Result.success(new Data.Builder()
                .putBoolean("Result", result)
                .build());


    }
}

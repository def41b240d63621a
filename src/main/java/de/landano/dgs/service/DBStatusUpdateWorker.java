/*
 * WorkManager job that checks each word in the database and marks it downloaded when its video
 * file is found on disk. Words without a file keep their state. After the loop finishes, a
 * preference flag records that the status upgrade is done.
 */
package de.landano.dgs.service;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.List;

import de.landano.dgs.configuration.LocalPreferences;
import de.landano.dgs.database.DAO_Factory;
import de.landano.dgs.dto.WordsDTO;
import de.landano.dgs.utils.FileUtils;
import de.landano.dgs.utils.Utils;

public class DBStatusUpdateWorker extends Worker {

    public static final String TAG = "DB_STATUS_UPGRADE";

    public DBStatusUpdateWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        DAO_Factory daoFactory = new DAO_Factory(getApplicationContext());
        try {
            List<WordsDTO> wordsList = daoFactory.getWordList();
            for ( WordsDTO word: wordsList ) {
                if (FileUtils.isVideoDownloaded(getApplicationContext(), word.package_id, word.clip_id)) {
                    daoFactory.updateDownloadStateForWord(word.clip_id, Utils.DownloadState.DOWNLOADED.getValue());
                }
            }
            // This is reached only after every word has been checked, so an exception leaves the
            // flag unset.
            LocalPreferences.setWordStatusUpgradeDone(true);
        } catch (Exception e) {
            // Any exception from the database or file checks ends the job as failed, with a
            // "Result" output of false; success reports true.
            return Result.failure(new Data.Builder().putBoolean("Result", false).build());
        }
        return Result.success(new Data.Builder().putBoolean("Result", true).build());
    }
}

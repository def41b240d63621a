/*
 * Shared helpers for the app's Android code: logging under one tag, toasts, network and
 * screen-size checks, progress dialogs, a file-name timestamp, the storage permission request, a
 * stored flag for the sync dialog, and WorkManager input and status for downloads. Most of the
 * file is modal dialogs. Every dialog except the learning-list name dialog is made by the private
 * builder, which sets the app name as title and turns off cancel, so only a button closes it. The
 * yes/no variants pass the button presses on to the caller's listener interfaces. The only state
 * kept is one boolean in the app's shared preferences.
 */
package de.landano.dgs.utils;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.view.ActionMode;
import androidx.core.app.ActivityCompat;
import androidx.work.Data;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import de.landano.dgs.R;
import de.landano.dgs.configuration.LocalPreferences;
import de.landano.dgs.fragments.DirectoryDialogFragment;
import de.landano.dgs.fragments.LearningListFragment;
import de.landano.dgs.interfaces.ConfirmationListener;
import de.landano.dgs.interfaces.DeleteListner;
import de.landano.dgs.interfaces.DownloadListener;
import de.landano.dgs.interfaces.ImportLearningListDialogListner;
import de.landano.dgs.interfaces.LocationNotAvailableInterface;
import de.landano.dgs.interfaces.OnDownloadAnywayListener;
import de.landano.dgs.interfaces.OnStorageAnyWayClickListener;
import de.landano.dgs.service.DownloadWorker;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Utils {

    /**
     * Every log helper below writes under this one tag, so filtering logcat by it shows all
     * messages sent through them.
     */
    private static final String TAG = "DGS";
    /**
     * Key in the preferences file LocalPreferences.PREFS_NAME, which holds the app's other
     * settings as well.
     */
    private static final String KEY_SHOW_SYNC_DIALOG = "KEY_ShowSyncDialog";
    /**
     * The system hands this code back to the activity's onRequestPermissionsResult, so the
     * activity can tell this storage request apart from any other.
     */
    public static final int PERMISSION_REQUEST_CODE = 111;

    /**
     * Read and write storage are always asked for together, in one system request.
     */
    public static final String[] PERMISSIONS = {Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /**
     * The value is the `action` posted to the CMS.
     */
    public enum Actions {
        REGISTER("register"), DEVICE_MAP("device_map"), SYNC_PACKAGE("sync_package"),
        GET_ALL_PACKAGES("get_all_packages"), GET_ALL_WORDS_VIDEOS("get_all_words_videos");

        private final String value;

        Actions(String value) {
            this.value = value;
        }

        /**
         * The string the CMS expects in the request's action field, e.g. GET_ALL_PACKAGES gives
         * "get_all_packages".
         */
        public String getValue() {
            return value;
        }
    }

    /**
     * Stored in the downloadState columns; new rows default to NOT_DOWNLOADED (0).
     */
    public enum DownloadState {
        NOT_DOWNLOADED(0), WAITING_FOR_DOWNLOAD(1), DOWNLOADING(2), DOWNLOADED(3), CANCELED(4);

        private final int value;

        DownloadState(int value) {
            this.value = value;
        }

        /**
         * The integer written to the database column, e.g. DOWNLOADED is stored as 3.
         */
        public int getValue() {
            return value;
        }
    }

    public static void showLog(String message) {
        Log.d(TAG, message);
    }

    public static void showLog(Context context, String message) {
        Log.d(TAG, message);
    }

    /**
     * Log.e with the throwable adds its stack trace to the log entry.
     */
    public static void showErrorLog(String message, Exception e) {
        Log.e(TAG, message, e);
    }

    public static void showToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public static boolean isNetworkAvailable(Context context) {
        // getActiveNetworkInfo returns null when no network is active, and the null check turns
        // that into false; a network that exists but is not yet connected also gives false.
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isTablet(Context context) {
        // screenLayout packs several fields into one int. The mask keeps only the size class, and
        // the size constants rise from small through normal and large to xlarge, so >= LARGE
        // counts large and xlarge screens as tablets.
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static ProgressDialog getProgressDialog(Context context, String message) {
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setMessage(message);
        dialog.setIndeterminate(true);
        // Back and touches outside the dialog cannot close it, so the caller must dismiss it when
        // its work ends. The caller also has to show it.
        dialog.setCancelable(false);
        return dialog;
    }

    public static ProgressDialog getDownloadingProgressDialog(Context context, String message) {
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setMessage(message);
        // A horizontal bar with real progress, unlike the spinner above; the caller sets its max
        // and progress while the download runs.
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        dialog.setIndeterminate(false);
        dialog.setCancelable(false);
        return dialog;
    }

    /**
     * File-name safe, e.g. 20240131_142501.
     */
    public static String getCurrentDateTimeStamp() {
        // Uses the device's time zone. The fixed locale keeps the output the same whatever the
        // device language; the CSV export test matches this shape with \d{8}_\d{6}.
        return new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.GERMANY).format(new Date());
    }

    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        // The user's answer arrives later in the activity's onRequestPermissionsResult, not as a
        // return value here.
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }

    public static void showPermissionDialog(final Activity activity) {
        // Explains the need before the system prompt appears. Only OK starts the request; Cancel
        // just closes the dialog, so the caller hears nothing in that case.
        builder(activity, activity.getString(R.string.utils_permission_message))
                .setPositiveButton(activity.getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        requestPermissions(activity, PERMISSIONS, PERMISSION_REQUEST_CODE);
                    }
                })
                .setNegativeButton(activity.getString(R.string.cancel), null).show();
    }

    public static boolean getShowSyncDialogStatus(Context context) {
        // The default is true, so the sync dialog shows until setShowSyncDialogStatus stores
        // false.
        return context.getSharedPreferences(LocalPreferences.PREFS_NAME, Context.MODE_PRIVATE)
                .getBoolean(KEY_SHOW_SYNC_DIALOG, true);
    }

    public static void setShowSyncDialogStatus(Context context, boolean status) {
        // apply() updates the in-memory value at once and writes it to disk in the background.
        context.getSharedPreferences(LocalPreferences.PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putBoolean(KEY_SHOW_SYNC_DIALOG, status).apply();
    }

    public static Data createInputData(String packageId, String type) {
        // DownloadWorker reads its input back under these same keys.
        return new Data.Builder()
                .putString(DownloadWorker.PACKAGE_ID, packageId)
                .putString(DownloadWorker.DOWNLOAD_TYPE, type)
                .build();
    }

    /**
     * True when the unique work of that name is enqueued or running.
     */
    public static boolean isDownloadWorkerRunning(Context context, String uniqueWorkName) {
        // get() waits on the future, so the calling thread blocks until WorkManager has read its
        // records.
        try {
            for (WorkInfo info : WorkManager.getInstance(context).getWorkInfosForUniqueWork(uniqueWorkName).get()) {
                // Only RUNNING and ENQUEUED count. An entry that is BLOCKED, SUCCEEDED, FAILED or
                // CANCELLED does not, and a name that was never enqueued gives an empty list and
                // so false.
                if (info.getState() == WorkInfo.State.RUNNING || info.getState() == WorkInfo.State.ENQUEUED) {
                    return true;
                }
            }
        } catch (Exception e) {
            // An interrupted or failed lookup is logged and reported as "not running".
            showErrorLog("Work info not available: " + uniqueWorkName, e);
        }
        return false;
    }

    // dialogs

    private static AlertDialog.Builder builder(Context context, String message) {
        // Turning off cancel means back and outside touches cannot close these dialogs; each
        // caller adds its own buttons.
        return new AlertDialog.Builder(context)
                .setTitle(context.getString(R.string.app_name))
                .setMessage(message)
                .setCancelable(false);
    }

    private static void showYesNo(Context context, String message, String yes, String no,
                                  DialogInterface.OnClickListener onYes, DialogInterface.OnClickListener onNo) {
        // A null listener means that button only closes the dialog.
        builder(context, message).setPositiveButton(yes, onYes).setNegativeButton(no, onNo).show();
    }

    public static void showalert(Context context, String message) {
        // A single OK button that only closes the dialog.
        builder(context, message).setPositiveButton(context.getString(R.string.ok), null).show();
    }

    public static void showalert_yes_no(Context context, String message, String yes, String no) {
        // Both buttons only close the dialog, so the caller learns nothing about the choice.
        showYesNo(context, message, yes, no, null, null);
    }

    public static void showNetworkErrorDialog(Context context) {
        showalert(context, context.getString(R.string.check_internet));
    }

    public static void showAlertNoInternetVideoDownload(Context context, String message) {
        showalert(context, message);
    }

    public static void showLocationAlert(Context context, String message, final LocationNotAvailableInterface listener) {
        // Only Yes reaches the listener, always with true; No closes the dialog without a
        // callback.
        showYesNo(context, message, context.getString(R.string.utils_yes), context.getString(R.string.utils_no),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onClickYes(true);
                    }
                }, null);
    }

    public static void showConfirmationAlert(Context context, String message, final ConfirmationListener listener) {
        // Unlike the other yes/no helpers, both answers reach the listener, through onClickYes and
        // onClickNo.
        showYesNo(context, message, context.getString(R.string.utils_yes), context.getString(R.string.utils_no),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onClickYes();
                    }
                }, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onClickNo();
                    }
                });
    }

    public static void showDownloadPackageAlert(Context context, String message, final DownloadListener listener) {
        // Only Yes calls the listener, always with true.
        showYesNo(context, message, context.getString(R.string.utils_yes), context.getString(R.string.utils_no),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onStartDownload(true);
                    }
                }, null);
    }

    public static void showDeleteAlert(Context context, String message, final DeleteListner listener) {
        // Only Yes calls the listener, always with true; No leaves it uncalled.
        showYesNo(context, message, context.getString(R.string.utils_yes), context.getString(R.string.utils_no),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onDelete(true);
                    }
                }, null);
    }

    public static void showalertForDownloadAnyway(Context context, String message, final OnDownloadAnywayListener listener) {
        // The positive button is labelled with the "anyway" string, the negative with cancel; only
        // the positive calls the listener.
        showYesNo(context, message, context.getString(R.string.utils_anyway), context.getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onDownloadAnyway();
                    }
                }, null);
    }

    /**
     * On the positive answer the listener moves the files to path anyway and closes dialogFragment.
     */
    public static void showalertForSpaceFull(Context context, String message, final String path, final String storageType,
                                             final OnStorageAnyWayClickListener listener,
                                             final DirectoryDialogFragment dialogFragment) {
        // The path, storage type and fragment are held by the click handler and handed back
        // unchanged when the positive button is pressed.
        showYesNo(context, message, context.getString(R.string.utils_anyway), context.getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onStorageAnyWayClick(path, storageType, dialogFragment);
                    }
                }, null);
    }

    /**
     * Asked when learning lists already exist; the import adds the file's lists to them.
     */
    public static void showAlertToImportLearningList(Context context, final ImportLearningListDialogListner listener,
                                                     final String path) {
        // Both buttons call importYes with the same path: true for yes and false for no. So the
        // listener runs whichever button is pressed.
        showYesNo(context, context.getString(R.string.utils_import_message), context.getString(R.string.utils_yes),
                context.getString(R.string.utils_no),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        listener.importYes(true, path);
                    }
                }, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        listener.importYes(false, path);
                    }
                });
    }

    /**
     * Name dialog for adding ("Add") or renaming ("EDIT") a learning list. The fragment validates
     * the name in onPositiveBtn and watches the field's edits.
     */
    public static void showAlertDG(final LearningListFragment fragment, Context context, String name,
                                   final ActionMode actionMode, final String action) {
        // The field is built in code rather than inflated, and it becomes the dialog's whole
        // content.
        final EditText editText = new EditText(context);
        editText.setSingleLine(true);
        editText.setHint(context.getString(R.string.utils_learning_list_hint));
        editText.setText(name);
        // Puts the cursor after any prefilled name so typing adds to it; an empty name puts it at
        // position 0.
        editText.setSelection(editText.getText().length());
        // The fragment is the field's TextWatcher and sees every edit while the dialog is open.
        editText.addTextChangedListener(fragment);
        // The title depends on an exact, case-sensitive match with "Add"; any other action, such
        // as "EDIT", gets the edit title.
        new AlertDialog.Builder(context)
                .setTitle(context.getString(action.equals("Add") ? R.string.utils_new_learning_list
                        : R.string.utils_edit_learning_list))
                .setView(editText)
                .setCancelable(false)
                .setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The text is read when the button is pressed and passed on as typed,
                        // without trimming, together with the action and the button id.
                        fragment.onPositiveBtn(which, editText.getText().toString(), action);
                    }
                })
                .setNegativeButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // actionMode may be null; Cancel ends it only when one was passed in.
                        if (actionMode != null) {
                            actionMode.finish();
                        }
                    }
                }).show();
    }
}

/*
 * Settings screen fragment that ties playback switches and storage choices to LocalPreferences,
 * moves the selected data folder between storage locations, opens a directory chooser for
 * learning-list export and import, and starts a server sync whose result it writes into the local
 * database. Views and listeners are built once in onCreateView and kept in rootView, and the
 * listeners write preferences directly. A storage choice comes back from DirectoryDialogFragment
 * through onStorageMemoryListener, which checks free space and either starts ChangePathAsyncTask
 * or shows a space-full alert that is handed this fragment as its OnStorageAnyWayClickListener.
 * Sync requests go out through callApi, which records currentAction, and OnApiResponseLoad acts
 * only when that field names the sync action.
 */
package de.landano.dgs.fragments;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.database.SQLException;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.RequiresApi;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.os.EnvironmentCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import de.landano.dgs.MainActivity;
import de.landano.dgs.R;
import de.landano.dgs.asynctask.ChangePathAsyncTask;
import de.landano.dgs.configuration.LocalPreferences;
import de.landano.dgs.database.DAO_Factory;
import de.landano.dgs.dto.PackageDTO;
import de.landano.dgs.dto.SyncDTO;
import de.landano.dgs.dto.WordsDTO;
import de.landano.dgs.interfaces.ApiResponseLoadedListener;
import de.landano.dgs.interfaces.OnStorageAnyWayClickListener;
import de.landano.dgs.interfaces.OnStorageMemoryListener;
import de.landano.dgs.service.TaskRunner;
import de.landano.dgs.utils.FileUtils;
import de.landano.dgs.utils.Utils;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import net.rdrei.android.dirchooser.DirectoryChooserFragment;

/**
 * display the settings
 * set the standard path and folder
 */
public class SettingFragment extends Fragment implements ApiResponseLoadedListener, OnStorageMemoryListener, OnStorageAnyWayClickListener {


    /**
     * Inflated once and kept across onCreateView calls, so the same views and listeners survive
     * when the fragment's view is created again.
     */
    View rootView;
    CheckBox set_default_path;
    /**
     * Static, so one text view is shared by every instance and replaced each time a new rootView
     * is inflated; it shows the stored storage type name rather than a path.
     */
    public static TextView mDirectoryTextView;
    public static TextView mSync;
    /**
     * Static chooser built in onCreateView and reused for both export and import;
     * showDirectoryDialog sets its action before each show.
     */
    public static DirectoryChooserFragment mDialog;
    Button browse, exportLearningList, importLearningList;
    /**
     * Read from the "Action" argument in onCreate; the value "GCM" makes the first view creation
     * start a sync at once.
     */
    String actionFromMainActivity;
    /**
     * Set by callApi before a request goes out. It starts empty, so a response that arrives before
     * any request is ignored by OnApiResponseLoad.
     */
    private String currentAction = "";
    private ProgressDialog progressDialog;
    private DAO_Factory dao_factory;

    /**
     * Stores the message under the key "Action", which onCreate reads back. The fragment therefore
     * expects to be created here, because getArguments() would otherwise return null in onCreate.
     */
    public static final SettingFragment newInstance(String message) {
        SettingFragment fragment = new SettingFragment();
        Bundle bundle = new Bundle(1);
        bundle.putString("Action", message);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        actionFromMainActivity = getArguments().getString("Action");
    }

    @SuppressLint("NewApi")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        if (rootView == null) {
            // Only the first call inflates and wires the views; later calls take the else branch
            // and reuse the cached rootView.
            rootView = inflater.inflate(R.layout.fragment_setting, container, false);
            // Used by the export check and by every database write in OnApiResponseLoad.
            dao_factory = new DAO_Factory(getActivity());


            mSync = (TextView) rootView.findViewById(R.id.settings_sync);
            mDirectoryTextView = ((TextView) rootView.findViewById(R.id.fragment_setting_path_textView));
            browse = (Button) rootView.findViewById(R.id.fragment_setting_browse);
            exportLearningList = (Button) rootView.findViewById(R.id.setting_export);
            importLearningList = (Button) rootView.findViewById(R.id.setting_import);
            set_default_path = (CheckBox) rootView.findViewById(R.id.fragment_setting_checkBox);

            // Shows the stored type name, for example "externer Speicher", which the storage
            // handlers below keep in step with their choices.
            mDirectoryTextView.setText(LocalPreferences.getStorageType());
            Typeface typeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/roboto_light.ttf");

            mDialog = DirectoryChooserFragment.newInstance("DialogSample", null);
            progressDialog = Utils.getProgressDialog(getActivity(), getString(R.string.loading));

            // When opened with "GCM", a sync starts while the view is being built. Any exception
            // is printed and otherwise swallowed, so the screen still appears.
            if (actionFromMainActivity.equals("GCM")) {

                try {
                    callApi(Utils.Actions.SYNC_PACKAGE.getValue());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // The loop and title controls are read as Switch from Ice Cream Sandwich on and as
            // CheckBox below it; standard_loop is read as a Switch in both branches.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {

                final Switch enableLoop = (Switch) rootView.findViewById(R.id.looping);
                final Switch enabletitle = (Switch) rootView.findViewById(R.id.show_title);
                final Switch internal_loop = (Switch) rootView.findViewById(R.id.standard_loop);

                // Stored values can only switch a control on here; a stored false leaves the
                // control in its layout's initial state.
                if (LocalPreferences.getSharedPrefLoopValue()) {
                    enableLoop.setChecked(true);
                }
                if (LocalPreferences.getSharedPrefTitleValue()) {
                    enabletitle.setChecked(true);

                }

                if (LocalPreferences.getSharedPrefStandardValue()) {
                    internal_loop.setChecked(true);
                }

                // The listeners are attached after the saved values are restored, so restoring
                // them does not write the same values back.
                enableLoop.setOnCheckedChangeListener(new OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        LocalPreferences.setSharedPrefLoopValue(isChecked);

                    }
                });
                enabletitle.setOnCheckedChangeListener(new OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        LocalPreferences.setSharedPrefTitleValue(isChecked);

                    }
                });

                internal_loop.setOnCheckedChangeListener(new OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // The new value is stored first and then overwritten with true when
                        // internal storage is the current type, so the standard setting cannot
                        // stay off on internal storage.
                        LocalPreferences.setSharedPrefStandardValue(isChecked);
                        String storageType = LocalPreferences.getStorageType();
                        // While internal storage is selected, the standard switch is turned back
                        // on and the user is told to move to external memory first. setChecked
                        // does not call this listener again while it is running.
                        if (storageType.equals("interner Speicher")) {
                            Utils.showalert(getActivity(), getString(R.string.switch_to_external_memory));
                            internal_loop.setChecked(true);
                            LocalPreferences.setSharedPrefStandardValue(true);

                        }

                    }
                });

            } else {

                // Below Ice Cream Sandwich the loop and title boxes are handled with click
                // listeners instead of checked-change listeners.
                final CheckBox enableLoop = (CheckBox) rootView.findViewById(R.id.looping);
                final CheckBox enabletitle = (CheckBox) rootView.findViewById(R.id.show_title);
                final Switch internal_loop = (Switch) rootView.findViewById(R.id.standard_loop);

                if (LocalPreferences.getSharedPrefLoopValue()) {
                    enableLoop.setChecked(true);
                }

                if (LocalPreferences.getSharedPrefStandardValue()) {
                    internal_loop.setChecked(true);
                }

                if (LocalPreferences.getSharedPrefTitleValue()) {
                    enabletitle.setChecked(true);

                }

                // A click is delivered after the box has toggled, so isChecked already holds the
                // new state that gets stored.
                enableLoop.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        // If loop enabled
                        if (enableLoop.isChecked()) {

                            LocalPreferences.setSharedPrefLoopValue(true);
                        } else {

                            LocalPreferences.setSharedPrefLoopValue(false);
                        }
                    }
                });

                enabletitle.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        // If title enabled
                        if (enabletitle.isChecked()) {

                            LocalPreferences.setSharedPrefTitleValue(true);
                        } else {
                            LocalPreferences.setSharedPrefTitleValue(false);
                        }
                    }
                });

                // Same rule as the Switch branch: while "interner Speicher" is selected, the
                // standard switch and its preference are forced back on.
                internal_loop.setOnCheckedChangeListener(new OnCheckedChangeListener() {

                    @SuppressWarnings("deprecation")
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                        LocalPreferences.setSharedPrefStandardValue(isChecked);
                        String storageType = LocalPreferences.getStorageType();
                        if (storageType.equals("interner Speicher")) {
                            Utils.showalert(getActivity(), getString(R.string.switch_to_external_memory));
                            internal_loop.setChecked(true);
                            LocalPreferences.setSharedPrefStandardValue(true);
                        }

                    }
                });

            }

            // Checking the box hides browse and switches to the default external path; unchecking
            // only shows browse again.
            set_default_path.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View view) {

                    if (set_default_path.isChecked()) {
                        browse.setVisibility(View.GONE);

                        // A move starts only when the default-path flag was off. Unchecking clears
                        // that flag, so checking again after an uncheck starts another move.
                        if (!LocalPreferences.isDefaultPathChecked()) {
                            changePathAsync(FileUtils.getDefaultPath());
                        }
                        LocalPreferences.setDefaultPathChecked(true);
                        // The type is set to "externer Speicher" whatever it was before, and the
                        // label is refreshed from the preference.
                        LocalPreferences.setStorageType("externer Speicher");
                        mDirectoryTextView.setText(LocalPreferences.getStorageType());
                    } else {
                        // No files are moved on uncheck; the user is expected to pick a location
                        // through browse.
                        LocalPreferences.setDefaultPathChecked(false);
                        browse.setVisibility(View.VISIBLE);
                    }

                }
            });

            browse.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View view) {

                    FragmentManager fm = getFragmentManager();
                    // This fragment is passed as the listener, and as the target a re-created
                    // dialog takes it from, so the chosen storage comes back through
                    // onStorageMemoryListener.
                    DirectoryDialogFragment directoryDialog = new DirectoryDialogFragment(SettingFragment.this);
                    directoryDialog.setTargetFragment(SettingFragment.this, 0);
                    directoryDialog.show(fm, "DirectoryDialogFragment");

                }
            });

            exportLearningList.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View view) {

                    try {
                        // With an empty learning table a toast is shown and the chooser stays
                        // closed. Both the Android and the java.sql SQLException are caught and
                        // only printed.
                        if (dao_factory.getLearningDao().queryForAll().size() == 0) {
                            Utils.showToast(getActivity(), getResources().getString(R.string.export_fail_empty));

                        } else {

                            showDirectoryDialog("Export");
                        }

                    } catch (SQLException e) {
                        e.printStackTrace();
                    } catch (java.sql.SQLException e) {
                        e.printStackTrace();
                    }

                }
            });

            importLearningList.setOnClickListener(new OnClickListener() {

                @RequiresApi(api = Build.VERSION_CODES.M)
                @Override
                public void onClick(View view) {

                    // From Marshmallow on, both read and write storage permissions must be
                    // granted, otherwise the permission dialog is shown instead of the chooser.
                    // Below Marshmallow the chooser opens directly, since permissions are granted
                    // at install there.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                                && ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                            showDirectoryDialog("Import");
                        } else Utils.showPermissionDialog(getActivity());

                    } else
                        showDirectoryDialog("Import");
                }
            });


            mSync.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View view) {
                    // Without a network only the error dialog appears. While the stored flag is
                    // true, the info dialog comes first and starts the sync from its OK button.
                    if (Utils.isNetworkAvailable(getActivity())) {
                        if (Utils.getShowSyncDialogStatus(getActivity())) {
                            showSyncChangeDialog(getActivity());
                        } else {
                            try {
                                callApi(Utils.Actions.SYNC_PACKAGE.getValue());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        Utils.showNetworkErrorDialog(getActivity());
                    }

                }
            });


            // The light Roboto face loaded above is applied to the three buttons and the
            // default-path checkbox only.
            browse.setTypeface(typeface);
            exportLearningList.setTypeface(typeface);
            importLearningList.setTypeface(typeface);
            set_default_path.setTypeface(typeface);


        } else {
            // The cached view may still be attached to its previous container; detaching it lets
            // the caller attach it again, because an Android view can have only one parent.
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
        }


        return rootView;
    }


    /**
     * Runs the move in the background through TaskRunner and returns at once. Callers update the
     * storage preferences right after this call, without waiting for the move to finish.
     */
    private void changePathAsync(String path) {
        TaskRunner taskRunner = new TaskRunner();
        taskRunner.executeAsync(new ChangePathAsyncTask(getActivity(), path));
    }

    /**
     * on sync bar click, show dialog box
     *
     * @param context
     */
    private void showSyncChangeDialog(final Context context) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        final View dialogView = LayoutInflater.from(context).inflate(R.layout.sync_change_info_dialog, null);
        builder.setView(dialogView);
        final CheckBox dontShowMsg = (CheckBox) dialogView.findViewById(R.id.show_sync_status);
        builder.setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // A checked box means "don't show again", so the stored status is
                        // inverted: checked stores false, and later taps on mSync then sync
                        // without this dialog.
                        boolean status = dontShowMsg.isChecked();
                        Utils.setShowSyncDialogStatus(getActivity(), !status);
                        try {
                            callApi(Utils.Actions.SYNC_PACKAGE.getValue());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // The dialog is cancelled after the request has been started, whether or
                        // not callApi threw.
                        dialog.cancel();
                    }
                }
        );
        AlertDialog alert = builder.create();
        // Tapping outside closes the dialog without syncing and without changing the stored flag.
        alert.setCanceledOnTouchOutside(true);
        alert.show();
    }


    /**
     * Action is "Export" or "Import"; it is set on the shared chooser before showing, so the most
     * recent button decides what the chooser does.
     */
    private void showDirectoryDialog(String Action) {
        mDialog.setAction(Action);
        mDialog.show(getFragmentManager(), "");
    }

    @Override
    public void OnApiResponseLoad(Object responseObj) {

        // A null response is treated as no answer: the progress dialog is dismissed and a time-out
        // alert is shown, whatever currentAction holds.
        if (responseObj != null) {
            if (currentAction.equals(Utils.Actions.SYNC_PACKAGE.getValue())) {
                SyncDTO syncDTO = (SyncDTO) responseObj;
                // Only message code "7" applies changes. Codes 2 to 6 and 8 to 11 each show the
                // error string with the same number, and any other code just dismisses the
                // progress dialog.
                if (syncDTO.message_code.equals("7")) {


                    Utils.showLog(getActivity(), "Records changed");
                    // The server's last-modified date is stored before any list is written to the
                    // database.
                    LocalPreferences.setLastUpdateDate(syncDTO.result.last_modified_date);
                    // Each list starts empty and is replaced only by a non-null sublist, so a
                    // missing sublist skips its DAO call.
                    ArrayList<PackageDTO> newPackList = new ArrayList<PackageDTO>();
                    ArrayList<PackageDTO> updatePackList = new ArrayList<PackageDTO>();
                    ArrayList<PackageDTO> deletePackList = new ArrayList<PackageDTO>();

                    if (syncDTO.result.packages != null) {
                        if (syncDTO.result.packages.newList != null) {
                            newPackList = syncDTO.result.packages.newList;
                        }
                        if (syncDTO.result.packages.update != null) {
                            updatePackList = syncDTO.result.packages.update;
                        }
                        if (syncDTO.result.packages.delete != null) {
                            deletePackList = syncDTO.result.packages.delete;
                        }

                        // Packages are applied before words, each in the order insert, update,
                        // delete; empty lists are skipped.
                        if (newPackList.size() > 0) {
                            dao_factory.insertNewPackageList(newPackList);
                        }
                        if (updatePackList.size() > 0) {
                            dao_factory.updatePackageList(updatePackList);
                        }
                        if (deletePackList.size() > 0) {
                            dao_factory.deletePackageList(deletePackList);
                        }

                    }


                    ArrayList<WordsDTO> newWordList = new ArrayList<WordsDTO>();
                    ArrayList<WordsDTO> updateWordList = new ArrayList<WordsDTO>();
                    ArrayList<WordsDTO> deleteWordList = new ArrayList<WordsDTO>();
                    if (syncDTO.result.word_n_video != null) {
                        if (syncDTO.result.word_n_video.newList != null) {
                            newWordList = syncDTO.result.word_n_video.newList;
                        }
                        if (syncDTO.result.word_n_video.update != null) {
                            updateWordList = syncDTO.result.word_n_video.update;
                        }
                        if (syncDTO.result.word_n_video.delete != null) {
                            deleteWordList = syncDTO.result.word_n_video.delete;
                        }

                        if (newWordList.size() > 0) {
                            dao_factory.insertWordList(newWordList);
                        }
                        if (updateWordList.size() > 0) {
                            // Unlike the package calls, the word update and delete calls also
                            // receive the activity.
                            dao_factory.updateWordList(getActivity(), updateWordList);
                        }
                        if (deleteWordList.size() > 0) {
                            dao_factory.deleteWordList(getActivity(), deleteWordList);
                        }

                    }

                    Utils.showLog(getActivity(), "Latest Update: " + syncDTO.result.last_modified_date);
                    progressDialog.dismiss();
                    Utils.showToast(getActivity(), getActivity().getResources().getString(R.string.sync_completed));
                    // The update-available flag is set to "1" only after a successful apply.
                    LocalPreferences.setUpdateAvailable("1");
                } else {
                    progressDialog.dismiss();
                    if (syncDTO.message_code.equals("2")) {
                        Utils.showToast(getActivity(), getActivity().getResources().getString(R.string.error_2));
                    } else if (syncDTO.message_code.equals("3")) {
                        Utils.showToast(getActivity(), getActivity().getResources().getString(R.string.error_3));
                    } else if (syncDTO.message_code.equals("4")) {
                        Utils.showToast(getActivity(), getActivity().getResources().getString(R.string.error_4));
                    } else if (syncDTO.message_code.equals("5")) {
                        Utils.showToast(getActivity(), getActivity().getResources().getString(R.string.error_5));
                    } else if (syncDTO.message_code.equals("6")) {
                        Utils.showToast(getActivity(), getActivity().getResources().getString(R.string.error_6));
                    } else if (syncDTO.message_code.equals("8")) {
                        Utils.showToast(getActivity(), getActivity().getResources().getString(R.string.error_8));
                    } else if (syncDTO.message_code.equals("9")) {
                        Utils.showToast(getActivity(), getActivity().getResources().getString(R.string.error_9));
                    } else if (syncDTO.message_code.equals("10")) {
                        Utils.showToast(getActivity(), getActivity().getResources().getString(R.string.error_10));
                    } else if (syncDTO.message_code.equals("11")) {
                        Utils.showToast(getActivity(), getActivity().getResources().getString(R.string.error_11));
                    }
                }
            }
        } else {
            progressDialog.dismiss();
            Utils.showalert(getActivity(), getString(R.string.connection_time_out));
        }

    }


    /**
     * The action argument only sets currentAction; the request itself is always SYNC_PACKAGE with
     * the tag "setting", sent through the static MainActivity.activity. With no network, an error
     * dialog is shown and currentAction keeps its old value.
     */
    private void callApi(String action) throws Exception {
        Utils.showLog(getActivity(), "action passed to service: " + action);
        if (Utils.isNetworkAvailable(getActivity())) {
            currentAction = action;
            MainActivity.activity.callApi(Utils.Actions.SYNC_PACKAGE.getValue(), "setting");
        } else {
            Utils.showNetworkErrorDialog(getActivity());

        }
    }


    /**
     * This method is to get the external SD card path
     *
     * @params context, application's context
     *
     * @return String array, all available path of external storage path
     * */
    public String[] getExternalStorageDirectories(final Context context) {

        // Paths gathered by the first method that yields any, then filtered by name below.
        List<String> results = new ArrayList<>();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) { //Method 1 for KitKat & above
            // Returns one app-specific files folder per storage volume, with a null entry for an
            // unavailable volume.
            File[] externalDirs = ContextCompat.getExternalFilesDirs(context, "");

            for (File file : externalDirs) {
                // An unavailable volume has a null entry.
                if (file == null) continue;
                // Cuts the app-specific part to get the volume root, e.g.
                // "/storage/1A2B-3C4D/Android/data/x/files" becomes "/storage/1A2B-3C4D".
                String path = file.getPath().split("/Android")[0];

                // From Lollipop on only removable volumes are kept; on KitKat any mounted volume
                // is kept.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? Environment.isExternalStorageRemovable(file)
                        : Environment.MEDIA_MOUNTED.equals(EnvironmentCompat.getStorageState(file))) {
                    results.add(path);
                }
            }
        }

        // The fallback runs when the first method found nothing or the device is below KitKat.
        if (results.isEmpty()) { //Method 2 for all versions
            String output = "";
            try {
                // Runs the shell mount listing filtered to vold lines, with stderr merged into
                // stdout, waits for the process, and then reads all output in 1024-byte chunks. On
                // any exception the output stays empty and nothing is added.
                final Process process = new ProcessBuilder().command("sh", "-c", "mount | grep /dev/block/vold").redirectErrorStream(true).start();
                process.waitFor();
                final InputStream is = process.getInputStream();
                final byte[] buffer = new byte[1024];
                int read;
                while ((read = is.read(buffer)) != -1) {
                    output = output + new String(buffer, 0, read);
                }
                is.close();
            } catch (final Exception e) {
                e.printStackTrace();
            }
            if (!output.trim().isEmpty()) {
                String devicePoints[] = output.split("\n");
                for (String voldPoint : devicePoints) {
                    // Keeps the third space-separated field of each output line.
                    results.add(voldPoint.split(" ")[2]);
                }
            }
        }

        //Below few lines is to remove paths which may not be external storage
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for (int i = 0; i < results.size(); ++i) {
                // Marshmallow and later: a path is kept only if, lowercased, it ends in four hex
                // digits, a dash and four hex digits, so "/storage/1a2b-3c4d" stays and
                // "/storage/emulated/0" is removed.
                if (!results.get(i).toLowerCase().matches(".*[0-9a-f]{4}[-][0-9a-f]{4}")) {
                    Log.d("FileUtils", results.get(i) + " might not be extSDcard");
                    // The decrement makes the next loop step check the same index again, which now
                    // holds the item that moved down after the removal.
                    results.remove(i--);
                }
            }
        } else {
            for (int i = 0; i < results.size(); ++i) {
                // Below Marshmallow a path is kept only if its lowercase form contains "ext" or
                // "sdcard".
                if (!results.get(i).toLowerCase().contains("ext") && !results.get(i).toLowerCase().contains("sdcard")) {
                    Log.d("FileUtils", results.get(i) + " might not be extSDcard");
                    results.remove(i--);
                }
            }
        }

        // Copies the surviving paths in order; the array is empty when none survive.
        String[] storageDirectories = new String[results.size()];
        for (int i = 0; i < results.size(); ++i)
            storageDirectories[i] = results.get(i);

        return storageDirectories;


    }

    @Override
    public void onStorageMemoryListener(int id, DirectoryDialogFragment directoryDialogFragment) {
        String directoryPath = null;
        String storageType = null;
        // The id of the tapped option picks the target path and the type name that will be stored
        // and shown.
        switch (id) {
            case R.id.external_tv:
                Log.d("DGS", "External path = " + FileUtils.getDefaultPath());
                directoryPath = FileUtils.getDefaultPath();
                storageType = "externer Speicher";
                break;
            case R.id.external_sd_card_tv:
                Log.d("DGS", "External SDCard = " + FileUtils.getExternalStorageSDCardPath(getActivity()));
                directoryPath = FileUtils.getExternalStorageSDCardPath(getActivity());
                storageType = "externe Sd-Karte";
                break;
            case R.id.internal_tv:
                Log.d("DGS", "Internal Path = " + getActivity().getApplicationContext().getFilesDir().getAbsolutePath());
                // Choosing internal storage also turns the standard switch on and stores true,
                // matching the rule in the switch listeners.
                Switch internal_loop = (Switch) rootView.findViewById(R.id.standard_loop);
                internal_loop.setChecked(true);
                LocalPreferences.setSharedPrefStandardValue(true);
                directoryPath = getActivity().getApplicationContext().getFilesDir().getAbsolutePath();
                storageType = "interner Speicher";
                break;
        }


        // The path is null when no case matched or when the SD-card lookup gave null; then only a
        // log line is written and the dialog stays open.
        if (directoryPath != null) {
            File songDirectory = new File(FileUtils.getSelectedPath());
            // Compares free space at the target with the size of the current selected folder; e.g.
            // 500 MB free against a 700 MB folder takes the else branch. An empty path also goes
            // to the else branch.
            if (!directoryPath.trim().isEmpty() && FileUtils.getAvailableMemorySize(directoryPath) >= FileUtils.dirSize(songDirectory)) {
                directoryDialogFragment.dismiss();
                // Type names are compared, not paths, so choosing the type that is already stored
                // closes the dialog without a move.
                if (!LocalPreferences.getStorageType().equals(storageType)) {
                    changePathAsync(directoryPath);
                    LocalPreferences.setStorageType(storageType);
                    // The default-path flag is cleared because the location was picked by hand.
                    LocalPreferences.setDefaultPathChecked(false);
                    mDirectoryTextView.setText(LocalPreferences.getStorageType());
                } else {
                    Log.d("DGS", "Same path selected");
                }
            } else {
                Log.d("DGS", "Space not available = ");
                if (!LocalPreferences.getStorageType().equals(storageType)) {
                    // Different type but too little space: the alert receives the path, type, this
                    // listener and the still-open dialog.
                    Utils.showalertForSpaceFull(getActivity(), getResources().getString(R.string.memory_space_not_enough), directoryPath, storageType, this, directoryDialogFragment);
                } else {
                    Log.d("DGS", "Same path selected");
                    // Same type and too little space: the dialog is just dismissed, since nothing
                    // would move.
                    directoryDialogFragment.dismiss();
                }
            }
        } else {
            Log.d("DGS", "Path is null");
        }

    }

    @Override
    public void onStorageAnyWayClick(String path, String storageType, DirectoryDialogFragment directoryDialogFragment) {
        // Starts the move without a space check, then applies the same preference updates as a
        // normal choice, closes the dialog and refreshes the label.
        changePathAsync(path);
        LocalPreferences.setStorageType(storageType);
        LocalPreferences.setDefaultPathChecked(false);
        directoryDialogFragment.dismiss();
        mDirectoryTextView.setText(LocalPreferences.getStorageType());

    }
}

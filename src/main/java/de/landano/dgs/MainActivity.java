/*
 * Runs the main screen: a navigation drawer that swaps seven content fragments, plus
 * storage-location handling, CSV import and export of learning lists, Google Play purchase
 * tracking and server sync. onCreate builds the drawer and runs one-off migrations. It then calls
 * CheckPathAndShowPopUp, which either starts UpgradeDBAsyncTask directly or first asks for a
 * storage location through DirectoryDialogFragment and onStorageMemoryListener. Either way the
 * task ends in launchFurtherFlow, which shows the first fragment chosen by the "Action" intent
 * extra. The billing client is built in onStart and closed in onStop, and its callbacks write
 * purchase states through the shared dao_factory. Sync runs from callApi through OnApiResponseLoad
 * into UpdateSyncedData_Task.
 */
package de.landano.dgs;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.database.SQLException;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.j256.ormlite.dao.Dao;
import com.opencsv.CSVReader;
import com.opencsv.CSVWriter;
import com.opencsv.ICSVParser;

import de.landano.dgs.activities.BaseActivity;
import de.landano.dgs.activities.BuyPackagesActivity;
import de.landano.dgs.adapters.NavDrawerListAdapter;
import de.landano.dgs.asynctask.ApiCallAsyncTask;
import de.landano.dgs.asynctask.ChangePathAsyncTask;
import de.landano.dgs.configuration.LocalPreferences;
import de.landano.dgs.database.DAO_Factory;
import de.landano.dgs.database.DBHelper;
import de.landano.dgs.dto.LearningListDTO;
import de.landano.dgs.dto.LearningListDetailsDTO;
import de.landano.dgs.dto.PackageDTO;
import de.landano.dgs.dto.SyncDTO;
import de.landano.dgs.dto.WordsDTO;
import de.landano.dgs.fragments.DirectoryDialogFragment;
import de.landano.dgs.fragments.FaqFragment;
import de.landano.dgs.fragments.ImpressumFragment;
import de.landano.dgs.fragments.InfoFragment;
import de.landano.dgs.fragments.LearningListFragment;
import de.landano.dgs.fragments.ListFragment_New;
import de.landano.dgs.fragments.PackageFragment;
import de.landano.dgs.fragments.SettingFragment;
import de.landano.dgs.fragments.SwitchUrlDialogFragment;
import de.landano.dgs.interfaces.ApiResponseLoadedListener;
import de.landano.dgs.interfaces.ImportLearningListDialogListner;
import de.landano.dgs.interfaces.OnPurchaseFinishedListner;
import de.landano.dgs.interfaces.OnStorageAnyWayClickListener;
import de.landano.dgs.interfaces.OnStorageMemoryListener;
import de.landano.dgs.service.BaseTask;
import de.landano.dgs.service.DBStatusUpdateWorker;
import de.landano.dgs.service.MoveVideoFromAssetWorker;
import de.landano.dgs.service.TaskRunner;
import de.landano.dgs.utils.FileUtils;
import de.landano.dgs.utils.Utils;
import de.landano.dgs.views.NavDrawerItem;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.rdrei.android.dirchooser.DirectoryChooserFragment;

public class MainActivity extends BaseActivity implements DirectoryChooserFragment.OnFragmentInteractionListener,
        ApiResponseLoadedListener, ImportLearningListDialogListner,OnStorageMemoryListener, OnStorageAnyWayClickListener, PurchasesUpdatedListener, SwitchUrlDialogFragment.DialogListener {

    /**
     * Set in onCreate to the newest instance; the tablet checks and the billing client builder in
     * this class read it, so they act on whichever instance was created last.
     */
    public static MainActivity activity;
    static final String TAG = "DGS";

    static final int RC_REQUEST = 10001;
    /**
     * Drawer index last passed to displayView, from 0 (home) to 6 (Impressum).
     */
    public int displayedPosition = 0;
    public String productPrice = "";

    // In-app Billing
    public List<Purchase> allPurchasedItemList = new ArrayList<Purchase>();

    private NavDrawerListAdapter adapter;
    private ActionBarDrawerToggle mDrawerToggle;

    /**
     * Copy of the "Action" extra from the launching intent; launchFurtherFlow picks the first
     * fragment from it, and displayView sets it to "View" once the settings fragment has been
     * built with it.
     */
    public String action;
    /**
     * mTitle is the current screen title, restored when the drawer closes; mDrawerTitle is the
     * activity title shown while the drawer is open.
     */
    private CharSequence mDrawerTitle, mTitle;
    private String[] navMenuTitles;
    private TypedArray navMenuIcons;
    private DrawerLayout mDrawerLayout;
    private ListView mDrawerList;
    private DBHelper helper;
    private DAO_Factory dao_factory;
    private ArrayList<NavDrawerItem> navDrawerItems;
    private BillingClient billingClient;
    private ProgressDialog dialog;
    private ProgressDialog dialogMigratingLearnList;
    private Toolbar mToolbar;
    /**
     * Registered in onCreate and unregistered in onDestroy, so both calls must stay paired.
     */
    BroadcastReceiver mSDCardStateChangeListener=null;
    /**
     * Filled from the "LearningList" extra only when the action is "Add", then handed to
     * LearningListFragment.newInstance.
     */
    WordsDTO wordsDTO = new WordsDTO();
    /**
     * The fragment last placed in frame_container by displayView; onFinishSwitchUrlDialog reads it
     * to forward URL changes.
     */
    Fragment fragment = null;
    /**
     * Drawer item tapped but not yet shown; onDrawerClosed displays it unless it is -1, and
     * displayView sets it back to -1. Example: tapping item 3 stores 3, closing the drawer calls
     * displayView(3), and the field becomes -1 again.
     */
    private int drawerClosePosition = 0;
    /**
     * Set by callApi only when the network is available, and compared by OnApiResponseLoad to
     * decide how to read the response.
     */
    private String currentAction = "";
    /**
     * Caller tag stored by callApi; the values "setting" and "Gebarden_main" are the only ones for
     * which the shared progress dialog is shown and later dismissed.
     */
    private String navigateFrom = "";

    /**
     * Static so other screens can set the chosen package; both values are cleared in onDestroy.
     */
    public static String currentlySelectedPackageId = "";
    /**
     * Compared with the first SKU of each updated purchase in onPurchasesUpdated to decide whether
     * BuyPackagesActivity is told about the payment.
     */
    public static String currentlySelectedPackageStoreId = "";
    /**
     * Result codes returned by ImportLearningListAsync.doInBackground and matched in its
     * onPostExecute; a null result matches none of them, so no toast is shown.
     */
    private String valid = "0";
    private String invalid = "1";
    private String empty = "2";

    /**
     * Set through setOnPurchaseFinishListener; it is told true after the first billing setup in
     * this process and after every successful purchase update.
     */
    private OnPurchaseFinishedListner mOnPurchaseFinishedListner;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Setup order matters: LocalPreferences.Init must run before any preference call below,
        // and the drawer views must exist before the toggle is attached. The launching intent must
        // carry extras with an "Action" string, because getExtras() is used without a null check.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        activity = MainActivity.this;

        //ask for permission
        Utils.requestPermissions(this, Utils.PERMISSIONS, Utils.PERMISSION_REQUEST_CODE);

        //Register SD Card State Chnage Listener
        mSDCardStateChangeListener = FileUtils.registerSDCardStateChangeListener(this);


        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        if (mToolbar != null) {
            setSupportActionBar(mToolbar);
        }

        /*
          Enabling Home Button and Navigation Drawer Toggle
        */
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // Must come before the first LocalPreferences read or write in this method, including the
        // migration flags checked at the end.
        LocalPreferences.Init(this);

        // Action passed by the launching screen
        action = getIntent().getExtras().getString("Action");

        // Enabling Portrait Mode for Mobile Phones
        if (!Utils.isTablet(activity))
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Initialise ProgressDialog
        dialog = Utils.getProgressDialog(MainActivity.this, getString(R.string.loading));

        //Call Database
        getHelper();

        //Get Data Access Object from DAO_Factory
        dao_factory = getDaoFactory(MainActivity.this);

        /*
          App title
          Getting Navigation Menu Items From String Array XML values
         */
        mTitle = mDrawerTitle = getTitle();
        // Titles and icons are read by index 0 to 6 and must stay in the same order as the cases
        // in displayView, which also uses navMenuTitles for the screen title.
        navMenuTitles = getResources().getStringArray(R.array.nav_drawer_items);
        navMenuIcons = getResources().obtainTypedArray(R.array.nav_drawer_icons);

        // Navigation Drawer Layout
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerList = (ListView) findViewById(R.id.list_slidermenu);
        navDrawerItems = new ArrayList<NavDrawerItem>();
        // List position equals the displayView case number, so reordering these entries changes
        // which fragment each tap opens.
        navDrawerItems.add(new NavDrawerItem(navMenuTitles[0], navMenuIcons.getResourceId(0, -1)));  // Home
        navDrawerItems.add(new NavDrawerItem(navMenuTitles[1], navMenuIcons.getResourceId(1, -1)));  // Learning lists
        navDrawerItems.add(new NavDrawerItem(navMenuTitles[2], navMenuIcons.getResourceId(2, -1)));  // Packages
        navDrawerItems.add(new NavDrawerItem(navMenuTitles[3], navMenuIcons.getResourceId(3, -1)));  // FAQ
        navDrawerItems.add(new NavDrawerItem(navMenuTitles[4], navMenuIcons.getResourceId(4, -1)));  // Settings
        navDrawerItems.add(new NavDrawerItem(navMenuTitles[5], navMenuIcons.getResourceId(5, -1)));  // Info
        navDrawerItems.add(new NavDrawerItem(navMenuTitles[6], navMenuIcons.getResourceId(6, -1)));  // Impressum

        // Recycled only after every icon resource id has been read; the TypedArray must not be
        // used after this.
        navMenuIcons.recycle();
        mDrawerList.setOnItemClickListener(new SlideMenuClickListener());

        /*
          Setting the nav drawer list adapter
        */
        adapter = new NavDrawerListAdapter(getApplicationContext(), navDrawerItems);
        mDrawerList.setAdapter(adapter);

        /*
          Enabling the Home Button and Navigation Drawer Toggle
         */
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, mToolbar, R.drawable.ic_drawer, R.string.app_name) {
            // Restores the screen title, tells both list fragments the drawer is shut, and then
            // performs any navigation deferred by SlideMenuClickListener.
            @Override
            public void onDrawerClosed(View view) {
                getSupportActionBar().setTitle(mTitle);
                ListFragment_New.isOpened = false;
                LearningListFragment.isOpened = false;
                // Rebuild the options menu
                supportInvalidateOptionsMenu();

                // -1 means no item was tapped since the last navigation, so a plain close of the
                // drawer keeps the current screen.
                if (drawerClosePosition != -1) {
                    displayView(drawerClosePosition);
                }
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                // The static isOpened flags on both list fragments mirror the drawer state; they
                // are cleared again in onDrawerClosed.
                getSupportActionBar().setTitle(mDrawerTitle);
                ListFragment_New.isOpened = true;
                LearningListFragment.isOpened = true;

                // Rebuild the options menu
                supportInvalidateOptionsMenu();
            }
        };
        // Setting the DrawerListener
        mDrawerLayout.setDrawerListener(mDrawerToggle);
        //Setting the default path if storage is internal memory
        if (!Environment.isExternalStorageEmulated()) {
            // Only on a first run on devices whose primary external storage is not emulated: the
            // default path becomes the app's internal files folder, labelled with the same
            // storage-type text that onStorageMemoryListener uses for internal memory.
            if (LocalPreferences.isFirstTimeRunning(MainActivity.this)) {
                LocalPreferences.setPath(getApplicationContext().getFilesDir().getAbsolutePath());
                LocalPreferences.setStorageType("interner Speicher");
            }
        }
        //Show pop up if Path is not available with EXTERNAL memory
         //else case takes care about internal memory
        CheckPathAndShowPopUp();

        //check billing library migration
        if (!LocalPreferences.isBillingLibraryMigrated()) {
            // handleBillingLibraryMigration sets its own done flag, so this reset of purchase
            // states happens once.
            handleBillingLibraryMigration();
        }

        //check download status migration
        if (!LocalPreferences.isWordStatusUpgradeDone()) {
            // Enqueued as unique work, so a second onCreate before the flag is set replaces the
            // queued request instead of adding another.
            handleUpgradeExistingDownloadStatusForWords();
        }
        if (!LocalPreferences.isAssetVideoMoved()) {
            // Only enqueued when the storage path exists; see moveVideoFromAssets.
            moveVideoFromAssets();
        }
        // If the "all videos running" flag is on while purchased packages are still pending, the
        // flag is cleared.
        if (LocalPreferences.isAllVideoRunning() && !dao_factory.getPurchasedPendingPackages().isEmpty()) {
            LocalPreferences.setIsAllVideoRunning(false);
        }

    }

    /**
     * Moves the bundled videos in the background through WorkManager, under a fixed unique name
     * with REPLACE, so a new request cancels one still queued. Nothing is enqueued when the
     * storage path does not exist.
     */
    private void moveVideoFromAssets() {
            if (FileUtils.isPathExist()) {
                OneTimeWorkRequest workRequest = new OneTimeWorkRequest.Builder(MoveVideoFromAssetWorker.class).build();
                WorkManager.getInstance(this).enqueueUniqueWork("MOVE_VIDEO_FROM_ASSET", ExistingWorkPolicy.REPLACE, workRequest);
            }

    }

    /**
     * Runs DBStatusUpdateWorker once a network connection is available; REPLACE under a fixed name
     * keeps at most one such request queued.
     */
    private void handleUpgradeExistingDownloadStatusForWords() {
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();
        OneTimeWorkRequest workRequest = new OneTimeWorkRequest.Builder(DBStatusUpdateWorker.class).setConstraints(constraints).build();
        WorkManager.getInstance(this).enqueueUniqueWork("DB_STATUS_UPGRADE", ExistingWorkPolicy.REPLACE, workRequest);
    }

    /**
     * Resets the stored purchase state of every package: a package titled "Kostenlos" (any case)
     * is set to 1 and all others to 0. The packages actually bought are marked 1 again when
     * billing setup queries the current purchases in initInappPurchaseHelper.
     */
    private void handleBillingLibraryMigration() {
        List<PackageDTO> packageList = dao_factory.getPackageList();
        for (PackageDTO packageDTO : packageList) {
            if (packageDTO.title.equalsIgnoreCase("Kostenlos"))
                dao_factory.updatePurchaseState(packageDTO.package_store_id,1);
            else
                dao_factory.updatePurchaseState(packageDTO.package_store_id,0);
        }
        LocalPreferences.setIsBillingLibraryMigrated(true);
    }

    @Override
    protected void onStart() {
        // A new BillingClient is built on every start, matching endConnection in onStop.
        super.onStart();
        // Initialisation of Billing
        initInappPurchaseHelper();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Closes the client opened in onStart; the next onStart builds a fresh one rather than
        // reconnecting this one.
        billingClient.endConnection();
    }

    @Override
    protected void onResume() {
        // Portrait lock is applied again on resume and pause for phones; tablets keep whatever
        // orientation the system gives.
        super.onResume();
        // Enabling Portrait Mode for Mobile Phones
        if (!Utils.isTablet(activity))
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    @Override
    protected void onPause() {
        // Enabling Portrait Mode for Mobile Phones
        if (!Utils.isTablet(activity))
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Unregisters the receiver from onCreate and clears the static package selection, so a new
        // instance starts with no chosen package.
        FileUtils.unRegisterSDCardStateChangeListener(this,mSDCardStateChangeListener);
        currentlySelectedPackageId = "";
        currentlySelectedPackageStoreId = "";
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle consumes taps on the drawer icon in the toolbar; other items fall through to
        // the base class.
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStorageMemoryListener(int storageViewId, DirectoryDialogFragment directoryDialogFragment) {
        // Maps the tapped storage view to a target path and a storage-type label. The labels must
        // match the ones stored in LocalPreferences, because equal labels are treated as choosing
        // the current location again. An unknown view id leaves path null, and nothing happens
        // apart from a log line.
        String path;
        String storageType = null;
        switch (storageViewId) {
            case R.id.external_sd_card_tv:
                Log.d(TAG,"External SDCard = "+FileUtils.getExternalStorageSDCardPath(MainActivity.this));
                path=FileUtils.getExternalStorageSDCardPath(MainActivity.this);
                storageType="externe Sd-Karte";
                break;
            case R.id.external_tv:
                Log.d(TAG,"External path = "+FileUtils.getDefaultPath());
                path=FileUtils.getDefaultPath();
                storageType="externer Speicher";
                break;
            case R.id.internal_tv:
                String AppPath = getApplicationContext().getFilesDir().getAbsolutePath();
                Log.d(TAG,"Internal Path = "+AppPath);
                path=AppPath;
                storageType="interner Speicher";
                break;
            default:
                path=null;
                break;
        }
        try {
            if (path!=null){
                //Run the database upgrade check
                new TaskRunner().executeAsync(new UpgradeDBAsyncTask());

                // Size of the folder currently in use is compared with free space at the target.
                // Example: 500 units of data and 2000 free allows the move; 500 against 300 goes
                // to the space alert. A current folder of size 0 also goes to the space branch.
                File source = new File(FileUtils.getSelectedPath());
                long sourceDirSize=FileUtils.dirSize(source);
                long availableMemory=FileUtils.getAvailableMemorySize(path);
                if (availableMemory>=sourceDirSize && FileUtils.dirSize(source)>0){
                    directoryDialogFragment.dismiss();
                    // Same label means the same location was picked again, so nothing is moved.
                    if (!LocalPreferences.getStorageType().equals(storageType)){
                        // If the current folder is gone, data can only be moved when the default
                        // path still exists; otherwise a toast says the videos are no longer
                        // available and the storage type stays as it was.
                        if (!FileUtils.getSelectedPathFile().exists()){
                            if (FileUtils.getDefaultPathFile().exists()){
                                changePathAsync(path);
                                LocalPreferences.setStorageType(storageType);
                            }else {
                                Utils.showToast(this,getResources().getString(R.string.video_is_no_longer_available_msg));
                            }
                        }else {
                            changePathAsync(path);
                            LocalPreferences.setStorageType(storageType);
                        }
                    }else {
                        Log.d(TAG,"Same path selected");
                    }
                }else {
                    Log.d(TAG,"Space not available = ");
                    // A different location without enough space shows an alert that can still go
                    // ahead through onStorageAnyWayClick; the same location just closes the
                    // dialog.
                    if (!LocalPreferences.getStorageType().equals(storageType)){
                        Utils.showalertForSpaceFull(this,getResources().getString(R.string.memory_space_not_enough),path,storageType, this, directoryDialogFragment);
                    }else {
                        //Dialog is closing
                        Log.d(TAG,"Same path selected");
                        directoryDialogFragment.dismiss();
                    }
                }
            }else {
                Log.d(TAG,"Path is null");
            }
        } catch (Exception e) {
            // Any failure in the size checks or the move start is printed and swallowed, leaving
            // the dialog in whatever state it reached.
            e.printStackTrace();
        }

    }

    @Override
    public void onStorageAnyWayClick(String path, String storageType, DirectoryDialogFragment directoryDialogFragment) {
        // The user chose to move despite the space warning, so the move starts without a size
        // check and the new storage type is saved at once.
        changePathAsync(path);
        LocalPreferences.setStorageType(storageType);
        directoryDialogFragment.dismiss();
    }
    public void launchSwitchUrl(){
        // The dialog transaction is put on the back stack, and its result arrives in
        // onFinishSwitchUrlDialog.
        FragmentManager fm = getSupportFragmentManager();
        SwitchUrlDialogFragment switchUrlDialogFragment = new SwitchUrlDialogFragment();
        FragmentTransaction fragmentTransaction = fm.beginTransaction();
        fragmentTransaction.addToBackStack(null);
        switchUrlDialogFragment.show(fragmentTransaction, "switch_url_dialog");
    }

    private void changePathAsync(String path){
        // ChangePathAsyncTask does the move off the UI thread; the callers save the new storage
        // type right after starting it, not after it finishes.
        new TaskRunner().executeAsync(new ChangePathAsyncTask(this,path));
    }

    private void launchFurtherFlow(){
        /*
         calling display view method on the basis of the action passed in the intent
         */
        if (action.equals("Add")) {
            wordsDTO = (WordsDTO) getIntent().getSerializableExtra("LearningList");
            displayView(1);
        } else if (action.equals("GCM")) {
            displayView(4);
        } else if (action.equals("Package")) {
            displayView(2);
        } else {
            //home fragment
            displayView(0);
        }
    }

    /**
     * Slide menu item click listener
     */
    private class SlideMenuClickListener implements ListView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view,
                                int position, long id) {

            // Only the position is stored here; the fragment is swapped in onDrawerClosed so the
            // change happens after the drawer has shut.
            drawerClosePosition = position;
            // the selected view is shown once the drawer has closed
            mDrawerLayout.closeDrawers();
        }
    }

    /**
     * Displaying fragment view for selected nav drawer list item
     */
    private void displayView(int position) {
        // Position must be 0 to 6, because the title is read straight from navMenuTitles. For
        // cases 0 to 5, a fragment already of the right type is reused; otherwise a new one is
        // made. Each call adds a back-stack entry and clears the pending drawer position.
        FragmentManager manager = getSupportFragmentManager();
        // update the main content by replacing fragments

        if ((fragment = manager.findFragmentById(R.id.frame_container)) == null) {
            // A blank placeholder gives the instanceof checks below a non-null target when the
            // container is empty; every valid position replaces it.
            fragment = new Fragment();
        }

        displayedPosition = position;
        switch (position) {
            case 0:
                if (!(fragment instanceof ListFragment_New)) {
                    fragment = new ListFragment_New();
                }
                break;
            case 1:
                if (!(fragment instanceof LearningListFragment)) {
                    // Built with the launch action and wordsDTO, so an "Add" launch hands the word
                    // over to this fragment.
                    fragment = LearningListFragment.newInstance(action, wordsDTO);
                }
                break;
            case 2:
                if (!(fragment instanceof PackageFragment)) {
                    fragment = new PackageFragment();
                }
                break;
            case 3:
                if (!(fragment instanceof FaqFragment)) {
                    fragment = new FaqFragment();
                }
                break;
            case 4:
                if (!(fragment instanceof SettingFragment)) {
                        // The fragment receives the current action, for example "GCM" on a launch
                        // from a notification. The reset to "View" below happens even when the
                        // existing fragment is reused.
                        fragment = SettingFragment.newInstance(action);
                }
                action = "View";
                break;
            case 5:
                if (!(fragment instanceof InfoFragment)) {
                    fragment = new InfoFragment();
                }
                break;
            case 6:
                    // Unlike the other cases, Impressum is always created anew.
                    fragment = new ImpressumFragment();
                break;
            default:
                break;
        }
        mDrawerList.setItemChecked(position, true);
        mDrawerList.setSelection(position);
        setTitle(navMenuTitles[position]);
        // Clears the pending tap so that the next drawer close without a tap does not navigate
        // again.
        drawerClosePosition = -1;
        manager.beginTransaction()
                .setCustomAnimations(R.anim.trans_left_in, R.anim.trans_left_out, R.anim.trans_right_in, R.anim.trans_right_out)
                .addToBackStack(null)
                .replace(R.id.frame_container, fragment).commit();
    }

    /**
     * Direct Purchase Dialog Activity
     *
     * @param packageDto
     */
    public void launchBuyPackageFragment(PackageDTO packageDto) {
        // Opens the purchase screen with the package as an extra; the outcome comes back through
        // onPurchasesUpdated, which calls BuyPackagesActivity.activity directly.
        Intent intent = new Intent(getApplicationContext(), BuyPackagesActivity.class);
        intent.putExtra("packageDetails", packageDto);
        startActivity(intent);
        overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
    }

    @Override
    public void setTitle(CharSequence title) {
        // Stored so onDrawerClosed can restore the title after the drawer title was shown.
        mTitle = title;
        getSupportActionBar().setTitle(mTitle);
    }

    /**
     * When using the ActionBarDrawerToggle, you must call it during
     * onPostCreate() and onConfigurationChanged()...
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Pass any configuration change to the drawer toggls
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public void onBackPressed() {
        // Back finishes the whole activity with the reverse slide animation instead of popping the
        // fragment back stack built by displayView.
        finish();
        overridePendingTransition(R.anim.trans_right_in,
                R.anim.trans_right_out);
    }

    /*
  * Callback on Selection of Directory
  * It provides the path, the action & the selected path
  *
  * Browse changes the storage path, Import reads a learning list .csv file,
  * Export writes the learning lists to a .csv file.
  */
    @Override
    public void onSelectDirectory(String path, String action, String chosenPath) {
        // Dismisses the static chooser dialog held by SettingFragment, so this callback expects
        // the chooser to have been opened from settings.
        SettingFragment.mDialog.dismiss();

        // Browse Dialog
        if (action.equals("Browse")) {
            Utils.showLog("Browse Action");

            String selectedPath = FileUtils.getSelectedPath();

            // Size of the data at the current path, compared with free space at the chosen path;
            // the alert inserts both raw numbers between the message strings.
            long ActualPathSize = FileUtils.getFileSize(new File(selectedPath));


            long availableMemory = FileUtils.getAvailableMemorySize(path);
            if (ActualPathSize > availableMemory) {
                Utils.showalert(this, getResources().getString(R.string.memory_not_1) + " " + ActualPathSize
                        + getResources().getString(R.string.memory_not_2) + " " + availableMemory + getResources().getString(R.string.memory_not_4));
            } else {

                // Shows the storage type read before the move starts, since the move only begins
                // on the next line.
                SettingFragment.mDirectoryTextView.setText(LocalPreferences.getStorageType());
                changePathAsync(path);
                LocalPreferences.setDefaultPathChecked(false);
            }
        }
        // Import Dialog
        else if (action.equals("Import")) {
            Utils.showLog("Import Action");
            // The chosen file is checked and may need user confirmation before any import starts.
            validateCSVAndCallImportAsync(chosenPath);

        }
        // Export Dialog
        else if (action.equals("Export")) {
            Utils.showLog("Export Action");
            // Runs the export on the legacy AsyncTask executor into the chosen folder.
            new ExportLearningListAsync(chosenPath).execute();
        }
    }

    @Override
    public void importYes(boolean importLearningList, String path) {
        // Called from the confirmation alert; the import adds to the existing lists and does not
        // clear them first.
        if (importLearningList) {
            new ImportLearningListAsync(path).execute();
        }
    }

    /**
     * Only one listener is kept; a later call replaces the earlier one.
     */
    public void setOnPurchaseFinishListener(OnPurchaseFinishedListner onPurchaseFinishListener) {
        this.mOnPurchaseFinishedListner = onPurchaseFinishListener;
    }

    private void validateCSVAndCallImportAsync(String csvPath) {
        String csvFilePath = new File(csvPath).toString();
        Utils.showLog("Selected Path: " + csvFilePath);
        String extension = null;

        // The extension is the text after the last dot and must be exactly "csv" in lower case.
        // Example: "/sdcard/DGS.csv" gives "csv" and is accepted; "lists.CSV" is refused; a path
        // with no dot leaves extension null and is refused.
        int index = csvFilePath.lastIndexOf('.');

        if (index > 0) {
            extension = csvFilePath.substring(index + 1);
        }

        Utils.showLog("Extension: " + extension);

        if (extension != null && extension.equals("csv")) {
            Utils.showLog("Valid CSV File");

            try {
                // With no learning lists stored, the import starts at once; otherwise an alert
                // asks first and importYes continues the flow.
                if (dao_factory.getLearningDao().queryForAll().isEmpty()) {
                    new ImportLearningListAsync(csvPath).execute();
                } else {
                    Utils.showAlertToImportLearningList(MainActivity.this, MainActivity.this, csvPath);
                }
            } catch (SQLException e) {
                e.printStackTrace();

            } catch (java.sql.SQLException e) {
                e.printStackTrace();
            }
        } else {
            // Shown for any file whose extension is not "csv".
            Utils.showToast(MainActivity.this, getResources().getString(R.string.csv_file_validation));
        }
    }

    @Override
    public void onCancelChooser() {
        // Closes the settings chooser dialog when the directory picker is cancelled.
        SettingFragment.mDialog.dismiss();
    }

    /*
     * Navigation Drawer Fuctionality For Lock/Unlock Operation
     */
    public void enableDrawer() {
        // Set the drawer lock mode to UNLOCK_MODE_UNLOCKED
        // (user can open drawer)

        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
    }

    /**
     * Unlike hideDrawer, this leaves the drawer icon visible.
     */
    public void disableDrawer() {
        // Set the drawer lock mode to LOCK_MODE_LOCKED_CLOSED
        // (user can't open drawer)
        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    public void showDrawer() {
        // Set the drawer lock mode to LOCK_MODE_UNLOCKED and show the drawer indicator
        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        // Besides unlocking, this brings back the toolbar drawer icon that hideDrawer removes.
        mDrawerToggle.setDrawerIndicatorEnabled(true);
    }

    public void hideDrawer() {
        // Set the drawer lock mode to LOCK_MODE_LOCKED_CLOSED and hide the drawer indicator
        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        mDrawerToggle.setDrawerIndicatorEnabled(false);

    }

    /*
     * Asynchronous Task for Exporting the Data items from List to .csv file
     */
    private class ExportLearningListAsync extends AsyncTask<String, Boolean, Boolean> {
        /**
         * Each export task has its own non-cancelable dialog, so the user waits until the file is
         * written.
         */
        private final ProgressDialog dialog = new ProgressDialog(MainActivity.this);
        private File file = null;
        private String selectedPath = null;

        public ExportLearningListAsync(String selectedPath) {
            this.selectedPath = selectedPath;
        }

        @Override
        protected void onPreExecute() {
            dialog.setMessage(getResources().getString(R.string.exporting));
            dialog.setCancelable(false);
            dialog.show();
        }

        /**
         * Writes a 9-column header and then one row per word of each learning list, so lists with
         * no words produce no rows. The database path is only logged. Returns false if creating or
         * writing the file throws an IOException.
         */
        protected Boolean doInBackground(final String... args) {
            File dbFile = getDatabasePath("gesturedata.sqlite");
            Utils.showLog("Database path is: " + dbFile);

            //Read and Write to a csv format
            file = new File(selectedPath, "/DGS-Lernlisten_" + Utils.getCurrentDateTimeStamp() + ".csv");
            try {
                file.createNewFile();
                CSVWriter csvWrite = new CSVWriter(new FileWriter(file));

                List<LearningListDTO> learningLists = dao_factory.getLearningList();
                String[] arrStrFields = {"LearningListId", "LearningListName", "GestureId", "GestureName", "GestureUrl", "PackageId", "MainListId", "DetailListId", "ParentId"};

                csvWrite.writeNext(arrStrFields);

                if (learningLists.size() > 0) {
                    for (int i = 0; i < learningLists.size(); i++) {
                        LearningListDTO learnListDto = learningLists.get(i);

                        String learningListId = Integer.toString(learnListDto._id);

                        List<LearningListDetailsDTO> learningListWords = dao_factory.getWordsLearningList(learnListDto._id);
                        if (learningListWords.size() > 0) {
                            for (int j = 0; j < learningListWords.size(); j++) {
                                LearningListDetailsDTO learnListDetailsDto = learningListWords.get(j);

                                String gestureUrl = dao_factory.getVideoUrl(learnListDetailsDto.gesture_id);

                                String detailId = Integer.toString(learnListDetailsDto._id);

                                String parentId = Integer.toString(learnListDetailsDto.parent_id);

                                // Values follow the header order. The GestureName column carries
                                // wordlist_id and MainListId repeats the list id, giving the
                                // 9-column row that the Android branch of the import reads back.
                                String[] arrStrValues = {learningListId, learnListDto.name, learnListDetailsDto.gesture_id, learnListDetailsDto.wordlist_id,
                                        gestureUrl, learnListDetailsDto.package_id, learningListId, detailId, parentId};

                                csvWrite.writeNext(arrStrValues);
                            }
                        }
                    }
                }
                // Closing flushes the buffered rows to the file.
                csvWrite.close();
            } catch (IOException e) {
                Log.e("DB Export", e.getMessage(), e);
                return false;
            }
            return true;
        }

        protected void onPostExecute(final Boolean success) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
            if (success) {
                Utils.showToast(MainActivity.this, getResources().getString(R.string.export_success));
            } else {
                Utils.showToast(MainActivity.this, getResources().getString(R.string.export_fail));
            }
        }
    }

    private class ImportLearningListAsync extends AsyncTask<String, String, String> {
        /**
         * Non-cancelable progress dialog, shown from onPreExecute until onPostExecute.
         */
        private final ProgressDialog dialog = new ProgressDialog(MainActivity.this);
        CSVReader reader;
        private File importFile;
        /**
         * Per-row column values, overwritten for every row read.
         */
        private String LearningListId;
        private String LearningListName;
        private String GestureId;
        private String GestureName;
        private String GestureUrl;
        private String PackageId;
        private String MainListId;
        private String DetailListId;
        private String ParentId;
        private String selectedPath;
        private String[] nextLine;

        public ImportLearningListAsync(String selectedPath) {
            this.selectedPath = selectedPath;
        }

        @Override
        protected void onPreExecute() {
            dialog.setMessage(getResources().getString(R.string.importing));
            dialog.setCancelable(false);
            dialog.show();
        }

        protected String doInBackground(final String... args) {
            try {
                importFile = new File(selectedPath);
                // Default comma separator and quote character; NULL_CHARACTER as the escape turns
                // escaping off, so backslashes stay in the text for the "\;" replacement below.
                reader = new CSVReader(new FileReader(importFile), ICSVParser.DEFAULT_SEPARATOR, ICSVParser.DEFAULT_QUOTE_CHARACTER, ICSVParser.NULL_CHARACTER);

                try {
                    String[] headerLine = reader.readNext();
                    // The first cell must read "LearningListId" in any case. An empty file
                    // (headerLine null) or a different header returns invalid without touching the
                    // database.
                    if (headerLine != null && headerLine[0].equalsIgnoreCase("LearningListId")) {
                        while ((nextLine = reader.readNext()) != null) {
                            // a blank line or a row short of the iOS (6) or Android (9) columns is left out
                            if (nextLine.length != 6 && nextLine.length < 9) continue;
                            // The body does not read i, so each row is handled once per column;
                            // only the availability checks below decide whether a repeat inserts
                            // anything.
                            for (int i = 0; i < nextLine.length; i++) {
                                LearningListId = nextLine[0];

                                LearningListName = nextLine[1];

                                GestureId = nextLine[2];

                                GestureName = nextLine[3];

                                GestureUrl = nextLine[4];

                                PackageId = nextLine[5];

                                // nextLine[] is an array of values from the line

                                if (!LearningListId.equalsIgnoreCase("LearningListId")) {
                                    // Six columns is the iOS layout without database ids; nine or
                                    // more is the Android layout written by
                                    // ExportLearningListAsync.
                                    if (nextLine.length == 6) {
                                        Utils.showLog("iOS CSV File Import");
                                        LearningListDTO learningListDto = new LearningListDTO();

                                        // The regex matches a literal backslash followed by a
                                        // semicolon and turns it into a comma. Example:
                                        // "Fruit\;Veg" becomes "Fruit,Veg". The same replacement
                                        // is applied to GestureName below.
                                        if (LearningListName.contains("\\;")) {
                                            LearningListName = LearningListName.replaceAll("\\\\;", ",");
                                        }

                                        learningListDto.name = LearningListName;

                                        Dao<LearningListDTO, Integer> daoLearningList = dao_factory.getLearningDao();
                                        try {
                                            // A list is created only when none with this name
                                            // exists; either way the words attach to the list
                                            // found by name.
                                            if (!dao_factory.isLearningListAvailable(learningListDto.name)) {
                                                daoLearningList.create(learningListDto);
                                            }

                                        } catch (java.sql.SQLException e1) {
                                            e1.printStackTrace();
                                        }

                                        LearningListDetailsDTO learnListDetailsDto = new LearningListDetailsDTO();

                                        // The parent id comes from the name lookup after the
                                        // possible insert, so rows join whichever stored list has
                                        // this name.
                                        int parentId = dao_factory.getLearningListId(LearningListName);

                                        if (GestureName.contains("\\;")) {
                                            Utils.showLog("In if");
                                            GestureName = GestureName.replaceAll("\\\\;", ",");
                                        }

                                        learnListDetailsDto.gesture_id = GestureId;

                                        learnListDetailsDto.package_id = PackageId;

                                        learnListDetailsDto.parent_id = parentId;

                                        learnListDetailsDto.wordlist_id = GestureName;

                                        addToLearningList(learnListDetailsDto);
                                    } else {
                                        Utils.showLog("Android CSV File Import");

                                        // Columns 6 to 8 are read only in this branch; rows must
                                        // have at least nine cells to get here.
                                        MainListId = nextLine[6];

                                        DetailListId = nextLine[7];

                                        ParentId = nextLine[8];

                                        LearningListDTO learningListDto = new LearningListDTO();

                                        if (LearningListName.contains("\\;")) {
                                            LearningListName = LearningListName.replaceAll("\\\\;", ",");
                                        }

                                        // The file's MainListId becomes the new list's _id and
                                        // must parse as an integer.
                                        learningListDto._id = Integer.parseInt(MainListId);

                                        learningListDto.name = LearningListName;

                                        Dao<LearningListDTO, Integer> daoLearningList = dao_factory.getLearningDao();
                                        try {
                                            if (!dao_factory.isLearningListAvailable(learningListDto.name)) {
                                                daoLearningList.create(learningListDto);
                                            }

                                        } catch (java.sql.SQLException e1) {
                                            e1.printStackTrace();
                                        }

                                        // Even though _id was taken from the file, the words use
                                        // the id found by name, which is the existing list's id
                                        // when the name was already present.
                                        int parentId = dao_factory.getLearningListId(LearningListName);

                                        if (GestureName.contains("\\;")) {
                                            GestureName = GestureName.replaceAll("\\\\;", ",");
                                        }

                                        LearningListDetailsDTO learnListDetailsDto = new LearningListDetailsDTO();

                                        // The detail row keeps the DetailListId from the file,
                                        // which must also be an integer.
                                        learnListDetailsDto._id = Integer.parseInt(DetailListId);

                                        learnListDetailsDto.gesture_id = GestureId;

                                        learnListDetailsDto.package_id = PackageId;

                                        learnListDetailsDto.parent_id = parentId;

                                        learnListDetailsDto.wordlist_id = GestureName;

                                        addToLearningList(learnListDetailsDto);
                                    }
                                }
                            }
                        }
                        // Returned once the last row is read, even if some rows were skipped or
                        // dropped.
                        return valid;
                    } else {
                        return invalid;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    // A read error returns null, which onPostExecute matches with no message.
                    return null;
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            // Reached only when the file cannot be opened, which shows the CSV validation toast.
            return invalid;
        }

        /**
         * Fills in a missing id and inserts the entry. wordCSV and gestureCSV say whether the word
         * and the gesture are known. With both known the entry stays as read; with only the word
         * known the gesture id is looked up from the word; with only the gesture known the word is
         * looked up from the gesture id; with neither the entry is dropped. wordAvailable is
         * computed before any id is filled in, using the ids as read from the file.
         */
        private void addToLearningList(LearningListDetailsDTO detailsDTO) {

            Dao<LearningListDetailsDTO, Integer> daoLearningListWords = dao_factory.getLearningListWordsDao();
            try {
                boolean wordAvailable = dao_factory.isWordAvailable(detailsDTO.parent_id, detailsDTO.gesture_id, detailsDTO.wordlist_id);
                boolean wordCSV = dao_factory.getWordDTOByWordCSV(detailsDTO);
                boolean gestureCSV = dao_factory.getWordByIdCSV(detailsDTO);
                if (wordCSV && gestureCSV) {
                    // word and gesture both known, keep the entry as it is
                } else if (wordCSV && !gestureCSV) {
                    String gestureId = dao_factory.getClipId(detailsDTO.wordlist_id);
                    detailsDTO.gesture_id = gestureId;
                } else if (!wordCSV && gestureCSV) {
                    String wordListName = dao_factory.getWordCSV(detailsDTO.gesture_id);
                    detailsDTO.wordlist_id = wordListName;
                } else {
                    return;
                }

                // The entry is inserted only if this word is not already in that list.
                if (!wordAvailable) {
                    daoLearningListWords.create(detailsDTO);
                }
            } catch (java.sql.SQLException e) {
                e.printStackTrace();
            }

        }

        protected void onPostExecute(final String response) {
            // Dismisses the dialog before showing the toast that matches the result code.
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
            if (valid.equals(response)) {
                Utils.showToast(MainActivity.this, getResources().getString(R.string.import_success));
            } else if (invalid.equals(response)) {
                Utils.showToast(MainActivity.this, getResources().getString(R.string.csv_file_validation));
            } else if (empty.equals(response)) {
                Utils.showToast(MainActivity.this, getResources().getString(R.string.csv_file_empty));
            }
        }
    }

    void complain(String message) {
        // The prefix marks error messages among the other log lines.
        Utils.showLog(activity, "**** DGS Error: " + message);
    }

/*
        * Google Play In-app Purchases Code / In App Billing
        * (New Billing library implementation)
        *
        * Below method for initializer purpose
        */

    public void initInappPurchaseHelper() {
        // Pending purchases are enabled and this activity receives every purchase update through
        // onPurchasesUpdated.
        billingClient = BillingClient.newBuilder(activity).enablePendingPurchases().setListener(this).build();
        billingClient.startConnection(new BillingClientStateListener() {

            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                Utils.showLog(MainActivity.this, "Setup finished.");
                Utils.showLog(MainActivity.this, "Setup successful. Querying inventory.");
                // Everything below runs only when setup returns OK; other codes only produce the
                // two log lines above.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // The BillingClient is ready. Purchases can be queried here.
                    billingClient.queryPurchaseHistoryAsync(BillingClient.SkuType.INAPP, new PurchaseHistoryResponseListener() {
                        @Override
                        public void onPurchaseHistoryResponse(BillingResult billingResult, List<PurchaseHistoryRecord> purchasesList) {
                            // Collects the store ids of owned packages, each with the value 1, and
                            // saves them to preferences after the loop. Pending or other states
                            // are skipped.
                            Map<String, Integer> purchasedPackages = new HashMap<String, Integer>();
                            Purchase.PurchasesResult result = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
                            List<Purchase> purchases = result.getPurchasesList();
                            for (Purchase purchase : purchases) {
                                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                                    acknowledgePurchase(purchase);
                                    // Only the first SKU of each purchase is used, so each
                                    // purchase maps to one package store id.
                                    purchasedPackages.put(purchase.getSkus().get(0), 1);
                                    dao_factory.updatePurchaseState(purchase.getSkus().get(0), 1);
                                }
                            }
                            LocalPreferences.savePurchasedPackages(purchasedPackages);
                        }
                    });

                    // Runs once per process and right after the history query is started, not
                    // inside its callback, so the listener can be told before the purchase states
                    // above are written.
                    if (!DGSApplication.context.isWordListCalledOnce()) {
                        DGSApplication.context.setWordListCalledOnce(true);
                        if (mOnPurchaseFinishedListner != null) {
                            mOnPurchaseFinishedListner.onPurchaseFinished(true);
                        }
                    }
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // A disconnect is only logged; no reconnect happens here, and the next onStart
                // builds a new client.
                Utils.showLog(MainActivity.this, "Setup does not successful.");
            }
        });

    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // Handles updates only when the result is OK and the list is not null; cancels and errors
        // fall to the log line at the end.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (Purchase purchase : purchases) {
                // A completed purchase is marked as bought in the database, then acknowledged.
                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    dao_factory.updatePurchaseState(purchase.getSkus().get(0), 1);
                    acknowledgePurchase(purchase);
                }
                // This notice sits outside the PURCHASED check, so it is sent for a matching SKU
                // whatever the purchase state; exceptions from the purchase screen are printed and
                // ignored.
                if (BuyPackagesActivity.activity != null && purchase.getSkus().get(0).equals(currentlySelectedPackageStoreId)) {
                    try {
                        BuyPackagesActivity.activity.onReceivePaymentSuccessful();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            // The listener is told once per update batch, after every purchase in it has been
            // handled.
            if (mOnPurchaseFinishedListner != null) {
                mOnPurchaseFinishedListner.onPurchaseFinished(true);
            }
        } else {
            Utils.showLog(MainActivity.this, "Error in purchase, status code: " + billingResult.getResponseCode());
        }
    }

    private void acknowledgePurchase(Purchase purchase) {
        // Purchases already acknowledged are skipped, so calling this for every owned purchase on
        // each setup is harmless; the response is ignored.
        if (!purchase.isAcknowledged()) {
            AcknowledgePurchaseParams acknowledgePurchaseParams =
                    AcknowledgePurchaseParams.newBuilder()
                            .setPurchaseToken(purchase.getPurchaseToken())
                            .build();
            billingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
                @Override
                public void onAcknowledgePurchaseResponse(BillingResult billingResult) {

                }
            });
        }
    }

    @Override
    public void OnApiResponseLoad(Object responseObj) {
        Utils.showLog(MainActivity.this, "OnApiResponseLoad: " + currentAction);

        // Dismisses the progress dialog only for the callers for which callApi showed it.
        if (navigateFrom.equals("setting") || navigateFrom.equals("Gebarden_main")) {
            dialog.dismiss();
        }

        if (responseObj != null) {

            //Response for synchronisation
            if (currentAction.equals(Utils.Actions.SYNC_PACKAGE.getValue())) {

                SyncDTO syncResponseDTO = (SyncDTO) responseObj;

                // Code "7" means records changed. The server's last modified date is stored before
                // the changes are applied by UpdateSyncedData_Task.
                if (syncResponseDTO.message_code.equals("7")) {
                    Utils.showLog(MainActivity.this, "Records changed");
                    LocalPreferences.setLastUpdateDate(syncResponseDTO.result.last_modified_date);
                    Utils.showLog(MainActivity.this, "Latest Update: " + syncResponseDTO.result.last_modified_date);
                    //AsyncTask with Database operation for New, Update, Delete
                    new UpdateSyncedData_Task(syncResponseDTO, true)
                            .execute();
                } else {
                    Utils.showLog(MainActivity.this, "No changes in records");
                    // Codes 2 to 6 and 8 to 11 each map to a string resource with the same number;
                    // any other code shows nothing.
                    if (syncResponseDTO.message_code.equals("2")) {
                        Utils.showToast(MainActivity.this, getResources().getString(R.string.error_2));
                    } else if (syncResponseDTO.message_code.equals("3")) {
                        Utils.showToast(MainActivity.this, getResources().getString(R.string.error_3));
                    } else if (syncResponseDTO.message_code.equals("4")) {
                        Utils.showToast(MainActivity.this, getResources().getString(R.string.error_4));
                    } else if (syncResponseDTO.message_code.equals("5")) {
                        Utils.showToast(MainActivity.this, getResources().getString(R.string.error_5));
                    } else if (syncResponseDTO.message_code.equals("6")) {
                        Utils.showToast(MainActivity.this, getResources().getString(R.string.error_6));
                    } else if (syncResponseDTO.message_code.equals("8")) {
                        Utils.showToast(MainActivity.this, getResources().getString(R.string.error_8));
                    } else if (syncResponseDTO.message_code.equals("9")) {
                        Utils.showToast(MainActivity.this, getResources().getString(R.string.error_9));
                    } else if (syncResponseDTO.message_code.equals("10")) {
                        Utils.showToast(MainActivity.this, getResources().getString(R.string.error_10));
                    } else if (syncResponseDTO.message_code.equals("11")) {
                        Utils.showToast(MainActivity.this, getResources().getString(R.string.error_11));
                    }
                }
            }

        } else {
            // A null response is only logged; the dialog may already have been dismissed above.
            Utils.showLog(MainActivity.this, "Sync Response Object is NULL!!!!!!!!!!!!!!!!!");
        }
    }

    /**
     * @param action
     * @param navigateFrom Synchronization service call between Setting-Sync & Signup sync
     * @throws Exception
     */
    public void callApi(String action, String navigateFrom) throws Exception {
        // navigateFrom is stored even without a network, but currentAction changes only when a
        // call is made. Only the sync action starts a request; any other action does nothing while
        // online. Offline, a network error dialog is shown instead.
        Utils.showLog(MainActivity.this, "action passed to service: " + action);
        this.navigateFrom = navigateFrom;
        if (Utils.isNetworkAvailable(MainActivity.this)) {
            currentAction = action;
            if (action.equals(Utils.Actions.SYNC_PACKAGE.getValue())) {
                if (this.navigateFrom.equals("setting") || this.navigateFrom.equals("Gebarden_main")) {
                    // Shown only for the same two callers that OnApiResponseLoad dismisses it for.
                    dialog.show();
                }
                new TaskRunner().executeAsync(new ApiCallAsyncTask(this, MainActivity.this, action, ""));
            }
        } else {
            Utils.showNetworkErrorDialog(this);
        }
    }

    /*
     * Asynchronous Task to operate New, Update, Delete Package and Words data
     */
    public class UpdateSyncedData_Task extends AsyncTask<Void, Void, Void> {

        /**
         * Applies one sync response to the database on the legacy AsyncTask executor; the
         * isFromSetting argument is not stored.
         */
        SyncDTO syncResponseDTO = null;
        ArrayList<WordsDTO> updatedwordList = new ArrayList<WordsDTO>();
        ArrayList<PackageDTO> updatedPackageList = new ArrayList<PackageDTO>();

        public UpdateSyncedData_Task(SyncDTO syncResponseDTO, boolean isFromSetting) {
            this.syncResponseDTO = syncResponseDTO;
        }

        @Override
        protected void onPreExecute() {
            // Uses the activity's shared dialog, which OnApiResponseLoad dismissed just before
            // starting this task for the settings flows.
            dialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {

            // Packages are applied in the order new, update, delete; words in the order delete,
            // update, new. Each part is skipped when its list is null.
            if (syncResponseDTO.result.packages != null) {

                // Execute New List. package
                if (syncResponseDTO.result.packages.newList != null) {
                    // clear() empties whichever list the field points to, so from the second step
                    // on it empties the response list applied in the step before.
                    updatedPackageList.clear();
                    updatedPackageList = syncResponseDTO.result.packages.newList;
                    dao_factory.insertNewPackageList(updatedPackageList);
                }

                // Execute Update List. package
                if (syncResponseDTO.result.packages.update != null) {
                    updatedPackageList.clear();
                    updatedPackageList = syncResponseDTO.result.packages.update;
                    dao_factory.updatePackageList(updatedPackageList);
                }

                // Execute Delete List. Package
                if (syncResponseDTO.result.packages.delete != null) {
                    updatedPackageList.clear();
                    updatedPackageList = syncResponseDTO.result.packages.delete;
                    dao_factory.deletePackageList(updatedPackageList);
                }
            }

            if (syncResponseDTO.result.word_n_video != null) {

                // Execute Delete List. word
                if (syncResponseDTO.result.word_n_video.delete != null) {

                    Utils.showLog(MainActivity.this, "delete list size:" + syncResponseDTO.result.word_n_video.delete.size());

                    dao_factory.deleteWordList(MainActivity.this, syncResponseDTO.result.word_n_video.delete);
                }

                // Execute Update List. words
                if (syncResponseDTO.result.word_n_video.update != null) {
                    Utils.showLog(MainActivity.this, "update list size:" + syncResponseDTO.result.word_n_video.update.size());

                    dao_factory.updateWordList(MainActivity.this, syncResponseDTO.result.word_n_video.update);
                }

                // Execute New List. words
                if (syncResponseDTO.result.word_n_video.newList != null) {
                    Utils.showLog(MainActivity.this, "new list size:" + syncResponseDTO.result.word_n_video.newList.size());

                    dao_factory.insertWordList(syncResponseDTO.result.word_n_video.newList);
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // The completion toast appears however many changes were applied.
            dialog.dismiss();

            Utils.showToast(MainActivity.this, getResources().getString(R.string.sync_completed));
        }
    }

    /**
     * Creates the DBHelper on first use and returns the same one afterwards; onCreate calls it so
     * checkOldDatabase finds helper set.
     */
    public DBHelper getHelper() {
        if (helper == null) {
            helper = new DBHelper(MainActivity.this);
        }
        return helper;
    }

    /**
     * Runs the old-database check only on a first run; helper must already exist, which onCreate
     * ensures by calling getHelper.
     */
    private void checkOldDatabase() {
        if (LocalPreferences.isFirstTimeRunning(MainActivity.this)) {
            helper.checkDatabaseExist(MainActivity.this, helper);
        }
    }


    @Override
    public DAO_Factory getDaoFactory(Context context) {
        // The context is used only on the first call; later calls return the existing factory.
        if (dao_factory == null) {
            dao_factory = new DAO_Factory(context);
        }

        return dao_factory;
    }

    /**
     * Runs checkOldDatabase off the UI thread via TaskRunner behind a progress dialog, then shows
     * the first screen. It is started from CheckPathAndShowPopUp and from each storage choice, and
     * launchFurtherFlow runs every time it completes.
     */
    private class UpgradeDBAsyncTask extends BaseTask {

        @Override
        public void onPreExecute() {
            // A new dialog is assigned on every run, and onPostExecute dismisses that same one.
            dialogMigratingLearnList = Utils.getProgressDialog(MainActivity.this,
                    getResources().getString(R.string.migrating_learning_list));
            dialogMigratingLearnList.show();
        }

        @Override
        public Object call() {
            checkOldDatabase();
            return null;
        }

        @Override
        public void onPostExecute(Object result) {
            dialogMigratingLearnList.dismiss();
            // The first fragment appears only after the database check, not directly from
            // onCreate.
            launchFurtherFlow();

        }
    }

    private void showDirectoryDialogFragment() {
        FragmentManager fm = getSupportFragmentManager();
        // The dialog gets this activity, and the user's choice comes back through
        // onStorageMemoryListener and onStorageAnyWayClick.
        DirectoryDialogFragment directoryDialogFragment = new DirectoryDialogFragment(MainActivity.this);
        directoryDialogFragment.show(fm, "DirectoryDialogFragment");
    }

    private void CheckPathAndShowPopUp() {

        try {
            // getExternalFilesDir creates the app's external files folder if needed; the returned
            // path is discarded, and a null return with storage unavailable is only printed.
            getExternalFilesDir(null).getAbsolutePath();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        Log.d(TAG,"Selected path::"+FileUtils.getSelectedPathFile().exists());
        /*Do not change the order of if and else condition*/
        try {
            // The stored path must lie under one of the four known roots and must exist. Example:
            // a path on a removed SD card fails the existence check, so the storage type is
            // cleared and the user is asked to pick a location again.
            if ((FileUtils.getSelectedPath().contains(FileUtils.getDefaultPath()) ||
                    FileUtils.getSelectedPath().contains(FileUtils.getExternalStoragePath(MainActivity.this))||
                    FileUtils.getSelectedPath().contains(FileUtils.getExternalStorageSDCardPath(MainActivity.this))||
                    FileUtils.getSelectedPath().contains(getApplicationContext().getFilesDir().getAbsolutePath())) && FileUtils.isFileExists(FileUtils.getSelectedPath())){
                new TaskRunner().executeAsync(new UpgradeDBAsyncTask());
            } else {
                LocalPreferences.setStorageType("");
                showDirectoryDialogFragment();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onFinishSwitchUrlDialog() {
        // Forwarded only when the home list fragment is showing; on other screens the URL switch
        // leaves the fragment untouched.
        if(fragment instanceof ListFragment_New) {
            ((ListFragment_New) fragment).onSwitchBaseUrl();
        }
    }

}

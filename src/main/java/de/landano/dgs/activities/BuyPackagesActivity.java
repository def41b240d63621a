/*
 * Shows one sign-language package and lets the user buy it, download its videos, cancel a running
 * download or delete downloaded videos. An unpurchased, non-free package shows a buy layout whose
 * price comes from a Google Play Billing SKU query. A completed purchase, or a word count in the
 * database that doesn't match the package, starts a chain: a DEVICE_MAP API call, then
 * GET_ALL_WORDS_VIDEOS, then a background database insert, then the download prompt. Downloads run
 * as unique WorkManager work named after the package id. Progress broadcasts reach
 * UIupdateReceiver and update the count and buttons, while the field currentAction tells the
 * shared API callback which step of the chain a response belongs to.
 */
package de.landano.dgs.activities;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import de.landano.dgs.MainActivity;
import de.landano.dgs.R;
import de.landano.dgs.asynctask.ApiCallAsyncTask;
import de.landano.dgs.configuration.LocalPreferences;
import de.landano.dgs.database.DAO_Factory;
import de.landano.dgs.dto.PackageDTO;
import de.landano.dgs.dto.WordsDTO;
import de.landano.dgs.dto.WordsResponseDTO;
import de.landano.dgs.interfaces.ApiResponseLoadedListener;
import de.landano.dgs.interfaces.ConfirmationListener;
import de.landano.dgs.interfaces.DeleteListner;
import de.landano.dgs.interfaces.DownloadListener;
import de.landano.dgs.interfaces.LocationNotAvailableInterface;
import de.landano.dgs.interfaces.OnDownloadAnywayListener;
import de.landano.dgs.receivers.DownloadResultReceiver;
import de.landano.dgs.service.BaseTask;
import de.landano.dgs.service.DownloadWorker;
import de.landano.dgs.service.TaskRunner;
import de.landano.dgs.utils.Constants;
import de.landano.dgs.utils.FileUtils;
import de.landano.dgs.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The activity is its own callback target: it passes itself to the Utils dialogs, to
 * ApiCallAsyncTask and to the billing client as their listener.
 */
public class BuyPackagesActivity extends BaseActivity implements DownloadListener,
        DeleteListner, ApiResponseLoadedListener, LocationNotAvailableInterface,
        OnDownloadAnywayListener, PurchasesUpdatedListener {
    public static final String TAG = "DGS";
    /**
     * Set to the latest created instance in onCreate.
     */
    public static BuyPackagesActivity activity;
    private PackageDTO packageDto;
    public ProgressDialog dialog;
    private LinearLayout buyLl, downloadAndDeleteLl;
    /**
     * Filled only when the SKU query returns a non-empty list; launchPurchaseFlow builds its
     * billing parameters from it.
     */
    private SkuDetails skuDetails;

    private Button buyBtn, deleteBtn, downloadBtn, cancelBtn;
    private DAO_Factory daoFactory;
    private String packageId, packagePrise;
    public TextView packagePriseTv;
    private TextView packageDescTv, totalVideoCount_Tv, downloadedVideosCount_Tv;
    /**
     * Holds the action of the most recent callApi, so OnApiResponseLoad can route the response; it
     * stays empty until the first call.
     */
    private String currentAction = "";
    public static ArrayList<WordsDTO> wordsListStatic = new ArrayList<WordsDTO>();
    /**
     * Replaced by the GET_ALL_WORDS_VIDEOS result and written to the database by
     * InsertWordsIntoDB_Async.
     */
    private ArrayList<WordsDTO> wordsList = new ArrayList<WordsDTO>();
    private UIupdateReceiver receiver;
    private DownloadResultReceiver mReceiver;
    Intent downloadIntent;
    /**
     * Created only for unpurchased, non-free packages, in initInAppPurchaseHelper; both the
     * purchase flow and the acknowledgement go through it.
     */
    private BillingClient billingClient;
    public static final int RC_REQUEST = 10001;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setBaseContentView(R.layout.buy_package);
        initViews();
        activity = this;
        daoFactory = new DAO_Factory(BuyPackagesActivity.this);
        LocalPreferences.Init(this);


        // packageDto comes from the "packageDetails" extra, and everything below dereferences it.
        if (getIntent().hasExtra("packageDetails")) {
            packageDto = (PackageDTO) getIntent().getSerializableExtra("packageDetails");
        }

        // delete is only possible for non-free packages with downloaded videos

        final int count = FileUtils.getCount(this, packageDto.package_id);
        if (packageDto.title.equals("Kostenlos") || count == 0) {
            // Here and elsewhere, the enabled state and the text color change together: gray marks
            // a disabled button and blue_title_textview an enabled one.
            deleteBtn.setEnabled(false);
            deleteBtn.setTextColor(getResources().getColor(R.color.gray));
        } else {
            deleteBtn.setEnabled(true);
            deleteBtn.setTextColor(getResources().getColor(R.color.blue_title_textview));
        }

        Utils.showLog(BuyPackagesActivity.this, "Count: " + packageDto.wnv_count);

        packageDescTv.setText(packageDto.description);
        getSupportActionBar().setTitle(packageDto.title);
        /*
         * Check whether the package is purchased or not. If the package is not
         * purchased the user can buy it, otherwise the Download and
         * Delete buttons are shown.
         */

        if (packageDto.purchaseState != 1 && !packageDto.title.equalsIgnoreCase("Kostenlos")) {
            // Unpurchased paid package: only the total video count and the buy layout are shown;
            // the download and delete area stays hidden.
            String videoCount = packageDto.wnv_count + " videos";
            totalVideoCount_Tv.setText(videoCount);

            buyLl.setVisibility(View.VISIBLE);
            totalVideoCount_Tv.setVisibility(View.VISIBLE);
            downloadedVideosCount_Tv.setVisibility(View.GONE);
            downloadAndDeleteLl.setVisibility(View.GONE);
            buyBtn.setEnabled(true);
            buyBtn.setTextColor(getResources().getColor(R.color.blue_title_textview));

            // Connect to the Google Play billing service and load the price
            initInAppPurchaseHelper();

        } else {
            // Purchased or free package: the downloaded count and the download/delete controls are
            // shown in place of the buy layout and price.
            downloadedVideosCount_Tv.setVisibility(View.VISIBLE);
            downloadAndDeleteLl.setVisibility(View.VISIBLE);
            buyLl.setVisibility(View.GONE);
            totalVideoCount_Tv.setVisibility(View.GONE);
            packagePriseTv.setVisibility(View.GONE);

            final int downloadedCount = FileUtils.getCount(this, packageDto.package_id);// number of video present in device ,inside our app
            // wnv_count is a String, so a non-numeric value makes parseInt throw
            // NumberFormatException.
            final int totalVideoCount = Integer.parseInt(packageDto.wnv_count);

            setTextDownloadedVideoCounts(downloadedCount);


            // Example: 120 files on disk against wnv_count "100" disables download and shows "100
            // von 100", because more files than videos still counts as complete.
            if (downloadedCount >= totalVideoCount) {
                downloadBtn.setEnabled(false);
                downloadBtn.setTextColor(getResources().getColor(R.color.gray));
                setTextDownloadedVideoCounts(totalVideoCount);
            } else {

                int downloadState = daoFactory.getDownloadState(packageDto.package_id);
                Utils.showLog(this, "Download state: " + String.valueOf(downloadState));

                // A package still marked DOWNLOADING or WAITING_FOR_DOWNLOAD gets the cancel
                // button in place of download/delete, but only when no all-packages download is
                // flagged.
                if ((downloadState == Utils.DownloadState.DOWNLOADING.getValue() || downloadState == Utils.DownloadState.WAITING_FOR_DOWNLOAD.getValue())
                        && !LocalPreferences.isAllVideoRunning()) {
                    SetVisibilityCancelDownload(true);
                } else {
                    downloadBtn.setEnabled(true);
                    downloadBtn.setTextColor(getResources().getColor(R.color.blue_title_textview));

                }

            }

            // Package "0" is skipped. For any other package, a stored word count that differs from
            // the video total reruns the sync chain. Example: 0 words stored and wnv_count "50"
            // sends DEVICE_MAP and, in the end, reaches the download prompt.
            if (!packageDto.package_id.equals("0")) {
                ArrayList<WordsDTO> wordList = daoFactory.getWordsByPackage(packageDto.package_id, false);
                if (wordList.size() != totalVideoCount) {
                    try {
                        onReceivePaymentSuccessful();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

        }

        downloadBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

               // Goes through handleStartDownload so that a running all-packages download is dealt
               // with first.
               handleStartDownload();


            }
        });

        buyBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The button is disabled before the flow opens, so a second tap can't start a
                // second purchase; with no network it stays enabled and an error dialog appears.
                if (Utils.isNetworkAvailable(BuyPackagesActivity.this)) {
                    buyBtn.setTextColor(getResources().getColor(R.color.gray));
                    v.setEnabled(false);
                    launchPurchaseFlow();
                }
                else {
                    Utils.showNetworkErrorDialog(BuyPackagesActivity.this);

                }

            }
        });

        deleteBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Deleting needs the selected storage path to exist; otherwise only an alert with
                // the SD card title is shown.
                String SDcardPath = FileUtils.getSelectedPath();
                File path = new File(SDcardPath);
                if (path.exists()) {
                    onDeleteClick();
                } else {
                    Utils.showalert(BuyPackagesActivity.this, getResources().getString(R.string.sd_card_not_avaliable_title));
                }
            }
        });

        cancelBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Restores the download/delete layout and recounts the files on disk. The count is
                // compared with wnv_count as strings, so 50 against "50" stores DOWNLOADED and
                // anything else stores CANCELED.
                SetVisibilityCancelDownload(false);
                int count = FileUtils.getCount(BuyPackagesActivity.this, packageDto.package_id);
                setTextDownloadedVideoCounts(count);
                if (String.valueOf(count).equals(packageDto.wnv_count)) {
                    downloadBtn.setEnabled(false);
                    downloadBtn.setTextColor(getResources().getColor(R.color.gray));
                    daoFactory.updatePackageDownloadState(packageDto.package_id, Utils.DownloadState.DOWNLOADED.getValue());
                } else {
                    downloadBtn.setEnabled(true);
                    downloadBtn.setTextColor(getResources().getColor(R.color.blue_title_textview));
                    daoFactory.updatePackageDownloadState(packageDto.package_id, Utils.DownloadState.CANCELED.getValue());
                }
                // finish() does not end this method, so the unique work is still cancelled after
                // the close animation is set.
                finish();
                overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
                cancelDownload();

            }
        });
    }

    /**
     * A running DOWNLOAD_ALL_PACKAGE worker or the preference flag triggers a confirmation first.
     * Yes clears the flag, passes a null package id to updatePackageDownloadState, cancels the
     * all-packages work, then continues; No does nothing.
     */
    private void handleStartDownload() {
        boolean isServiceRunning = Utils.isDownloadWorkerRunning(this, Constants.DOWNLOAD_ALL_PACKAGE);

        if (isServiceRunning || LocalPreferences.isAllVideoRunning()) {
            Utils.showConfirmationAlert(BuyPackagesActivity.this, getString(R.string.particular_video_download_alert), new ConfirmationListener() {
                @Override
                public void onClickYes() {
                    LocalPreferences.setIsAllVideoRunning(false);
                    daoFactory.updatePackageDownloadState(null, Utils.DownloadState.CANCELED.getValue());
                    WorkManager.getInstance(BuyPackagesActivity.this).cancelUniqueWork(Constants.DOWNLOAD_ALL_PACKAGE);
                    handleDownloadWithMemoryConditions();

                }

                @Override
                public void onClickNo() {

                }
            });
        } else {
            handleDownloadWithMemoryConditions();

        }
    }

    /**
     * Checks, in order, the storage path, then the network, then asks how many videos remain.
     * Example: wnv_count "50" with 20 on disk asks about "alle 30 Videos", with package_size
     * rounded to whole MB. This activity is passed as the DownloadListener, whose callback is
     * onStartDownload.
     */
    private void handleDownloadWithMemoryConditions() {
        String SDcardPath = FileUtils.getSelectedPath();
        File path = new File(SDcardPath);
        if (path.exists()) {
            if (Utils.isNetworkAvailable(BuyPackagesActivity.this)) {
                int count = FileUtils.getCount(BuyPackagesActivity.this, packageDto.package_id);
                String packageSize = " herunterladen (" + "ca. " + Math.round(packageDto.package_size) + " MB" + ")?";
                Utils.showDownloadPackageAlert(BuyPackagesActivity.this, "Wollen Sie nun alle " + (Integer.parseInt(packageDto.wnv_count) - (count)) + " Videos des Pakets " + packageDto.title + packageSize + " Sie können dies auch zu einem späteren Zeitpunkt tun oder nur einzelne Videos herunterladen.", BuyPackagesActivity.this);
            } else {
                Utils.showAlertNoInternetVideoDownload(BuyPackagesActivity.this,
                        getResources().getString(R.string.internet_not_avaliable_to_download_packages));
            }
        } else {
            Utils.showLocationAlert(BuyPackagesActivity.this,
                    getResources().getString(R.string.sd_card_not_avaliable_title),
                    BuyPackagesActivity.this);
        }
    }

    /**
     * Only writes the message to the log, with an error prefix.
     */
    void complain(String msg) {
        Utils.showLog(BuyPackagesActivity.this, "**** DGS Error: " + msg);

    }

    /**
     * Builds a client with pending purchases enabled and this activity as the
     * PurchasesUpdatedListener. The connection is asynchronous, and the SKU query only runs after
     * setup reports OK.
     */
    public void initInAppPurchaseHelper() {

        billingClient = BillingClient.newBuilder(BuyPackagesActivity.this)
                .enablePendingPurchases()
                .setListener(this).build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                Utils.showLog(BuyPackagesActivity.this, "Setup finished.");

                Utils.showLog(BuyPackagesActivity.this, "Setup successful. Querying inventory.");
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {

                    // A single in-app SKU is queried: the package's package_store_id.
                    List<String> skuList = new ArrayList<>();
                    skuList.add(packageDto.package_store_id);
                    SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                    params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
                    billingClient.querySkuDetailsAsync(params.build(),
                            new SkuDetailsResponseListener() {

                                @Override
                                public void onSkuDetailsResponse(BillingResult billingResult,
                                                                 List<SkuDetails> skuDetailsList) {


                                    // The first SKU supplies the localized price and turns the buy
                                    // button on; a null or empty list leaves the price hidden.
                                    if (skuDetailsList != null && !skuDetailsList.isEmpty())
                                    {
                                        // Process the result.
                                        skuDetails = skuDetailsList.get(0);
                                        String price = skuDetails.getPrice();
                                        packagePriseTv.setText(price);
                                        packagePriseTv.setVisibility(View.VISIBLE);
                                        buyBtn.setEnabled(true);
                                        buyBtn.setTextColor(getResources().getColor(R.color.blue_title_textview));
                                    }
                                }
                            });

                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // A lost connection is only logged; nothing here reconnects.
                Utils.showLog(BuyPackagesActivity.this, "Setup does not successful. Querying inventory.");

            }
        });

    }

    /**
     * The return value of launchBillingFlow is not read; the purchase outcome arrives later in
     * onPurchasesUpdated.
     */
    public void launchPurchaseFlow() {


        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                .setSkuDetails(skuDetails)
                .build();
        billingClient.launchBillingFlow(BuyPackagesActivity.this, billingFlowParams);

    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // Only an OK result with a non-null list is handled; cancellations and errors are ignored.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                && purchases != null) {
            for (Purchase purchase : purchases) {
                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    // Only the first SKU of each purchase is used. It is marked as purchased
                    // (state 1) in the database and then acknowledged.
                    daoFactory.updatePurchaseState(purchase.getSkus().get(0),1);
                    acknowledgePurchase(purchase);
                }
                // Runs whatever the purchase state is: a purchase of the package selected in
                // MainActivity starts the device-map and word-sync chain.
                if (purchase.getSkus().get(0).equals(MainActivity.currentlySelectedPackageStoreId)) {
                    try {
                        onReceivePaymentSuccessful();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            }
        }
    }

    /**
     * Already acknowledged purchases are skipped; the result of the acknowledgement is only
     * logged, with its code and debug message.
     */
    private void acknowledgePurchase(Purchase purchase) {
        if(!(purchase.isAcknowledged())){
            AcknowledgePurchaseParams acknowledgePurchaseParams =
                    AcknowledgePurchaseParams.newBuilder()
                            .setPurchaseToken(purchase.getPurchaseToken())
                            .build();

            billingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
                @Override
                public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                    Utils.showLog(BuyPackagesActivity.this,"Billing response code ::" + billingResult.getResponseCode() );
                    Utils.showLog(BuyPackagesActivity.this,"Billing response code ::" + billingResult.getDebugMessage() );
                }
            });
        }
    }



    @Override
    protected void onResume() {

        super.onResume();
        // Recounts the files on resume, since downloads can progress while the screen is paused.
        int count = FileUtils.getCount(BuyPackagesActivity.this, packageDto.package_id);
        setTextDownloadedVideoCounts(count);
        // A fresh receiver is registered on each resume, paired with the unregister in onPause.
        registerReceiver();
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(receiver);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        dismissDialog();
    }

    private void dismissDialog() {
        // The reference is cleared only when the dialog is actually showing.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            dialog = null;
        }
    }

    private void showDialog(String text) {
        // Stores the new dialog in the shared field, which dismissDialog later closes.
        dialog = Utils.getProgressDialog(this, text);
        dialog.show();
    }

    private void initViews() {
        // Must run after setBaseContentView so findViewById can find the views; the roboto_light
        // asset font is applied to every text view and button.
        Typeface tf = Typeface.createFromAsset(getAssets(),
                "fonts/roboto_light.ttf");
        packagePriseTv = (TextView) findViewById(R.id.package_prise);
        packageDescTv = (TextView) findViewById(R.id.package_desc);
        totalVideoCount_Tv = (TextView) findViewById(R.id.total_video_count_tv);
        downloadedVideosCount_Tv = (TextView) findViewById(R.id.downloaded_video_count_tv);
        buyLl = (LinearLayout) findViewById(R.id.buy_layout);
        downloadAndDeleteLl = (LinearLayout) findViewById(R.id.download_delete_layout);
        buyBtn = (Button) findViewById(R.id.buy_package_btn);
        deleteBtn = (Button) findViewById(R.id.delete_package_btn);
        downloadBtn = (Button) findViewById(R.id.download_package_btn);
        cancelBtn = (Button) findViewById(R.id.cancel_download);
        packagePriseTv.setTypeface(tf);
        packageDescTv.setTypeface(tf);
        totalVideoCount_Tv.setTypeface(tf);
        downloadedVideosCount_Tv.setTypeface(tf);
        buyBtn.setTypeface(tf);
        deleteBtn.setTypeface(tf);
        downloadBtn.setTypeface(tf);
        cancelBtn.setTypeface(tf);
    }

    /**
     * First step of the sync chain: shows the device-mapping progress dialog and sends DEVICE_MAP;
     * the chain continues in OnApiResponseLoad.
     */
    public void onReceivePaymentSuccessful() throws Exception {
        showDialog(getString(R.string.device_mapping));
        callApi(Utils.Actions.DEVICE_MAP.getValue());
    }

    @Override
    public void onStartDownload(boolean isStarted) {
        String SDcardPath = FileUtils.getSelectedPath();
        File path = new File(SDcardPath);
        if (path.exists()) {
            startDownload();
        } else {
            Utils.showLocationAlert(BuyPackagesActivity.this,
                    getResources().getString(R.string.sd_card_not_avaliable_title),
                    BuyPackagesActivity.this);
        }
    }

    public void onDeleteClick() {
        // Passes this activity as the DeleteListner; onDelete is its callback.
        Utils.showDeleteAlert(BuyPackagesActivity.this, getString(R.string.delete_package_alert), this);
    }

    @Override
    public void onDelete(boolean b) {
        boolean isDeleted = FileUtils.deleteVideoPackage(BuyPackagesActivity.this,
                packageDto.package_id);

        if (isDeleted) {
            setTextDownloadedVideoCounts(0);
            downloadBtn.setEnabled(true);
            deleteBtn.setEnabled(false);
            downloadBtn.setTextColor(getResources().getColor(R.color.blue_title_textview));
        }
    }

    private void startDownload() {

        // The package size is converted from MB to bytes and compared with the free space at the
        // selected path.
        long availableSDcardSpace = FileUtils.getAvailableMemorySize(FileUtils.getSelectedPath());
        long sizeofPackage = FileUtils.convertMegaByteToByte(packageDto.package_size);

        if (Utils.isNetworkAvailable(BuyPackagesActivity.this)) {
            // When the package is larger than the free space, the user may still go ahead:
            // onDownloadAnyway then enqueues the work without another check.
            if (sizeofPackage > availableSDcardSpace) {
                Utils.showalertForDownloadAnyway(BuyPackagesActivity.this, getResources().getString(R.string.memory_not_1) + " "
                        + sizeofPackage
                        + getResources().getString(R.string.memory_not_2) + " "
                        + availableSDcardSpace
                        + getResources().getString(R.string.memory_not_3), this);
            } else {
                enqueueDownloadWork();
            }
        } else {
            Utils.showAlertNoInternetVideoDownload(BuyPackagesActivity.this,
                    getResources().getString(R.string.internet_not_avaliable_to_download_packages));
        }

    }

    public void callApi(String action) throws Exception {

        // Launches ApiCallAsyncTask with this activity as its response listener and the current
        // package id.
        Utils.showLog(this, "action passed to service: " + action);

        if (Utils.isNetworkAvailable(BuyPackagesActivity.this)) {
            // currentAction is set before the task starts, so the response is matched to this
            // action.
            currentAction = action;
            TaskRunner taskRunner = new TaskRunner();
            taskRunner.executeAsync(new ApiCallAsyncTask(this, BuyPackagesActivity.this,
                    action, packageDto.package_id));
        } else {
            // Offline, the progress dialog is closed and the chain stops here.
            dismissDialog();
            Utils.showNetworkErrorDialog(BuyPackagesActivity.this);

        }
    }

    /**
     * Final step of the sync chain: shows a syncing dialog, inserts wordsList in the TaskRunner
     * call, then closes the dialog and goes on to handleStartDownload.
     */
    private class InsertWordsIntoDB_Async extends BaseTask {

        @Override
        public void onPreExecute() {
            showDialog(getString(R.string.syncing_words));
        }

        @Override
        public Object call() throws Exception {
            daoFactory.insertWordList(wordsList);

            return true;
        }

        @Override
        public void onPostExecute(Object data) throws Exception {
            dismissDialog();
            handleStartDownload();

        }
    }

    @Override
    public void OnApiResponseLoad(Object obj) throws Exception {

        // Routes the response by currentAction. A DEVICE_MAP response always leads to
        // GET_ALL_WORDS_VIDEOS, even when it is null, so a failed mapping does not stop the word
        // fetch.
        if (obj != null) {
            if (currentAction.equals(Utils.Actions.DEVICE_MAP.getValue())) {
                callApi(Utils.Actions.GET_ALL_WORDS_VIDEOS.getValue());
            } else if (currentAction.equals(Utils.Actions.GET_ALL_WORDS_VIDEOS.getValue())) {
                dismissDialog();
                // A non-null response that is not a WordsResponseDTO only closes the dialog.
                if (obj instanceof WordsResponseDTO) {
                    WordsResponseDTO wordsResponseDTO = (WordsResponseDTO) obj;
                    wordsList = wordsResponseDTO.result.word_n_video;
                    TaskRunner taskRunner = new TaskRunner();
                    taskRunner.executeAsync(new InsertWordsIntoDB_Async());
                }
            }
        } else {
            // A null response from GET_ALL_WORDS_VIDEOS, or from any other action, closes the
            // dialog and shows the connection time-out alert.
            if (currentAction.equals(Utils.Actions.DEVICE_MAP.getValue())) {
                callApi(Utils.Actions.GET_ALL_WORDS_VIDEOS.getValue());
            } else {
                dismissDialog();
                Utils.showalert_yes_no(this, getString(R.string.connection_time_out),
                        getString(R.string.ok), getString(R.string.cancel));
            }
        }
    }

    private void setTextDownloadedVideoCounts(int count) {
        // Caps the shown count at the total. Example: count 55 with wnv_count "50" shows "50 von
        // 50 Videos geladen".
        if (count > Integer.parseInt(packageDto.wnv_count)) {
            downloadedVideosCount_Tv.setText(packageDto.wnv_count + " von " + packageDto.wnv_count + " Videos geladen");
        } else {
            downloadedVideosCount_Tv.setText(count + " von " + packageDto.wnv_count + " Videos geladen");

        }
    }

    private void SetVisibilityCancelDownload(boolean isDownload) {
        // true shows the cancel button in place of the download/delete layout. false brings the
        // layout back and recounts the files before setting the buttons.
        if (isDownload) {
            cancelBtn.setVisibility(View.VISIBLE);
            downloadAndDeleteLl.setVisibility(View.GONE);
        } else {
            cancelBtn.setVisibility(View.GONE);
            downloadAndDeleteLl.setVisibility(View.VISIBLE);
            int count = FileUtils.getCount(BuyPackagesActivity.this, packageDto.package_id);
            int wnv_count = Integer.parseInt(packageDto.wnv_count);
            // Package "0" with every video present disables both buttons. Any other package with
            // exactly the total enables delete and disables download. Otherwise the enabled states
            // are left as they were.
            if (packageDto.package_id.equals("0") && count >= wnv_count) {
                downloadBtn.setEnabled(false);
                deleteBtn.setEnabled(false);
            } else if (count == wnv_count) {
                downloadBtn.setEnabled(false);
                deleteBtn.setEnabled(true);
            }
        }
        // Both branches hide the buy layout, the total count and the price, and show the
        // downloaded count.
        downloadedVideosCount_Tv.setVisibility(View.VISIBLE);
        buyLl.setVisibility(View.GONE);
        totalVideoCount_Tv.setVisibility(View.GONE);
        packagePriseTv.setVisibility(View.GONE);
    }

    private void enqueueDownloadWork() {

        // The screen switches to the cancel view before the work is queued.
        SetVisibilityCancelDownload(true);

        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();

        // DownloadWorker requires a connected network. It gets the package id and the
        // single-package type as input, and is tagged with the package id.
        OneTimeWorkRequest oneTimeWorkRequest = new OneTimeWorkRequest.Builder(DownloadWorker.class).setConstraints(constraints).setInputData(Utils.createInputData(packageDto.package_id, Constants.DOWNLOAD_TYPE_SINGLE_PACKAGE)).addTag(packageDto.package_id).build();

        // The package id is the unique work name, so REPLACE swaps out any pending or running work
        // for the same package; cancelDownload cancels by the same name.
        WorkManager.getInstance(this).enqueueUniqueWork(packageDto.package_id, ExistingWorkPolicy.REPLACE, oneTimeWorkRequest);

    }
    private void cancelDownload(){

        WorkManager.getInstance(this).cancelUniqueWork(packageDto.package_id);

    }
    @Override
    public void onClickYes(boolean value) {
        // value is ignored; the storage path is reset to FileUtils' default and the
        // default-path-checked flag is set.
        LocalPreferences.setPath(FileUtils.getDefaultPath());
        LocalPreferences.setDefaultPathChecked(true);
    }

    /**
     * Reads the "myResponse" bundle of a PROCESS_RESPONSE broadcast: download_count, package_id
     * and result.
     */
    public class UIupdateReceiver extends BroadcastReceiver {

        public static final String PROCESS_RESPONSE = "com.dgs.intent.action.PROCESS_RESPONSE";

        @Override
        public void onReceive(Context context, Intent intent) {

            Bundle msg = intent.getBundleExtra("myResponse");
            int count = msg.getInt("download_count", 0);
            String packageId = msg.getString("package_id");

            if (packageDto.package_id.equals(msg.getString("package_id"))) {//ui update for current package
                setTextDownloadedVideoCounts(count);

            } else {
                return; // another package's download leaves this screen's buttons as they are
            }

            // "finish" disables download and enables delete; "cancel" enables both. Both leave the
            // cancel view, and package "0" then has delete disabled again. Any other result only
            // updates the count.
            if (msg.getString("result").equals("finish")) {
                deleteBtn.setEnabled(true);
                deleteBtn.setTextColor(getResources().getColor(R.color.blue_title_textview));
                downloadBtn.setEnabled(false);
                downloadBtn.setTextColor(getResources().getColor(R.color.gray));
                Utils.showLog("UI Package Id: " + packageId);
                SetVisibilityCancelDownload(false);

                if (packageId.equals("0")) {
                    deleteBtn.setEnabled(false);
                    deleteBtn.setTextColor(getResources().getColor(R.color.gray));
                }
            } else if (msg.getString("result").equals("cancel")) {
                deleteBtn.setEnabled(true);
                deleteBtn.setTextColor(getResources().getColor(R.color.blue_title_textview));
                downloadBtn.setEnabled(true);
                downloadBtn.setTextColor(getResources().getColor(R.color.blue_title_textview));
                SetVisibilityCancelDownload(false);
                if (packageId.equals("0")) {
                    deleteBtn.setEnabled(false);
                    deleteBtn.setTextColor(getResources().getColor(R.color.gray));
                }
            }

        }
    }

    private void registerReceiver() {
        // The filter matches the PROCESS_RESPONSE action with the DEFAULT category; the receiver
        // is kept in a field so onPause unregisters the same instance.
        IntentFilter mStatusIntentFilter = new IntentFilter(
                UIupdateReceiver.PROCESS_RESPONSE);
        mStatusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        receiver = new UIupdateReceiver();
        registerReceiver(receiver, mStatusIntentFilter);
    }

    @Override
    public void onDownloadAnyway() {
        enqueueDownloadWork();
    }

}

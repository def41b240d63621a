/*
 * Shows the user's packages in two sections, installed and available, and starts or cancels a bulk
 * download of purchased packages. On first inflation an API call runs through TaskRunner with
 * ApiCallAsyncTask, and its result comes back to OnApiResponseLoad, which writes the packages into
 * the local database through DAO_Factory. Both that callback and onResume rebuild the list from
 * the database with setPackagesData, so the screen always reflects stored data, not the raw
 * response. The adapter receives this fragment as its click listener and calls back into it.
 * Load-all checks the storage path, free space and network, then enqueues one unique WorkManager
 * job, with a preference flag recording whether it runs.
 */
package de.landano.dgs.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import de.landano.dgs.MainActivity;
import de.landano.dgs.R;
import de.landano.dgs.adapters.PackagesAdapter;
import de.landano.dgs.asynctask.ApiCallAsyncTask;
import de.landano.dgs.configuration.LocalPreferences;
import de.landano.dgs.database.DAO_Factory;
import de.landano.dgs.dto.HeaderModel;
import de.landano.dgs.dto.PackageDTO;
import de.landano.dgs.dto.PackagesResponseDTO;
import de.landano.dgs.interfaces.ApiResponseLoadedListener;
import de.landano.dgs.interfaces.ConfirmationListener;
import de.landano.dgs.interfaces.LocationNotAvailableInterface;
import de.landano.dgs.interfaces.OnDownloadAnywayListener;
import de.landano.dgs.interfaces.Section;
import de.landano.dgs.service.DownloadWorker;
import de.landano.dgs.service.TaskRunner;
import de.landano.dgs.utils.Constants;
import de.landano.dgs.utils.FileUtils;
import de.landano.dgs.utils.Utils;
import de.landano.dgs.views.CustomTextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Acts as the refresh listener, the API callback, the storage-alert and download-anyway listener,
 * and the adapter's click listener, so most control flow re-enters through these overrides.
 */
public class PackageFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, ApiResponseLoadedListener, LocationNotAvailableInterface, OnDownloadAnywayListener, PackagesAdapter.OnClickAdapterListener {

    /**
     * Cached across view recreation so the list, adapter and listeners survive without another API
     * call.
     */
    private View rootView;
    private LinearLayoutManager linearLayoutManager;

    private RecyclerView packageRecyclerView;
    private CustomTextView networkInfoTv;
    private PackagesAdapter packagesAdapter;
    /**
     * Created only on first inflation; onResume relies on it, which holds because onCreateView
     * always runs before onResume.
     */
    private DAO_Factory dao_factory;

    /**
     * Installed packages from the last rebuild; onClickLoadAllVideo scans this list for running
     * per-package workers.
     */
    private ArrayList<PackageDTO> installedList = new ArrayList<>();
    private ArrayList<PackageDTO> availableList = new ArrayList<>();
    /**
     * One instance for the fragment's lifetime, cleared and refilled on each rebuild and handed to
     * the adapter each time.
     */
    private ArrayList<Section> sectionArrayList = new ArrayList<>();

    /**
     * Blocks overlapping pull-to-refresh calls; it is reset either by the API callback or, without
     * network, in onRefresh itself.
     */
    private boolean isRefreshing = false;
    private SwipeRefreshLayout swipeRefreshLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout only once and reuse it afterwards
        if (rootView == null) {
            // The inflated view is kept and reused when the view is recreated. On later calls it
            // is first detached from its old parent, if it still has one, because a View can have
            // only one parent. The database handle, listeners and the first API fetch are set up
            // only on this first inflation.
            rootView = inflater.inflate(R.layout.fragment_package, container, false);
            dao_factory = new DAO_Factory(getActivity());
            initViews(rootView);
            setupListener();
            // A failure here is only printed, so the view is still returned and the list is filled
            // later by onResume from the database.
            try {
                getDataFromApi();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (rootView.getParent() != null) {
            ((ViewGroup) rootView.getParent()).removeView(rootView);
        }
        return rootView;


    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilds from the database on every resume, so database changes made while the fragment
        // was hidden appear without a network call.
        ArrayList<PackageDTO> mPackageList = dao_factory.getPackageList();
        setPackagesData(mPackageList);
    }

    private void initViews(View view) {
        // The layout must contain these ids with these view types, or the casts fail.
        packageRecyclerView = (RecyclerView) view.findViewById(R.id.recyclerViewPackages);
        networkInfoTv = (CustomTextView) view.findViewById(R.id.package_bottom_text);
        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);
    }

    private void setupListener() {
        swipeRefreshLayout.setOnRefreshListener(this);
        swipeRefreshLayout.setSoundEffectsEnabled(true);
        setSwipeRefreshLayoutColor();
        setLayoutManager();
    }

    /**
     * Without network no request is made; only the bottom text changes, and cached packages still
     * come from onResume.
     */
    private void getDataFromApi() throws Exception {
        if (Utils.isNetworkAvailable(getActivity())) {
            callApi(Utils.Actions.GET_ALL_PACKAGES.getValue());
        } else {
            networkInfoTv.setText(getActivity().getResources().getString(R.string.check_internet));
        }
    }

    @Override
    public void onRefresh() {
        if (!isRefreshing) {
            isRefreshing = true;

            if (Utils.isNetworkAvailable(getActivity())) {
                networkInfoTv.setText(getActivity().getResources().getString(R.string.package_screen_text));
                try {
                    callApi(Utils.Actions.GET_ALL_PACKAGES.getValue());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // The flag and spinner are reset here because no API response will arrive to reset
                // them.
                isRefreshing = false;
                swipeRefreshLayout.setRefreshing(false);
                networkInfoTv.setText(getActivity().getResources().getString(R.string.check_internet));
            }
        }
    }

    protected void setSwipeRefreshLayoutColor() {
        // All four spinner colours are the same red.
        swipeRefreshLayout.setColorScheme(R.color.red, R.color.red, R.color.red, R.color.red);
    }

    private void callApi(String action) throws Exception {
        Utils.showLog(getActivity(), "action passed to service: " + action);
        TaskRunner mTaskRunner = new TaskRunner();
        // The result arrives asynchronously in OnApiResponseLoad because this fragment is passed
        // as the listener.
        mTaskRunner.executeAsync(new ApiCallAsyncTask(getActivity(), this, action, ""));
    }


    private void startAllPackageDownload() {
        // The selected storage folder must exist before any size check; otherwise a location alert
        // is shown, and its yes answer in onClickYes only stores the default path, so load-all has
        // to be pressed again.
        String selectedPath = FileUtils.getSelectedPath();
        File selectedPathFile = new File(selectedPath);
        if (selectedPathFile.exists()) {
            startDownload();
        } else {
            Utils.showLocationAlert(getActivity(), this.getResources().getString(R.string.sd_card_not_avaliable_title), this);
        }
    }

    private void startDownload() {
        // Only purchased packages still pending are summed, so finished packages do not count
        // against free space.
        ArrayList<PackageDTO> tempList = dao_factory.getPurchasedPendingPackages();

        long totalPackageSizeAsByte = 0;
        long totalPackageSizeAsMb = 0;
        for (Iterator<PackageDTO> packageDTOIterator = tempList.iterator(); packageDTOIterator.hasNext(); ) {
            PackageDTO packageDTO = packageDTOIterator.next();
            // Sizes are converted per package before adding, so the byte total is the sum of each
            // package's converted size.
            totalPackageSizeAsByte = totalPackageSizeAsByte + FileUtils.convertMegaByteToByte(packageDTO.package_size);
            totalPackageSizeAsMb = (long) (totalPackageSizeAsMb + packageDTO.package_size);
        }

        // Free space is measured at the same selected path the download will use.
        long availableMemorySizeInBytes = FileUtils.getAvailableMemorySize(FileUtils.getSelectedPath());
        if (Utils.isNetworkAvailable(getActivity())) {
            // If the total exceeds the free space at the selected path, the user may still choose
            // to download. onDownloadAnyway then calls enqueueDownloadWork without repeating the checks.
            if (totalPackageSizeAsByte > availableMemorySizeInBytes) {
                // The alert text shows the raw byte counts for the total and for free space, not
                // megabytes.
                Utils.showalertForDownloadAnyway(getActivity(), this.getResources().getString(R.string.memory_not_1) + " " + totalPackageSizeAsByte +
                        this.getResources().getString(R.string.memory_not_2) + " " + availableMemorySizeInBytes + this.getResources().getString(R.string.memory_not_3), this);
            } else {
                enqueueDownloadWork();
            }
        } else {
            Utils.showAlertNoInternetVideoDownload(getActivity(), this.getResources().getString(R.string.internet_not_avaliable_to_download_packages));
        }
    }

    private void cancelAllPackageDownload() {
        // Database states are set to canceled before the work is cancelled; cancelling by this
        // unique name stops only the bulk job, not per-package workers.
        dao_factory.updatePackageDownloadState(null, Utils.DownloadState.CANCELED.getValue());
        WorkManager
                .getInstance(getActivity())
                .cancelUniqueWork(Constants.DOWNLOAD_ALL_PACKAGE);
    }

    /**
     * Builds a one-time request for DownloadWorker, tagged and uniquely named with the
     * bulk-download constant and carrying that name and the all-packages download type as input.
     */
    private void enqueueDownloadWork() {
        // Constraints
        final Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();
        // Request
        final OneTimeWorkRequest myRequest = new OneTimeWorkRequest.Builder(DownloadWorker.class)
                .setConstraints(constraints)
                .setInputData(Utils.createInputData(Constants.DOWNLOAD_ALL_PACKAGE, Constants.DOWNLOAD_TYPE_ALL_PACKAGES))
                .addTag(Constants.DOWNLOAD_ALL_PACKAGE)
                .build();
        // Enqueue
        WorkManager
                .getInstance(getActivity())
                .enqueueUniqueWork(Constants.DOWNLOAD_ALL_PACKAGE, ExistingWorkPolicy.REPLACE, myRequest);
        // The flag is set as soon as the work is enqueued, not when the worker actually starts.
        updateUiAndSetFlag(true);
    }

    /**
     * Requires the adapter to exist, which holds once setPackagesData has run from onResume or an
     * API response.
     */
    private void updateUiAndSetFlag(boolean shouldStartAllVideoDownloading) {
        LocalPreferences.setIsAllVideoRunning(shouldStartAllVideoDownloading);
        packageRecyclerView.requestLayout();
        packagesAdapter.notifyDataSetChanged();
    }

    @Override
    public void onDownloadAnyway() {
        enqueueDownloadWork();
    }

    @Override
    public void OnApiResponseLoad(Object responseObj) {
        // A pull-to-refresh ends with any response. Responses that arrive while the fragment is
        // not visible are otherwise ignored. A null response shows a timeout alert, but the list is
        // still rebuilt from the local database so cached packages stay on screen.
        if (isRefreshing) {
            isRefreshing = false;
            swipeRefreshLayout.setRefreshing(false);
        }
        if (isVisible()) {
            Utils.showLog(getActivity(), "OnApiResponseLoad: " + responseObj);
            if (responseObj != null) {
                PackagesResponseDTO packagesResponseDTO = ((PackagesResponseDTO) responseObj);
                // The fetched packages are stored first and then read back below, so the screen
                // shows the database view merged with the response.
                dao_factory.updatePackageList(packagesResponseDTO.result.packages);
            } else {
                Utils.showalert(getActivity(), getString(R.string.connection_time_out));
            }
            ArrayList<PackageDTO> mPackageList = dao_factory.getPackageList();
            setPackagesData(mPackageList);
        }
    }

    /**
     * Builds a flat list: installed header (type 0), installed rows (type 0), available header
     * (type 1), available rows (type 1), keeping database order within each section. For packages
     * A with purchaseState 1, B titled "kostenlos" and C matching neither, the result is installed
     * header, A, B, available header, C. An empty database list still yields both headers.
     */
    private void setPackagesData(ArrayList<PackageDTO> mPackageList) {
        installedList.clear();
        availableList.clear();
        sectionArrayList.clear();

        ArrayList<Section> i_list = new ArrayList<Section>();
        ArrayList<Section> a_list = new ArrayList<Section>();
        HeaderModel i_header = new HeaderModel(0, true);

        i_header.setName(getString(R.string.installed));

        sectionArrayList.add(i_header);

        for (int i = 0; i < mPackageList.size(); i++) {
            PackageDTO packageDetails = mPackageList.get(i);
            // A package also counts as installed when its store id is a key in the
            // purchased-packages preference, even if the database state says otherwise.
            boolean isInSharedPref = LocalPreferences.getPurchasedPackages().containsKey(packageDetails.package_store_id);
            if (packageDetails.purchaseState == 1 || packageDetails.title.equalsIgnoreCase("Kostenlos") || isInSharedPref) {
                installedList.add(packageDetails);
                HeaderModel headerModel = new HeaderModel(0, false);
                headerModel.setPackageDTO(packageDetails);
                i_list.add(headerModel);
            } else {
                availableList.add(packageDetails);
                HeaderModel headerModel = new HeaderModel(1, false);
                headerModel.setPackageDTO(packageDetails);
                a_list.add(headerModel);
            }
        }
        sectionArrayList.addAll(i_list);

        HeaderModel a_header = new HeaderModel(1, true);
        a_header.setName(getString(R.string.available));
        sectionArrayList.add(a_header);


        sectionArrayList.addAll(a_list);
        setRecyclerViewAdapter();
        // The adapter is told all downloads are done exactly when no purchased package is still
        // pending.
        packagesAdapter.setIsAllVideoDownloaded(dao_factory.getPurchasedPendingPackages().isEmpty());
        packagesAdapter.notifyDataSetChanged();
    }

    private void setLayoutManager() {
        linearLayoutManager = new LinearLayoutManager(getActivity());
        packageRecyclerView.setLayoutManager(linearLayoutManager);
    }


    /**
     * The first call binds the adapter to sectionArrayList; later calls pass the refilled list
     * through updateList instead of creating a new adapter.
     */
    private void setRecyclerViewAdapter() {
        if (packagesAdapter == null) {
            packagesAdapter = new PackagesAdapter(getActivity(), sectionArrayList, this);
            packageRecyclerView.setAdapter(packagesAdapter);
        } else {
            packagesAdapter.updateList(sectionArrayList);
            packagesAdapter.notifyDataSetChanged();
            packageRecyclerView.invalidate();
        }
    }


    @Override
    public void onClickYes(boolean isClicked) {
        // Answers the location alert by switching the storage path back to the default and marking
        // that choice as made.
        LocalPreferences.setPath(FileUtils.getDefaultPath());
        LocalPreferences.setDefaultPathChecked(true);
    }

    @Override
    public void onClickLoadAllVideo() {
        if (Utils.isNetworkAvailable(getActivity())) {
            final List<String> packageIdList = new ArrayList<>();
            for (PackageDTO packageDTO : installedList) {
                if (Utils.isDownloadWorkerRunning(getActivity(), packageDTO.package_id))
                    packageIdList.add(packageDTO.package_id);
            }
            if (!packageIdList.isEmpty()) {
                Utils.showConfirmationAlert(getActivity(), getString(R.string.start_all_package_download_alert), new ConfirmationListener() {
                    @Override
                    public void onClickYes() {
                        // Cancel the running per-package workers on a background thread
                        HandlerThread handlerThread = new HandlerThread("MyHandlerThread");
                        // Each confirmation starts its own HandlerThread so the database write and
                        // work cancellation stay off the main thread.
                        handlerThread.start();
                        Looper looper = handlerThread.getLooper();
                        Handler handler = new Handler(looper);
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                dao_factory.updatePackageDownloadState(null, Utils.DownloadState.CANCELED.getValue());
                                for (String packageId : packageIdList) {
                                    WorkManager
                                            .getInstance(getActivity())
                                            .cancelUniqueWork(packageId);
                                }
                                // quitSafely lets this runnable finish, after which the thread
                                // ends; the next step is posted back to the main thread because
                                // startAllPackageDownload shows dialogs and touches views.
                                looper.quitSafely();
                                // started once the states are written, so none overwrites the new run
                                new Handler(Looper.getMainLooper()).post(() -> startAllPackageDownload());
                            }
                        });
                    }

                    @Override
                    public void onClickNo() {

                    }
                });
            } else {
                // No per-package worker is running, so the storage and space checks start
                // directly.
                startAllPackageDownload();
            }
        } else {
            // Without network nothing is cancelled or enqueued; only the bottom text changes.
            networkInfoTv.setText(getActivity().getResources().getString(R.string.check_internet));
        }
    }

    @Override
    public void onClickCancelAllVideo() {
        // Cancels the bulk job, then clears the running flag and redraws the list.
        cancelAllPackageDownload();
        updateUiAndSetFlag(false);
    }

    /**
     * Opens the buy screen for the tapped package, then records its id and store id on the
     * activity; the host must be MainActivity or the casts throw.
     */
    @Override
    public void onItemClick(PackageDTO packageDTO) {
        ((MainActivity) getActivity()).launchBuyPackageFragment(packageDTO);
        ((MainActivity) getActivity()).currentlySelectedPackageId = packageDTO.package_id;
        ((MainActivity) getActivity()).currentlySelectedPackageStoreId = packageDTO.package_store_id;
    }

}

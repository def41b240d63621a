/*
 * Shows the sign-word list of the stored packages, with a history row as list header, a package
 * filter spinner and a search action in the toolbar; a tap plays a word's video, downloading it
 * first when it is missing, and a long tap hands the word to the learning list screen. On each
 * resume the spinner is refilled and the words are loaded: with no packages in the database the
 * package list comes from the API first, then words are read from the database and sorted without
 * regard to accents or case. If that read is empty, the words of every purchased package are
 * fetched, followed by a device mapping call and a sync started through MainActivity. API results
 * return through OnApiResponseLoad and are told apart by currentAction. currentlySelectedVideo and
 * navigateFrom are shared by the click handlers, the download callback and the video screen
 * launch.
 */
package de.landano.dgs.fragments;

import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.SQLException;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;

import de.landano.dgs.MainActivity;
import de.landano.dgs.R;
import de.landano.dgs.activities.HistoryActivity;
import de.landano.dgs.activities.LearningListActivity;
import de.landano.dgs.activities.VideoScreenActivity;
import de.landano.dgs.adapters.WordListAdapter;
import de.landano.dgs.asynctask.ApiCallAsyncTask;
import de.landano.dgs.asynctask.DownloadSingleFile_Task;
import de.landano.dgs.configuration.LocalPreferences;
import de.landano.dgs.database.DAO_Factory;
import de.landano.dgs.dto.PackageDTO;
import de.landano.dgs.dto.PackagesResponseDTO;
import de.landano.dgs.dto.WordsDTO;
import de.landano.dgs.dto.WordsResponseDTO;
import de.landano.dgs.interfaces.ApiResponseLoadedListener;
import de.landano.dgs.interfaces.DownloadDialogInterface;
import de.landano.dgs.interfaces.DownloadListener;
import de.landano.dgs.interfaces.LocationNotAvailableInterface;
import de.landano.dgs.interfaces.OnPurchaseFinishedListner;
import de.landano.dgs.service.BaseTask;
import de.landano.dgs.service.DGSClient;
import de.landano.dgs.service.TaskRunner;
import de.landano.dgs.utils.FileUtils;
import de.landano.dgs.utils.Utils;

import java.io.File;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Pattern;

public class ListFragment_New extends Fragment implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener,
		ApiResponseLoadedListener, DownloadDialogInterface, LocationNotAvailableInterface, DownloadListener, OnPurchaseFinishedListner{

	private ListView mListView;
	/**
	 * Shared word list for the main list; the database task replaces it with a new list object and
	 * sorts it in place, and a main-list row at position p shows entry p - 1 because of the header
	 * row.
	 */
	public static ArrayList<WordsDTO> wordsListStatic = new ArrayList<>();
	private View viewVerlauf;
	private MenuItem searchItem,beginnigWithItem;
	/**
	 * Results of the last search; search rows have no header, so a search row position indexes
	 * this list directly.
	 */
	public static ArrayList<WordsDTO> searchWordList = new ArrayList<WordsDTO>();
	private ArrayList<PackageDTO> packagesList = new ArrayList<PackageDTO>();
	private ArrayList<String> searchWordNameList = new ArrayList<String>();
	private ListView listViewSearch;
	private SearchView search_menu;
	private MenuItem add_menu;
	boolean isSearch = false;
	public boolean isHistoryHeading = false;
	public static boolean isOpened = false;
	/**
	 * Static, so the search mode chosen with action_start is kept across fragment instances.
	 */
	public static boolean isBeginnig = false;
	private DAO_Factory dao_factory;
	ProgressDialog mProgressDialog;
	boolean isClicked = true;
	private String currentAction = "";
	/**
	 * Index of the tapped word, into searchWordList when navigateFrom is "Gebarden_search" and
	 * into wordsListStatic otherwise.
	 */
	private int currentlySelectedVideo = 0;
	TextView searchText;
	View rootView;
	/**
	 * Package id of the package being fetched; the id "0" is left out of the device mapping list.
	 */
	private String CurrentlySyncingPackageId = "";
	private ArrayAdapter<PackageDTO> mPackageAdapter;
	private Spinner mSpinner;
	/**
	 * Spinner choice; the inserted default entry, recognised by its title, means all packages.
	 */
	PackageDTO selectedPackageDTO;
	/**
	 * Set by onSwitchBaseUrl and cleared by the database task once it has started a new fetch.
	 */
	private boolean isBaseUrlChanged;
	private boolean isWordsFetched;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The view is inflated and wired only once and then reused; when reused it is first taken
		// out of its old parent, since a view with a parent cannot be added to another container.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.fragment_list_new, container, false);
			initViews(rootView);
			mProgressDialog = Utils.getProgressDialog(getActivity(), getActivity().getResources().getString(R.string.loading));
			dao_factory = new DAO_Factory(getActivity());
			setHasOptionsMenu(true);
			// Added once with the cached view, so main-list positions stay shifted by exactly one.
			mListView.addHeaderView(viewVerlauf);
			
			Utils.showLog(getActivity(), "Saved Instance State: " + savedInstanceState);
			mListView.setOnItemClickListener(this);
			mListView.setOnItemLongClickListener(this);
			((MainActivity) getActivity()).setOnPurchaseFinishListener(this);
		} else if (rootView.getParent() != null) {
			((ViewGroup) rootView.getParent()).removeView(rootView);
		}
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		// The spinner is filled first, so selectedPackageDTO is set before the word load reads it.
		initPackageSelection();
		setWordListData();
	}
	
	/**
	 * Called when the base url changes
	 */
	public void onSwitchBaseUrl(){
		// Dropping the adapter sends setWordListData down the load path, and the flag makes the
		// database task fetch words from the API even when the database has some.
		isBaseUrlChanged = true;
		wordListAdapter =  null;
		wordsListStatic.clear();
		setWordListData();
	}

	private void setWordListData() {
			if (wordListAdapter == null) {
				try {
					// An empty package table means nothing was synced yet, so packages are fetched
					// online; the words follow from OnApiResponseLoad.
					if (dao_factory.getPackageDao().queryForAll().isEmpty()) {
						if (Utils.isNetworkAvailable(getActivity())) {
							if (mProgressDialog != null) {
								mProgressDialog.show();
							}
							callApi(Utils.Actions.GET_ALL_PACKAGES.getValue(), "");
						} else {
							Utils.showNetworkErrorDialog(getActivity());
						}
					} else {
						getWordsFromDBAsync();
					}
				} catch (SQLException e) {
					e.printStackTrace();
				} catch (Resources.NotFoundException e) {
					e.printStackTrace();
				} catch (java.sql.SQLException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				// An adapter already exists, so the current list is bound again without reading
				// the database.
				setListAdaptor();
			}
	}
	
	private void initPackageSelection() {
		final List<PackageDTO> packageDTOList = dao_factory.getPurchasedPackageList();
				// A default entry is put at index 0, so spinner position 0 loads the words of all
				// packages.
				PackageDTO item = new PackageDTO();
				item.title = getString(R.string.default_selection);
				// Each call resets the filter to the default entry, so a resume shows all packages
				// again.
				selectedPackageDTO = item;
				packageDTOList.add(0, item);
				if(mPackageAdapter == null) {
					mPackageAdapter = new ArrayAdapter<PackageDTO>(getActivity(), android.R.layout.simple_list_item_1, packageDTOList);
					mPackageAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					mSpinner.setAdapter(mPackageAdapter);
					// Passing false selects without animation.
					mSpinner.setSelection(0, false);
					mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
						@Override
						public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long id) {
							// The adapter keeps the first list it was given as its backing store.
							// The clear/addAll below rewrite that same list, so this listener
							// always indexes the current entries.
							Toast.makeText(getContext(), packageDTOList.get(position).title, Toast.LENGTH_SHORT).show();
							selectedPackageDTO = packageDTOList.get(position);
							getWordsFromDBAsync();
						}

						@Override
						public void onNothingSelected(AdapterView<?> arg0) {
							
						}
						});	
				} else {
					// Later calls refill the existing adapter instead of creating a new spinner
					// adapter.
					mPackageAdapter.clear();
					mPackageAdapter.addAll(packageDTOList);
					mPackageAdapter.notifyDataSetChanged();
				}
	}

	private void initViews(final View rootView) {
		viewVerlauf = getActivity().getLayoutInflater().inflate(R.layout.verlauf_view, null);
		mListView = (ListView) rootView.findViewById(R.id.list_view);
		listViewSearch = (ListView) rootView.findViewById(R.id.list_view_search);
		mSpinner = (Spinner) rootView.findViewById(R.id.spinner_package_selection);
	}

	/**
	 * Collects the store ids of the loaded packages.
	 * */
	private ArrayList<String> getPackageStoreIdList(ArrayList<PackageDTO> packages) {
		ArrayList<String> packageStoreIdList = new ArrayList<String>();
		for (int i = 0; i < packagesList.size(); i++) {
			packageStoreIdList.add(packagesList.get(i).package_store_id);
		}
		return packageStoreIdList;
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// isOpened is static and set elsewhere; while it is true the search item is hidden and the
		// keyboard closed.
		if (isOpened) {
			searchItem.setVisible(false);
			hideKeyboard();
		} else {
			searchItem.setVisible(true);
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		getActivity().getMenuInflater().inflate(R.menu.main, menu);
		add_menu = menu.findItem(R.id.action_add);
		// The add item is never shown here, and the "beginning with" item only appears while a
		// search query is active.
		add_menu.setVisible(false);
		searchItem = menu.findItem(R.id.action_search);
		beginnigWithItem = menu.findItem(R.id.action_start);
		beginnigWithItem.setVisible(false);
		SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);

		// hideKeyboard later uses this view's window token, so it relies on this menu having been
		// created.
		search_menu = (SearchView) MenuItemCompat.getActionView(searchItem);
		search_menu.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
		search_menu.setQueryHint(getString(R.string.search));
		searchText = (TextView) search_menu.findViewById(R.id.search_src_text);

		// Changing the color of search box
		searchText.setHintTextColor(getResources().getColor(R.color.white));
		searchText.setTextColor(getResources().getColor(R.color.white));

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {

		case R.id.action_search:
			// The expand and collapse listeners are attached when the search item is first
			// selected; collapsing restores the main list, the spinner and the drawer.
			MenuItemCompat.setOnActionExpandListener(searchItem, new MenuItemCompat.OnActionExpandListener() {
				@Override
				public boolean onMenuItemActionExpand(MenuItem arg0) {
					((MainActivity) getActivity()).disableDrawer();
					beginnigWithItem.setVisible(false);
					mSpinner.setVisibility(View.GONE);
					return true;
				}

				@Override
				public boolean onMenuItemActionCollapse(MenuItem arg0) {
					((MainActivity) getActivity()).enableDrawer();
					beginnigWithItem.setVisible(false);
					isSearch = false;
					mListView.setVisibility(View.VISIBLE);
					listViewSearch.setVisibility(View.GONE);
					mSpinner.setVisibility(View.VISIBLE);
					getActivity().invalidateOptionsMenu();
					return true;
				}
			});

			search_menu.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
				@Override
				public boolean onQueryTextSubmit(String search) {

					Utils.showLog(getActivity(), "In Search Submit");
					// matches() needs the whole query to fit, so only a single non-letter,
					// non-digit character counts; "ab" or "a-" start a search, while "" or "-"
					// alone show the main list again.
					Pattern p = Pattern.compile("[^A-Za-z0-9]");
					if (!search.equals("") && !p.matcher(search).matches()) {

						isSearch = true;
						mListView.setVisibility(View.GONE);
						listViewSearch.setVisibility(View.VISIBLE);
						beginnigWithItem.setVisible(true);
						searchWordList.clear();
						searchWordNameList.clear();
						search(search);
					} else {

						isSearch = false;
						beginnigWithItem.setVisible(false);
						mListView.setVisibility(View.VISIBLE);
						listViewSearch.setVisibility(View.GONE);
					}
					hideKeyboard();
					return true;
				}

				@Override
				public boolean onQueryTextChange(String search) {
					Utils.showLog(getActivity(), "In Search Text");
					Pattern p = Pattern.compile("[^A-Za-z0-9]");
					if (!search.equals("") && !p.matcher(search).matches()) {
						isSearch = true;
						mListView.setVisibility(View.GONE);
						listViewSearch.setVisibility(View.VISIBLE);
						beginnigWithItem.setVisible(true);
						searchWordList.clear();
						searchWordNameList.clear();
						search(search);

					} else {
						isSearch = false;
						beginnigWithItem.setVisible(false);
						mListView.setVisibility(View.VISIBLE);
						listViewSearch.setVisibility(View.GONE);
					}
					return true;
				}
			});
			break;

		case R.id.action_start:
			// Flips the search mode and sets the title to the other mode, then runs the current
			// query again after clearing both result lists.
			if (isBeginnig) {
				item.setTitle(R.string.beginningWith);
				isBeginnig = false;
			} else {
				item.setTitle(R.string.within);
				isBeginnig = true;
			}
			searchWordList.clear();
			searchWordNameList.clear();
			search(searchText.getText().toString());
			break;

		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	public void search(String search) {
		// One fixed query opens the base URL switch in MainActivity and closes the search instead
		// of listing words.
		if(search.equals("20121958")&&getActivity()!=null&&getActivity() instanceof MainActivity){
			((MainActivity) getActivity()).launchSwitchUrl(); 
			searchItem.collapseActionView();
		}else{
		// Results are limited to the package chosen in the spinner; callers clear the name list
		// first, since the loop below only appends.
		searchWordList = dao_factory.getSearchListBypurchasedPackage(search ,selectedPackageDTO.package_id);

		for (int i = 0; i < searchWordList.size(); i++) {
			searchWordNameList.add(searchWordList.get(i).word);
		}
		
		// A new adapter is built from the display names for each query.
		ArrayAdapter arrayAdapter = new ArrayAdapter(getActivity(), R.layout.row_view_search, searchWordNameList);
		
		listViewSearch.setAdapter(arrayAdapter);

		listViewSearch.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View v, int pos, long arg3) {
				hideKeyboard();
				if (isPathExist()) {
					Utils.showLog(getActivity(), "Search Pos: " + pos);
					Utils.showLog(getActivity(), "Search Position: " + pos);
					Utils.showLog(getActivity(), "Search Actual String: " + searchWordNameList.get(pos));
					// The video check runs in a task; the tapped row index is stored in
					// currentlySelectedVideo by the task's constructor.
					new TaskRunner().executeAsync(new SearchListAsync(pos));
				}
			}
		});
		listViewSearch.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View v, int pos, long arg3) {
				Utils.showLog(getActivity(), "Word clicked");
				Intent intent = new Intent(getActivity(), LearningListActivity.class);
				intent.putExtra("action", "Add");
				intent.putExtra("word_dto", searchWordList.get(pos));
				startActivity(intent);
				getActivity().overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
				return true;
			}
		});
		}
	}

	private class SearchListAsync extends BaseTask {

		public SearchListAsync(int position) {
			// Writes the outer field, so the result handler and goToVideoScreen see the same
			// index.
			currentlySelectedVideo = position;
		}

		@Override
		public Object call() throws Exception {
			// Reads the clip of searchWordList at the stored index; the string "fail" marks a clip
			// that is not on the device.
			return FileUtils.getVideoPath_IsDownloaded(getActivity(), searchWordList.get(currentlySelectedVideo).package_id, searchWordList.get(currentlySelectedVideo).clip_id);
		}

		@Override
		public void onPreExecute() {
			mProgressDialog.show();
		}

		@Override
		public void onPostExecute(Object result) throws Exception {
			mProgressDialog.dismiss();
			navigateFrom = "Gebarden_search";
			// A missing clip is downloaded and the video screen opens from onStartDownload;
			// otherwise the screen opens at once.
			if (result.equals("fail")) {
				showAlerttoDownload("Gebarden_search", currentlySelectedVideo);
			} else {
				goToVideoScreen();
			}

		}

	}

	private void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		// Uses the search view's window token, so the keyboard opened for the search field is the
		// one closed.
		imm.hideSoftInputFromWindow(search_menu.getWindowToken(), 0);
	}

	WordListAdapter wordListAdapter = null;
	WordsDTO selectedWord = null;

	private void setListAdaptor() {
			// The adapter is created and bound once; later calls only hand it the current list,
			// which wordsListStatic may by now point to as a new object.
			if (wordListAdapter == null) {
				wordListAdapter = new WordListAdapter(getActivity(), wordsListStatic);
				mListView.setAdapter(wordListAdapter);
			}
			wordListAdapter.updateData(wordsListStatic);
			wordListAdapter.notifyDataSetChanged();
	}

	private boolean isPathExist() {
		// Clicks on words do nothing when the selected storage folder is missing.
		File file = new File(FileUtils.getSelectedPath());
		if (file.exists()) {
			return true;
		}
		return false;
	}

	public void sort() {
		if(!wordsListStatic.isEmpty()){
			// Sorts the shared list in place with SortIgnoreCase; an empty list is left as is.
			Collections.sort(wordsListStatic, new SortIgnoreCase());
			Utils.showLog(getActivity(), "Size of WordList: " + wordsListStatic.size());
		}
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View v, int pos, long arg3) {
			// Position 0 is the history header row, and -1 is handled the same way.
			if (pos == -1 || pos == 0) {
				// The header row opens the history
				Intent intent = new Intent(getActivity(),HistoryActivity.class);
				intent.putExtra("JumpKey","MainList");
				getActivity().startActivity(intent);
				getActivity().overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);

			} else { 
			if (isPathExist()) {
				// Removes the header offset; a tap on position 3 plays entry 2 of wordsListStatic.
				currentlySelectedVideo = pos - 1;
				// Unlike the search path this check runs directly in the click handler, not in a
				// task.
				String videoPath_IsDownloaded = FileUtils.getVideoPath_IsDownloaded(getActivity(), wordsListStatic.get(currentlySelectedVideo).package_id, wordsListStatic.get(currentlySelectedVideo).clip_id);
				navigateFrom = "Gebarden_main";
				if (videoPath_IsDownloaded.equals("fail")) {
					mProgressDialog.dismiss();
					showAlerttoDownload("Gebarden_main", currentlySelectedVideo);
				} else {
					goToVideoScreen();
				}
			} 
		} 
	} 

	@Override
	public boolean onItemLongClick(AdapterView<?> arg0, View v, int pos, long arg3) {
			if (pos == -1 || pos == 0) {
				Utils.showLog(getActivity(), "History clicked");
			} else {
				Utils.showLog(getActivity(), "Word clicked");
				Intent intent = new Intent(getActivity(), LearningListActivity.class);
				intent.putExtra("action", "Add");
				// Long press on a word opens the learning list screen with action "Add"; the
				// header only logs.
				intent.putExtra("word_dto", wordsListStatic.get(pos - 1));
				startActivity(intent);
				getActivity().overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);

			}
		return true;
	}

	@Override
	public void OnApiResponseLoad(Object responseObj) throws Exception {
		// The dialog is closed before the visibility check, and a response that arrives while the
		// fragment is not visible is dropped.
		mProgressDialog.dismiss();
		if (isVisible()) {
			if (responseObj != null) {
				// currentAction was set by callApi, so it names the request this response answers;
				// a newer callApi overwrites it.
				if (currentAction.equals(Utils.Actions.GET_ALL_PACKAGES.getValue())) {
					packagesList = ((PackagesResponseDTO) responseObj).result.packages;
					dao_factory.insertPackageList(packagesList);
					getWordsFromDBAsync();
					((MainActivity) getActivity()).setOnPurchaseFinishListener(this);
					((MainActivity) getActivity()).initInappPurchaseHelper();
				} else if (currentAction.equals(Utils.Actions.DEVICE_MAP.getValue())) {
					// After device mapping, the words are reloaded and MainActivity starts the
					// package sync with the main list as origin.
					Utils.showLog("Device Mapped");
					getWordsFromDBAsync();
					MainActivity.activity.callApi(Utils.Actions.SYNC_PACKAGE.getValue(), "Gebarden_main");
				}
				// After any non-null response the spinner is refilled, as the purchased package
				// list may have changed.
				initPackageSelection();
			} else {
				// A failed device mapping still reloads and syncs; any other failed request shows
				// the timeout alert.
				if (currentAction.equals(Utils.Actions.DEVICE_MAP.getValue())) {
					getWordsFromDBAsync();
					MainActivity.activity.callApi(Utils.Actions.SYNC_PACKAGE.getValue(), "Gebarden_main");
				} else {
					Utils.showalert_yes_no(getActivity(), getString(R.string.connection_time_out), getString(R.string.ok), getString(R.string.cancel));
				}
			}

		}

	}

	private void callPackageWiseWord() {
		new TaskRunner().executeAsync(new GetPurchasedPackageWords_Async());
	}

	private void getWordsFromDBAsync() {
		new TaskRunner().executeAsync(new GetWordsFromDB_AsyncTask());
	}

	public class SortIgnoreCase implements Comparator<WordsDTO> {

		@Override
		public int compare(final WordsDTO s1, final WordsDTO s2) {
			// Example: "Öl" and "oben" become "Ol" and "oben"; the first differing letters are 'l'
			// and 'b', so "oben" sorts first.
			return deAccent(s1.word).compareToIgnoreCase(deAccent(s2.word));
		}
	}

	private class GetWordsFromDB_AsyncTask extends BaseTask {

		@Override
		public void onPreExecute() {
			// The dialog is shown only while visible, so a load started in the background puts
			// nothing on screen.
			if (isVisible()) {
				mProgressDialog.show();
			}
		}

		@Override
		public Object call() throws Exception {
			// The DAO calls below assign new list objects; the adapter keeps the old one until
			// onPostExecute hands it the new one.
				// load the words of all packages or of the selected package from DB
				if (selectedPackageDTO.title.equals(getString(R.string.default_selection))) {
					wordsListStatic = dao_factory.getWordList();
				} else {
					wordsListStatic = dao_factory.getWordsByPackage(selectedPackageDTO.package_id, false);
				}
			// Sorting here keeps both the adapter and the video index order the same as the
			// displayed order.
			sort();
			// nothing stored yet or base url switched: fetch the words of the purchased packages.
			// The fetch loads the words again, so an empty result does not fetch a second time.
			if((wordsListStatic.isEmpty() && !isWordsFetched)||isBaseUrlChanged) {
				// The dialog is closed before the fetch; the flags are changed before it starts,
				// so the fetch's own reload does not start another fetch.
				mProgressDialog.dismiss();
				isBaseUrlChanged = false;
				isWordsFetched = true;
				callPackageWiseWord();
			}
			return null;
		}

		@Override
		public void onPostExecute(Object result) throws Exception {
			// Binds the list loaded in call(); the value passed in is not used.
			setListAdaptor();
			if (isVisible())
				mProgressDialog.dismiss();
		}
	}

	private class GetPurchasedPackageWords_Async extends BaseTask {
		String packageIdForDeviceMapping;

		@Override
		public Object call() throws Exception {
			// Falls back to the stored packages when no API package list was loaded in this
			// fragment.
			if (packagesList.isEmpty()) {
				packagesList = dao_factory.getPackageList();
			}
			for (PackageDTO packageDTO : packagesList) {
				// Only packages whose stored purchase state is 1 are fetched; a null response
				// skips the insert, but the package still joins the mapping list.
				if (dao_factory.getPurchaseState(packageDTO.package_store_id) == 1) {
					CurrentlySyncingPackageId = packageDTO.package_id;
					Object resposne = DGSClient.getApiResponse(Utils.Actions.GET_ALL_WORDS_VIDEOS.getValue(), packageDTO.package_id, getActivity());
					if (resposne != null) {
						ArrayList<WordsDTO> result = ((WordsResponseDTO) resposne).result.word_n_video;
						dao_factory.insertWordList(result);
					}
					if (!CurrentlySyncingPackageId.equals("0")) {
						// comma separated list of package ids, trailing comma is removed later
						packageIdForDeviceMapping = (packageIdForDeviceMapping == null ? "" : packageIdForDeviceMapping)
								+ CurrentlySyncingPackageId + ",";
					}
				}
			}
			return null;
		}

		@Override
		public void onPreExecute() {
			// The dialog is shown only when visible and not already showing, since this task may
			// follow another that uses the same dialog.
			if (isVisible() && mProgressDialog != null) {
				if (!mProgressDialog.isShowing())
					mProgressDialog.show();
			}
		}

		@Override
		public void onPostExecute(Object result) throws Exception {
			Utils.showLog("Device Mapping Package Id before substring: " + packageIdForDeviceMapping);
			if (packageIdForDeviceMapping != null) {
				// Drops the trailing comma added in call(): "12,15," becomes "12,15" before the
				// device mapping request.
				packageIdForDeviceMapping = packageIdForDeviceMapping.substring(0, packageIdForDeviceMapping.length() - 1);
				try {
					callApi(Utils.Actions.DEVICE_MAP.getValue(), packageIdForDeviceMapping);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				// With no package to map, the database is read again and MainActivity starts the
				// package sync directly.
				getWordsFromDBAsync();
				try {
					MainActivity.activity.callApi(Utils.Actions.SYNC_PACKAGE.getValue(), "Gebarden_main");
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
			Utils.showLog("Device Mapping Package Id after substring: " + packageIdForDeviceMapping);
		}
	}

	private void callApi(String action, String package_id) throws Exception {
		Utils.showLog(getActivity(), "action passed to service: " + action);
		// Stored before the request starts, so OnApiResponseLoad can tell which request the
		// response belongs to.
		currentAction = action;
		new TaskRunner().executeAsync(new ApiCallAsyncTask(getActivity(), this, action, package_id));
	}

	@Override
	public void downloadYes(int btn_id, String video_path, String id, String word, String package_id, String action) {
	}

	@Override
	public void downloadNo(int btn_id, String action) {
		// A declined download sets isClicked back to true.
		isClicked = true;
	}

	public String deAccent(String str) {
		// NFD splits accented letters into a base letter and combining marks, and the pattern
		// removes those marks; "Ärger" becomes "Arger".
		String nfdNormalizedString = Normalizer.normalize(str, Normalizer.Form.NFD);
		Pattern pattern = Pattern.compile("\\p{InCombiningDiacriticalMarks}+");
		return pattern.matcher(nfdNormalizedString).replaceAll("");
	}

	@Override
	public void onStartDownload(boolean isStarted) {
		// Called by the download task; a started download opens the video screen, a failed start
		// shows the network dialog.
		if (isStarted)
			goToVideoScreen();
		else
			Utils.showNetworkErrorDialog(getActivity());
	}

	private void showAlerttoDownload(final String navigateFrom_, final int currentVideo) {
		navigateFrom = navigateFrom_;
		// The download starts at once without a prompt, taking the word from the list matching the
		// origin, and the task reports back through onStartDownload.
		if (Utils.isNetworkAvailable(getActivity())) {
			if (navigateFrom.equals("Gebarden_search")) {
				new TaskRunner().executeAsync(new DownloadSingleFile_Task(getActivity(), searchWordList.get(currentVideo), navigateFrom, ListFragment_New.this));
			} else {
				new TaskRunner().executeAsync(new DownloadSingleFile_Task(getActivity(), wordsListStatic.get(currentVideo), navigateFrom, ListFragment_New.this));
			}
		} else {
			Utils.showNetworkErrorDialog(getActivity());
		}

	}

	private void goToVideoScreen() {
		// Only the index and the origin tag are passed, so the lists and currentlySelectedVideo
		// must still match the tapped row when this runs.
		Intent intent = new Intent(getActivity(), VideoScreenActivity.class);
		intent.putExtra("Action", "MainList");
		intent.putExtra("Position", currentlySelectedVideo);
		intent.putExtra("From", navigateFrom);
		Utils.showLog(getActivity(), "goToVideoScreen WordlistStatic Size: " + wordsListStatic.size());
		getActivity().startActivity(intent);
		getActivity().overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
	}

	/**
	 * Origin tag, "Gebarden_main" or "Gebarden_search", passed to the download task and the video
	 * screen.
	 */
	private String navigateFrom = "Gebarden_main";

	@Override
	public void onClickYes(boolean isDefault) {
		// Stores the default path as the chosen storage and marks it checked, then restarts
		// MainActivity with the "Package" action; isDefault is not read.
		LocalPreferences.setPath(FileUtils.getDefaultPath());
		LocalPreferences.setDefaultPathChecked(true);
		Intent intent = new Intent(getActivity(), MainActivity.class);
		intent.putExtra("Action", "Package");
		startActivity(intent);
		getActivity().finish();
	}

	@Override
	public void onPurchaseFinished(boolean isPurchaseFinished) {
		// A finished purchase fetches the words of all purchased packages again, including the
		// device mapping step.
		callPackageWiseWord();
	}
}

/*
 * Shows the stored learning lists in a sorted ListView and lets the user add, rename, search and
 * delete them. Every refresh follows the same steps: fetch from DAO_Factory, call sort(), then
 * install a new LearningListAdapter. The selection lives in selectedItems, which each new adapter
 * receives; startActionMode opens a contextual action mode whose edit and delete items act on that
 * selection. Add and edit dialogs are shown through Utils.showAlertDG and report back through
 * onPositiveBtn with the entered text and an action string. onCreateOptionsMenu must run before
 * onPrepareOptionsMenu, because the latter uses the menu items it stores.
 */
package de.landano.dgs.fragments;

import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;

import de.landano.dgs.MainActivity;
import de.landano.dgs.R;
import de.landano.dgs.adapters.LearningListAdapter;
import de.landano.dgs.database.DAO_Factory;
import de.landano.dgs.dto.LearningListDTO;
import de.landano.dgs.dto.WordsDTO;
import de.landano.dgs.interfaces.AlertDialogInterface;
import de.landano.dgs.utils.Utils;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Implements AlertDialogInterface so the add/edit dialogs can return their result to
 * onPositiveBtn; the TextWatcher part only records, in isTextChanged, that the dialog text was
 * typed in.
 */
public class LearningListFragment extends Fragment implements AlertDialogInterface, TextWatcher {
	View rootView;
	ListView listView;
	String action;
	ArrayList<LearningListDTO> learningList;
	LearningListAdapter adapter;
	WordsDTO wordsDTO;
	DAO_Factory dao_factory;
	MenuItem edit_menu;
	private MenuItem add_menu;
	private MenuItem searchItem;
	private MenuItem beginnigWithItem;
	ActionMode mMode;
	int _id;
	/**
	 * When true, onPrepareOptionsMenu hides the add and search items; being static, the flag is
	 * shared by all instances.
	 */
	public static boolean isOpened;
	private SearchView search_menu;
	/**
	 * Keys are list ids: editLearningList passes a key to getLearningListElement, and
	 * deleteLearningList uses keys to remove rows. startActionMode replaces this map with the one
	 * it is given.
	 */
	HashMap<Integer, LearningListDTO> selectedItems = new HashMap<Integer, LearningListDTO>();
	ActionMode.Callback mCallback;
	/**
	 * Has no quantifier and is used with matches(), so it matches only a whole input of exactly
	 * one character outside A-Z, a-z and 0-9; "#" matches, "##" and "a" do not.
	 */
	Pattern regex = Pattern.compile("[^A-Za-z0-9]");
	/**
	 * Matches two runs of letters, umlauts included, separated by whitespace, such as "Grüne
	 * Wörter".
	 */
	Pattern regexUmlautes = Pattern.compile("\\p{L}+\\s+\\p{L}+");
	AlertDialogInterface alertDialogListner;
	boolean isNameExist = false, isRecordExist = false, isTextChanged = false;
	/**
	 * Filled by editLearningList; the edit branch of onPositiveBtn reads its first element's name,
	 * so an edit must be started through editLearningList.
	 */
	ArrayList<LearningListDTO> learningListTemp = new ArrayList<LearningListDTO>();
	private ActionMode.Callback mActionModeCallback = new ActionModeCallback();

	/**
	 * The argument keys must match the ones onCreate reads back.
	 */
	public final static LearningListFragment newInstance(String action, WordsDTO wordsDTO) {
		LearningListFragment fragment = new LearningListFragment();
		Bundle args = new Bundle(2);
		args.putString("Action", action);
		args.putSerializable("WordDTO_KEY", wordsDTO);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// action must be non-null, since onResume, the search listeners and the adapter all
		// compare or use it.
		action = getArguments().getString("Action");
		wordsDTO =(WordsDTO) getArguments().getSerializable("WordDTO_KEY");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The inflated view is kept and reused; on reuse it is detached from its old parent
		// because Android lets a view have only one parent.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.fragment_learninglist, container, false);
			learningList = new ArrayList<LearningListDTO>();
			dao_factory = new DAO_Factory(getActivity());
			listView = (ListView) rootView.findViewById(R.id.learningList_listview);
			// sort() must come after listView is assigned, since sort() itself sets an adapter on
			// listView.
			learningList = dao_factory.getLearningList();
			sort();
			Utils.showLog(getActivity(), "Action: " + action);
			// The adapter gets this fragment, the action, the word and the shared selection map.
			adapter = new LearningListAdapter(this, learningList, action, wordsDTO, selectedItems);
			listView.setAdapter(adapter);
		} else if (rootView.getParent() != null) {
			((ViewGroup) rootView.getParent()).removeView(rootView);
		}
		setHasOptionsMenu(true);
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		// In "Add" mode the navigation drawer is not shown.
		if (!action.equals("Add")) {
			MainActivity main = (MainActivity) getActivity();
			main.showDrawer();
		}
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// Relies on add_menu and searchItem having been set in onCreateOptionsMenu.
		if (LearningListFragment.isOpened) {
			add_menu.setVisible(false);
			searchItem.setVisible(false);
		} else {
			add_menu.setVisible(true);
			searchItem.setVisible(true);
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		getActivity().getMenuInflater().inflate(R.menu.main, menu);
		add_menu = menu.findItem(R.id.action_add);
		searchItem = menu.findItem(R.id.action_search);
		beginnigWithItem = menu.findItem(R.id.action_start);
		// The "beginning with" item from the shared main menu is hidden on this screen.
		beginnigWithItem.setVisible(false);
		SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
		searchItem = menu.findItem(R.id.action_search);
		search_menu = (SearchView) MenuItemCompat.getActionView(searchItem);
		// Uses the searchable configuration of the host activity.
		search_menu.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
		search_menu.setQueryHint(getString(R.string.search));
		// search_src_text is the SearchView's inner text field; hint and text are coloured white.
		TextView searchText = (TextView) search_menu.findViewById(R.id.search_src_text);
		searchText.setHintTextColor(getResources().getColor(R.color.white));
		searchText.setTextColor(getResources().getColor(R.color.white));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.action_add:
				// Opens the add dialog with empty text; the result comes back to onPositiveBtn
				// with action "Add".
				Utils.showAlertDG(this, getActivity(), "", mMode, "Add");
				return true;
			// The up button closes the whole activity with the right-slide animation.
			case android.R.id.home:
				getActivity().finish();
				getActivity().overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
				return true;
			case R.id.action_search:
			// The expand and query listeners are installed each time this item is selected.
			MenuItemCompat.setOnActionExpandListener(searchItem,
					new MenuItemCompat.OnActionExpandListener() {
						@Override
						public boolean onMenuItemActionExpand(MenuItem item) {
							// disable opening the drawer while searching outside Add mode
							if (!action.equals("Add")) {
								MainActivity main = (MainActivity) getActivity();
								main.disableDrawer();
							}
							add_menu.setVisible(false);
							return true; // Return true to expand action view
						}

						@Override
						public boolean onMenuItemActionCollapse(MenuItem item) {
							// enable opening the drawer again outside Add mode
							if (!action.equals("Add")) {
								MainActivity main = (MainActivity) getActivity();
								main.enableDrawer();
							}
							// On collapse the full list is reloaded, and invalidateOptionsMenu
							// re-runs onPrepareOptionsMenu, which shows add_menu again (hidden on
							// expand) unless isOpened is set.
							learningList = dao_factory.getLearningList();
							sort();
							adapter = new LearningListAdapter(LearningListFragment.this, learningList, action, wordsDTO, selectedItems);
							listView.setAdapter(adapter);
							adapter.notifyDataSetChanged();
							getActivity().invalidateOptionsMenu();
							return true; // Return true to collapse action view
						}
					});
			search_menu.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
				@Override
				public boolean onQueryTextSubmit(String query) {
					Utils.showLog(getActivity(), "In Search Submit");
					// An empty query or a single symbol such as "#" restores the full list; "ab"
					// or "a#" are searched.
					if (!query.equals("") && !regex.matcher(query).matches()) {
						search(query);
					} else {
						learningList = dao_factory.getLearningList();
						sort();
						adapter = new LearningListAdapter(LearningListFragment.this, learningList, action, wordsDTO, selectedItems);
						listView.setAdapter(adapter);
					}
					// The keyboard is hidden only on submit, not on each text change.
					hideKeyboard();
					return true;
				}

				@Override
				public boolean onQueryTextChange(String query) {
					Utils.showLog(getActivity(), "In Search Text");
					if (!query.equals("") && !regex.matcher(query).matches()) {
						search(query);
					} else {
						learningList = dao_factory.getLearningList();
						sort();
						adapter = new LearningListAdapter(LearningListFragment.this, learningList, action, wordsDTO, selectedItems);
						listView.setAdapter(adapter);
					}
					return true;
				}

			});
			return true;

		}
		return super.onOptionsItemSelected(item);
	}

	public void search(String text) {
		// sort() already installs a fresh adapter; the list then gets another one built from the
		// same data.
		learningList = dao_factory.getSearchLearningList(text);
		sort();
		adapter = new LearningListAdapter(this, learningList, action, wordsDTO, selectedItems);
		listView.setAdapter(adapter);
	}

	/**
	 * onPrepareActionMode re-inflates the menu on every invalidate, refreshing edit_menu, which
	 * editButtonVisibility uses.
	 */
	class ActionModeCallback implements ActionMode.Callback {
		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// Clearing first keeps repeated invalidate calls from adding the items twice.
			menu.clear();
			mode.getMenuInflater().inflate(R.menu.learning_list_menu, menu);
			edit_menu = menu.findItem(R.id.action_edit_menu);
			return true;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			switch (item.getItemId()) {
				case R.id.action_edit_menu:
					editLearningList();
					return true;
				case R.id.action_delete_menu:
					deleteLearningList();
					return true;
				default:
					return false;

			}
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			// Resetting mMode makes the next startActionMode start a new mode; since the adapter
			// shares selectedItems, notifying it drops the highlighted rows.
			mMode = null;
			selectedItems.clear();
			adapter.notifyDataSetChanged();
		}

	}

	private void deleteLearningList() {
		android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity());
		builder.setTitle(getResources().getString(R.string.app_name));
		builder.setMessage(getResources().getString(R.string.delete_alert))
				.setCancelable(false)
				.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						if (mMode != null) {
							// iterator.remove() deletes entries while looping without a
							// ConcurrentModificationException; each value is also removed from
							// learningList using equals.
							Iterator<Map.Entry<Integer, LearningListDTO>> iterator = selectedItems.entrySet().iterator();
							while (iterator.hasNext()) {
								Map.Entry<Integer, LearningListDTO> entry = iterator.next();
								learningList.remove(entry.getValue());
								iterator.remove();
								_id = entry.getKey();
								// remove the list's child items, then the list itself
								dao_factory.removeChildLearningList(_id);
								dao_factory.removeParentLearningList(_id);
							}
							selectedItems.clear();
						}
						adapter = new LearningListAdapter(LearningListFragment.this, learningList, action, wordsDTO, selectedItems);
						listView.setAdapter(adapter);
						// Finishing the mode runs onDestroyActionMode, which clears the selection
						// again and notifies the adapter.
						mMode.finish();
					}
				})
				.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
		android.app.AlertDialog alert = builder.create();
		alert.show();
	}

	private void editLearningList() {
		// Keeps the key of the last entry the loop visits; edit is hidden when more than one row
		// is selected, so normally this is the single selected id.
		Iterator<Map.Entry<Integer, LearningListDTO>> iterator = selectedItems.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<Integer, LearningListDTO> entry = iterator.next();
			_id = entry.getKey();
		}
		learningListTemp = dao_factory.getLearningListElement(_id);
		String value = learningListTemp.get(0).name;
		// Prefills the dialog with the current name; any action other than "Add" takes the edit
		// branch in onPositiveBtn.
		Utils.showAlertDG(this, getActivity(), value, mMode, "EDIT");
	}

	/**
	 * Starts the action mode if none is open, otherwise invalidates it so onPrepareActionMode runs
	 * again; if invalidate throws, a new mode is started.
	 */
	public void startActionMode(HashMap<Integer, LearningListDTO> selectedItems, int _id) {
		this.selectedItems = selectedItems;
		this._id = _id;
		if (mMode == null) {
			mMode = ((AppCompatActivity) getActivity()).startSupportActionMode(mActionModeCallback);
		} else {
			try {
				mMode.invalidate();
			} catch (Exception e) {
				e.printStackTrace();
				mMode = ((AppCompatActivity) getActivity()).startSupportActionMode(mActionModeCallback);
			}
		}
		editButtonVisibility();
		// An empty selection closes the mode; otherwise the title shows the count, e.g. 3 selected
		// rows give "ausgewählt: 3".
		if (selectedItems.size() == 0) {
			mMode.finish();
		} else {
			mMode.setTitle("ausgew\u00e4hlt: " + selectedItems.size());
		}
	}

	private void editButtonVisibility() {
		// Edit stays visible for zero or one selected row and is hidden for two or more, because
		// editLearningList works on a single id.
		if (selectedItems.size() > 1) {
			edit_menu.setVisible(false);
		} else {
			edit_menu.setVisible(true);
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		isTextChanged = true;
	}

	@Override
	public void afterTextChanged(Editable s) {

	}

	// sort the list by name, then numeric names by their value
	private void sort() {
		// First pass: alphabetical, ignoring case and accents.
		Collections.sort(learningList, new Comparator<LearningListDTO>() {
			@Override
			public int compare(final LearningListDTO object1, final LearningListDTO object2) {
				// If reading a name throws, that item compares as the empty string.
				String object1name = "";
				String object2name = "";
				try {
					object1name = object1.name;
					object2name = object2.name;
				} catch (Exception e) {

				}
				// compare ignoring case and accents
				return deAccent(object1name).compareToIgnoreCase(deAccent(object2name));
			}
		});
		// Collections.sort is stable, so this second pass keeps the alphabetical order among names
		// that parse to the same number. Names that are not integers count as 0: "b","10","a","2"
		// become "10","2","a","b" after the first pass and "a","b","2","10" after this one.
		Collections.sort(learningList, new Comparator<LearningListDTO>() {
			@Override
			public int compare(final LearningListDTO object1, final LearningListDTO object2) {
				int object1Number = 0;
				int object2Number = 0;

				int result = 0;
				try {
					object1Number = Integer.parseInt(object1.name);
				} catch (Exception e) {

				}
				try {
					object2Number = Integer.parseInt(object2.name);
				} catch (Exception e) {

				}
				if (object2Number > object1Number) {
					result = -1;
				} else if (object2Number == object1Number) {
					result = 0;
				} else if (object2Number < object1Number) {
					result = 1;
				}

				return result;
			}
		});
		// Every caller relies on sort() installing the adapter, so listView must already exist.
		adapter = new LearningListAdapter(LearningListFragment.this, learningList, action, wordsDTO, selectedItems);
		listView.setAdapter(adapter);
	}

	// removes accents
	public String deAccent(String str) {
		// NFD splits "ä" into "a" plus a combining diaeresis; the pattern then strips the mark,
		// leaving "a".
		String nfdNormalizedString = Normalizer.normalize(str, Normalizer.Form.NFD);
		Pattern pattern = Pattern.compile("\\p{InCombiningDiacriticalMarks}+");
		return pattern.matcher(nfdNormalizedString).replaceAll("");
	}

	// positive button of the add/edit dialog
	@Override
	public void onPositiveBtn(int btn_id, String editTextValue, String action) {
		// Reloads from the database so the duplicate check sees the stored names.
		learningList = dao_factory.getLearningList();
		sort();
		if (action.equals("Add")) {
			// Case-insensitive, so "tiere" counts as a duplicate of "Tiere".
			for (int i = 0; i < learningList.size(); i++) {
				if (editTextValue.equalsIgnoreCase(learningList.get(i).name))
					isNameExist = true;
			}
			if (isNameExist) {
				Utils.showToast(getActivity(), getResources().getString(R.string.item_with_same_name));
			} else {
				if (!editTextValue.trim().equalsIgnoreCase("")) {
					// The name is saved unless it matches both patterns.
					if (!regex.matcher(editTextValue).matches() || !regexUmlautes.matcher(editTextValue).matches()) {
						LearningListDTO learningListDTO = new LearningListDTO();
						learningListDTO.name = editTextValue;
						learningList.add(learningListDTO);
						dao_factory.addLearningList(learningList);
						learningList = dao_factory.getLearningList();
						sort();
					}
				} else {
					Utils.showToast(getActivity(), getResources().getString(R.string.empty_item));
				}
			}
			// Reset so the next add starts with no duplicate found.
			isNameExist = false;
		} else {
			for (int i = 0; i < learningList.size(); i++) {
				if (editTextValue.equalsIgnoreCase(learningList.get(i).name))
					isRecordExist = true;
			}
			// A duplicate is reported only if the name exists, the text was typed in, and it
			// differs, ignoring case, from the original name; renaming "tiere" to "Tiere" is
			// allowed.
			if (isRecordExist && isTextChanged && !editTextValue.equalsIgnoreCase(learningListTemp.get(0).name)) {
				Utils.showToast(getActivity(), getResources().getString(R.string.item_with_same_name));
			} else {
				if (!editTextValue.trim().equalsIgnoreCase("")) {
					if (!regex.matcher(editTextValue).matches() || !regexUmlautes.matcher(editTextValue).matches()) {
						LearningListDTO learningListDTO = new LearningListDTO();
						learningListDTO.name = editTextValue;
						// _id is the key chosen by editLearningList or the id passed to
						// startActionMode.
						learningListDTO._id = _id;
						learningList.add(learningListDTO);
						dao_factory.updateLearningList(learningListDTO);
						selectedItems.clear();
						learningList = dao_factory.getLearningList();
						sort();
						adapter = new LearningListAdapter(LearningListFragment.this, learningList, action, wordsDTO, selectedItems);
						listView.setAdapter(adapter);
					}
				} else {
					Utils.showToast(getActivity(), getResources().getString(R.string.empty_item));
				}
			}
			// Closes the action mode after an edit attempt; onDestroyActionMode then clears the
			// selection.
			mMode.finish();
			isRecordExist = false;
		}
	}

	// hide keyboard
	private void hideKeyboard() {
		InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		// Uses the search view's window token to hide the soft keyboard opened for the query.
		inputManager.hideSoftInputFromWindow(search_menu.getWindowToken(), 0);
	}
}

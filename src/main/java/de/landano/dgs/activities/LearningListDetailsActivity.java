/*
 * Shows the words of one learning list, chosen by ParentId from the intent, in a drag-and-drop
 * list where they can be reordered, sorted, marked and deleted. setAdatper reloads the rows
 * through getWordForSelectedLearningList and builds a new LearningListDetailsAdapter. After a
 * drag, the order is saved with updateLearningListIndex and the list is reloaded. The selection
 * lives in the adapter's static selectedItems map, and startDeleteActionMode and the action mode
 * callback drive delete and select-all. The sort menu switches a stored preference between two
 * adapter orderings.
 */
package de.landano.dgs.activities;

import android.content.Context;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.view.ActionMode;
import androidx.core.util.Pair;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.woxthebox.draglistview.DragItem;
import com.woxthebox.draglistview.DragListView;

import de.landano.dgs.R;
import de.landano.dgs.adapters.LearningListDetailsAdapter;
import de.landano.dgs.configuration.LocalPreferences;
import de.landano.dgs.database.DAO_Factory;
import de.landano.dgs.dto.LearningListDetailsDTO;
import de.landano.dgs.dto.WordsDTO;
import de.landano.dgs.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class LearningListDetailsActivity extends BaseActivity {
    private DragListView listView;
    private ArrayList<Pair<Long, WordsDTO>> wordList = new ArrayList<>();
    LearningListDetailsAdapter adapter;
    private DAO_Factory dao_factory;
    /**
     * Select-all toggle state. 0 means every row is counted as selected, -1 means a partial or
     * initial selection, and 1 is set after clearing or after the mode closes.
     */
    public static int selectAllState = -1;
    public static String jump_key;
    ActionMode mMode;// for delete mode
    String clip_id;
    Menu selectallMenu;
    Menu myMenu;
    private MenuItem itemSort;
    ArrayList<LearningListDetailsDTO> wordsLearningList;
    /**
     * Id of the shown learning list. Every DAO call in this class is scoped by it.
     */
    int ParentId;
    /**
     * Rows backing the adapter. Each Pair's Long is the row's index at load time; for example, the
     * third row gets 2.
     */
    private ArrayList<Pair<Long, WordsDTO>> mItemArray = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setBaseContentView(R.layout.activity_learning_list_details);

        LocalPreferences.Init(LearningListDetailsActivity.this);
        jump_key = getIntent().getExtras().getString("JumpKey");
        // getInt returns 0 when the "ParentId" extra is missing.
        ParentId = getIntent().getExtras().getInt("ParentId");
        String title = getIntent().getExtras().getString("Title");

        getSupportActionBar().setTitle(title);
        dao_factory = new DAO_Factory(LearningListDetailsActivity.this);
        listView = (DragListView) findViewById(R.id.history_list);
        listView.getRecyclerView().setVerticalScrollBarEnabled(true);
        listView.setDragListListener(new DragListView.DragListListenerAdapter() {
            @Override
            public void onItemDragStarted(int position) {

            }

            @Override
            public void onItemDragEnded(int fromPosition, int toPosition) {
                // A drop at its starting position skips the database write and reload. Otherwise
                // the current mItemArray order is stored for this list, and setAdatper reloads so
                // the Long ids again equal positions.
                if (fromPosition != toPosition) {
                    Utils.showLog(LearningListDetailsActivity.this, "checking  :  " + adapter.getAdapterList());
                    dao_factory.updateLearningListIndex(mItemArray, ParentId);
                    setAdatper();
                }
            }
        });
        listView.setLayoutManager(new LinearLayoutManager(this));
        setAdatper();
    }

    /**
     * Builds the display objects in two passes. The first looks up the change type and video URL
     * for each word name, and the second combines them by index with the word, clip id and package
     * id of the learning-list rows. Both lists come from the same wordsLearningList, so index i
     * refers to the same word in each. Every row costs two DAO queries.
     */
    private ArrayList<WordsDTO> getWordForSelectedLearningList(int id) {
        wordsLearningList = dao_factory.getWordsLearningList(id);

        ArrayList<WordsDTO> temp_learningWords = new ArrayList<>();
        for (int i = 0; i < wordsLearningList.size(); i++) {
            WordsDTO wordsDTO = new WordsDTO();
            String changeType = dao_factory.getChangeTypeByWordName(wordsLearningList.get(i).wordlist_id);
            String video_url = dao_factory.getVideoUrlByWordName(wordsLearningList.get(i).wordlist_id);
            wordsDTO.change_type = changeType;
            wordsDTO.video = video_url;
            temp_learningWords.add(wordsDTO);
        }
        ArrayList<WordsDTO> learnWords = new ArrayList<>();
        for (int i = 0; i < wordsLearningList.size(); i++) {
            WordsDTO wordsDTO = new WordsDTO();
            wordsDTO.word = wordsLearningList.get(i).wordlist_id;
            wordsDTO.clip_id = wordsLearningList.get(i).gesture_id;
            wordsDTO.package_id = wordsLearningList.get(i).package_id;
            wordsDTO.change_type = temp_learningWords.get(i).change_type;
            wordsDTO.video = temp_learningWords.get(i).video;
            learnWords.add(wordsDTO);
        }
        return learnWords;
    }

    private void setAdatper() {
        // mItemArray is a reused field, so it is cleared first. Otherwise every reload would
        // append the rows a second time.
        if (mItemArray != null) {
            mItemArray.clear();
        }
        if (wordList != null) {
            wordList.clear();
        }
        ArrayList<WordsDTO> adapterList = getWordForSelectedLearningList(ParentId);
        for (int i = 0; i < adapterList.size(); i++) {
            mItemArray.add(new Pair<>((long) i, adapterList.get(i)));
        }
        // A new adapter is built on each reload, with the row layout and the id of the drag-handle
        // view inside each row.
        adapter = new LearningListDetailsAdapter(LearningListDetailsActivity.this, mItemArray, jump_key, R.layout.row_view_history, R.id.iv_draggable, false);
        listView.setAdapter(adapter, true);
        listView.setCanDragHorizontally(false);
        // The custom drag item defines how the floating row looks while it is dragged.
        listView.setCustomDragItem(new MyDragItem(LearningListDetailsActivity.this, R.layout.row_view_history));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        myMenu = menu;
        myMenu.clear();
        getMenuInflater().inflate(R.menu.sort_menu, menu);
        itemSort = menu.findItem(R.id.action_sort_menu);
        // Depends on the adapter already created in onCreate. A stored value of true shows
        // refreshAdapterList with the sort-by-size icon, and false shows
        // setAdapterAlphabeticalList with the alphabetical icon.
        if (LocalPreferences.isAlphbeticalSortOrder()) {
            itemSort.setIcon(android.R.drawable.ic_menu_sort_by_size);
            adapter.refreshAdapterList();
        } else {
            adapter.setAdapterAlphabeticalList();
            itemSort.setIcon(android.R.drawable.ic_menu_sort_alphabetically);
        }
        return super.onCreateOptionsMenu(menu);
    }


    //toggle alphabetical sort order
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_sort_menu:
                // Flips the stored value and applies the same mapping as onCreateOptionsMenu, so
                // the next menu creation restores the view the user picked.
                if (LocalPreferences.isAlphbeticalSortOrder()) {
                    LocalPreferences.setSharedPrefSortValue(false);
                    adapter.setAdapterAlphabeticalList();
                    item.setIcon(android.R.drawable.ic_menu_sort_alphabetically);
                } else {
                    LocalPreferences.setSharedPrefSortValue(true);
                    adapter.refreshAdapterList();
                    item.setIcon(android.R.drawable.ic_menu_sort_by_size);
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void deleteSelectedWords() {


        Utils.showLog(LearningListDetailsActivity.this, "wordListMap size in deleteSelectedWords:  " + mItemArray.size());
        try {
            if (mMode != null) {
                // For each selected word the database row is removed from this learning list, and
                // the local copies are dropped. iterator.remove() empties the selection during the
                // loop.
                Iterator<Map.Entry<String, WordsDTO>> iterator = LearningListDetailsAdapter.selectedItems.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry<String, WordsDTO> entry = iterator.next();
                    String key = entry.getKey();
                    WordsDTO value = entry.getValue();
                    dao_factory.removeWordsFromLearningList(value, ParentId);
                    mItemArray.remove(key);
                    wordList.remove(entry.getValue());
                    iterator.remove();
                }
                LearningListDetailsAdapter.selectedItems.clear();
                if (adapter != null)
                    adapter.removeSelectedItemsFromAdapter();
                // When every row was counted as selected, the local lists are emptied before the
                // reload.
                if (selectAllState == 0) {
                    mItemArray.clear();
                    wordList.clear();
                }
                // Reloading from the database is what brings the displayed rows in line with the
                // deletions.
                setAdatper();
            }
            notifyDatasetAdapter();
            // Finishing the mode triggers onDestroyActionMode, which clears the selection, sets
            // state 1 and refreshes the list.
            mMode.finish();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Start contextual action bar
     */
    public void startDeleteActionMode(HashMap<String, WordsDTO> selectedItems, String clip_id) {
        this.clip_id = clip_id;
        if (mMode == null) {
            mMode = startSupportActionMode(mActionModeCallback);
        } else {
            try {
                mMode.invalidate();
            } catch (Exception e) {
                e.printStackTrace();
                mMode = startSupportActionMode(mActionModeCallback);
            }
        }
        // An empty selection closes the mode, but only if one exists. The title count comes from
        // the map argument.
        if (LearningListDetailsAdapter.selectedItems.size() == 0) {
            if (mMode != null) {
                mMode.finish();
            }
        } else {

            mMode.setTitle("ausgewählt: " + selectedItems.size());
        }
        // Same rule as a full selection: 4 of 4 selected gives state 0 and the unselect-all icon,
        // while 1 of 4 gives state -1 and the select-all icon.
        if (LearningListDetailsAdapter.selectedItems.size() == mItemArray.size()) {
            selectAllState = 0;
            selectallMenu.getItem(0).setIcon(getResources().getDrawable(R.drawable.unselect_all));
        } else if (selectedItems.size() < mItemArray.size()) {
            selectAllState = -1;
            selectallMenu.getItem(0).setIcon(getResources().getDrawable(R.drawable.select_all));
        }
        adapter.getAdapterList();
    }

    /**
     * contextual action bar call back
     */
    private ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, final Menu menu) {
            selectallMenu = menu;
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            menu.clear();
            mode.getMenuInflater().inflate(R.menu.context_menu, menu);
            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                case R.id.action_delete:
                    deleteSelectedWords();
                    return true;
                case R.id.action_select:
                    checkUncheckAll();
                    return true;
                default:
                    return false;
            }
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            mMode = null;
            LearningListDetailsAdapter.selectedItems.clear();
            // After the mode closes the state is 1, so the next select-all click takes the select
            // branch in checkUncheckAll.
            selectAllState = 1;
            notifyDatasetAdapter();
        }
    };

    /**
     * Stores a per-word checked flag, passed as an int, for this clip within the current list.
     */
    public void updateLearningListWordStatus(String clip_id, int isChecked) {
        this.clip_id = clip_id;
        dao_factory.updateStateLearningListDetails(clip_id, ParentId, isChecked);
    }

    /**
     * Reads back the flag stored by updateLearningListWordStatus for this clip in the current
     * list.
     */
    public int getStatusOfList(String clip_id) {
        return dao_factory.getStatusLearningListDetails(clip_id, ParentId);
    }

    /**
     * Check and Uncheck all the items in the listview
     */
    private void checkUncheckAll() {

        try {
            Utils.showLog(LearningListDetailsActivity.this, "wordListMap size in checkUncheckAll:  " + mItemArray.size());
            // In state 0 the click clears the selection and closes the mode. In state 1 or -1 it
            // clears the map, sets state 0 and shows the total row count in the title.
            if (selectAllState == 0) {
                selectAllState = 1;
                LearningListDetailsAdapter.selectedItems.clear();
                selectallMenu.getItem(0).setIcon(getResources().getDrawable(R.drawable.select_all));
                mMode.finish();
            } else if (selectAllState == 1 || selectAllState == -1) {
                LearningListDetailsAdapter.selectedItems.clear();

                selectAllState = 0;
                selectallMenu.getItem(0).setIcon(getResources().getDrawable(R.drawable.unselect_all));
                mMode.setTitle("ausgewählt: " + mItemArray.size());
            }
            notifyDatasetAdapter();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Skips the refresh when no adapter has been set.
     */
    private void notifyDatasetAdapter() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Floating view shown during a drag. It copies the title text of the pressed row and paints
     * the view gray so it stands out from the list.
     */
    private static class MyDragItem extends DragItem {

        public MyDragItem(Context context, int layoutId) {
            super(context, layoutId);
        }

        @Override
        public void onBindDragView(View clickedView, View dragView) {
            CharSequence text = ((TextView) clickedView.findViewById(R.id.history_title)).getText();
            ((TextView) dragView.findViewById(R.id.history_title)).setText(text);
            dragView.setBackgroundColor(dragView.getResources().getColor(R.color.gray));
        }
    }

}

/*
 * Shows the saved word history as a list and lets the user select entries and delete them through
 * a contextual action bar. onCreate reads a LinkedHashMap from the "History" object file, copies
 * its values into wordList in reverse insertion order and gives that list to a HistoryAdapter. The
 * adapter's static selectedItems map holds the current selection. startDeleteActionMode opens or
 * refreshes the action mode from it, and the callback sends delete and select-all clicks to
 * deleteHistory and checkUncheckAll. Deletions are written back to the same file.
 */
package de.landano.dgs.activities;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;

import androidx.appcompat.view.ActionMode;

import de.landano.dgs.R;
import de.landano.dgs.adapters.HistoryAdapter;
import de.landano.dgs.configuration.LocalPreferences;
import de.landano.dgs.database.DAO_Factory;
import de.landano.dgs.dto.WordsDTO;
import de.landano.dgs.utils.FileUtils;
import de.landano.dgs.utils.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class HistoryActivity extends BaseActivity {
    private ListView listView;
    private ArrayList<WordsDTO> wordList = new ArrayList<>();
    HistoryAdapter adapter;
    private DAO_Factory dao_factory;
    /**
     * Select-all toggle state. 0 means every entry is selected, so the next click clears the
     * selection. -1 means a partial or initial selection, and 1 is set after clearing. It is
     * static, so it is shared by every instance.
     */
    public static int selectAllState = -1;
    /**
     * Stored history keyed by string. Its insertion order decides the display order, and this map
     * is what gets written back after a delete.
     */
    LinkedHashMap<String, WordsDTO> wordListMap = new LinkedHashMap<String, WordsDTO>();
    public static String jump_key;
    ActionMode mMode;// for delete mode
    String clip_id;
    Menu selectallMenu;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setBaseContentView(R.layout.history);

        LocalPreferences.Init(HistoryActivity.this);
        // getExtras() is used without a null check, so the starting intent must carry extras. The
        // JumpKey value is passed on to the adapter.
        jump_key = getIntent().getExtras().getString("JumpKey");
        try {
            // If reading throws, the assignment is skipped and the field keeps its empty map. Only
            // a null return from readObject reaches the null branch below.
            wordListMap = (LinkedHashMap<String, WordsDTO>) FileUtils.readObject(getApplicationContext(), "History");
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (wordListMap == null) {
            wordList = new ArrayList<>();
        } else {
            for (Map.Entry<String, WordsDTO> entry : wordListMap.entrySet()) {
                wordList.add(entry.getValue());
            }
            // Reversal puts the most recently inserted entry at the top. For example, map order A,
            // B, C is shown as C, B, A.
            Collections.reverse(wordList);
        }
        getSupportActionBar().setTitle("Verlauf");
        dao_factory = new DAO_Factory(HistoryActivity.this);
        listView = (ListView) findViewById(R.id.history_list);

        // The adapter gets this same wordList instance, so removals made in deleteHistory appear
        // after notifyDataSetChanged.
        adapter = new HistoryAdapter(HistoryActivity.this, wordList, jump_key);
        listView.setAdapter(adapter);

    }

    @Override
    protected void onResume() {
        super.onResume();
    }


    private void deleteHistory() {
        Utils.showLog(HistoryActivity.this,"wordListMap size in deleteHistory:  "+wordListMap.size());
        try {
            if (mMode != null) {
                // Each selected entry is removed by key from the map and as an object from the
                // display list. iterator.remove() empties the selection while the loop keeps a
                // valid iterator.
                Iterator<Map.Entry<String, WordsDTO>> iterator = HistoryAdapter.selectedItems.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry<String, WordsDTO> entry = iterator.next();
                    String key = entry.getKey();
                    WordsDTO value = entry.getValue();
                    wordListMap.remove(key);
                    wordList.remove(value);
                    iterator.remove();
                }
                HistoryAdapter.selectedItems.clear();
                try {
                    // Persists the remaining map so deletions outlast the activity. A write error
                    // is only logged, and the in-memory lists stay updated anyway.
                    FileUtils.writeObject(getApplicationContext(), "History", wordListMap);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            adapter.notifyDataSetChanged();
            // Finishing the mode triggers onDestroyActionMode, which clears the selection and
            // refreshes the list again.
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
            // startSupportActionMode calls onCreateActionMode, which stores the menu in
            // selectallMenu. The icon updates below depend on that.
            mMode = startSupportActionMode(mActionModeCallback);
        } else {
            try {
                // invalidate() re-runs onPrepareActionMode, which rebuilds the context menu.
                mMode.invalidate();
            } catch (Exception e) {
                e.printStackTrace();
                mMode = startSupportActionMode(mActionModeCallback);
            }
        }
        // An empty selection closes the mode. The title count comes from the map argument, while
        // the size checks use the adapter's static map.
        if (HistoryAdapter.selectedItems.size() == 0) {
            mMode.finish();
        } else {
            mMode.setTitle("ausgewählt: " + selectedItems.size());
        }
        // Selection size is compared with the history size. For example, 3 of 3 selected gives
        // state 0 and the unselect-all icon, while 2 of 3 gives state -1 and the select-all icon.
        if (HistoryAdapter.selectedItems.size() == wordListMap.size()) {
            selectAllState = 0;
            selectallMenu.getItem(0).setIcon(getResources().getDrawable(R.drawable.unselect_all));
        } else if (selectedItems.size() < wordListMap.size()) {
            selectAllState = -1;
            selectallMenu.getItem(0).setIcon(getResources().getDrawable(R.drawable.select_all));
        }
    }
    /**
     * contextual action bar call back
     */
    private ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, final Menu menu) {
            // Kept so startDeleteActionMode and checkUncheckAll can change the icon of the first
            // menu item.
            selectallMenu = menu;
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Clearing before inflating keeps repeated invalidate() calls from adding duplicate
            // items.
            menu.clear();
            mode.getMenuInflater().inflate(R.menu.context_menu, menu);
            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                case R.id.action_delete:
                    deleteHistory();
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
            // Reset so the next startDeleteActionMode creates a new mode instead of invalidating a
            // finished one.
            mMode = null;
            HistoryAdapter.selectedItems.clear();
            adapter.notifyDataSetChanged();
        }
    };
    /**
     * Check and Uncheck all the items in the listview
     */
    private void checkUncheckAll()
    {

        try {
            Utils.showLog(HistoryActivity.this,"wordListMap size in checkUncheckAll:  "+wordListMap.size());
            // In state 0 the click clears the selection and closes the mode. In state 1 or -1
            // every history entry is selected by copying the whole map, so the keys match the
            // adapter's selection keys.
            if (selectAllState == 0) {
                selectAllState = 1;
                HistoryAdapter.selectedItems.clear();
                selectallMenu.getItem(0).setIcon(getResources().getDrawable(R.drawable.select_all));
                mMode.finish();
            } else if (selectAllState == 1 || selectAllState == -1) {
                HistoryAdapter.selectedItems.clear();
                HistoryAdapter.selectedItems.putAll(wordListMap);
                selectAllState = 0;
                selectallMenu.getItem(0).setIcon(getResources().getDrawable(R.drawable.unselect_all));
                mMode.setTitle("ausgewählt: " + wordListMap.size());
            }
            adapter.notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


}

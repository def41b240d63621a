/*
 * Robolectric tests of the learning list details screen. It shows a list's words in a DragListView
 * and supports sorting, drag reordering, a per-word on/off switch, playing, and multi-select
 * deletion through an action mode. Lists are written straight to the database by newList, and the
 * screen is rebuilt from the same intent whenever a check depends on the stored order. The row
 * helper measures and lays out the RecyclerView before each lookup so that bound view holders
 * exist for the requested positions. The checks also read the activity's mMode and adapter fields
 * and the static wordsListStatic and selectedItems of LearningListDetailsAdapter.
 */
package de.landano.dgs.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.recyclerview.widget.RecyclerView;

import com.woxthebox.draglistview.DragListView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import de.landano.dgs.MainActivity;
import de.landano.dgs.R;
import de.landano.dgs.TestSupport;
import de.landano.dgs.adapters.LearningListDetailsAdapter;
import de.landano.dgs.configuration.LocalPreferences;
import de.landano.dgs.database.DAO_Factory;
import de.landano.dgs.dto.LearningListDTO;
import de.landano.dgs.dto.LearningListDetailsDTO;
import de.landano.dgs.dto.WordsDTO;
import de.landano.dgs.fragments.LearningListFragmentTest;

@RunWith(RobolectricTestRunner.class)
public class LearningListDetailsActivityTest {

    @Rule
    public final TestSupport.CmsRule cms = new TestSupport.CmsRule();
    /**
     * Set by each test before newList, which writes through it.
     */
    private DAO_Factory dao;
    private int listId;

    @Test
    public void detailsShowReorderSortDeactivatePlayAndDelete() throws Exception {
        MainActivity main = TestSupport.startApp();
        dao = new DAO_Factory(main);
        // Words are stored with index_list 0 to 3 in argument order, but the screen lists them
        // alphabetically until sorting is switched.
        listId = newList("Alltag", "Tschüss", "Hallo", "Mädchen", "Danke");
        ListView lists = LearningListFragmentTest.openLists(main).getView().findViewById(R.id.learningList_listview);
        lists.getAdapter().getView(0, null, lists).performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        LearningListDetailsActivity details = Robolectric.buildActivity(LearningListDetailsActivity.class, open).setup().get();
        TestSupport.idle();
        assertEquals(List.of("Danke", "Hallo", "Mädchen", "Tschüss"), shown(details)); // alphabetical by default

        shadowOf(details).clickMenuItem(R.id.action_sort_menu);
        // The sort action switches to the stored index order.
        assertEquals(List.of("Tschüss", "Hallo", "Mädchen", "Danke"), shown(details));
        assertTrue(LocalPreferences.isAlphbeticalSortOrder());

        // drag "Tschüss" below "Mädchen", as the library does: move the item, then tell the listener
        DragListView drag = details.findViewById(R.id.history_list);
        // The move is applied to the adapter first. Because DragListView keeps its listener in a
        // private field, the listener is read by reflection and given the same from and to
        // positions.
        drag.getAdapter().changeItemPosition(0, 2);
        Field listener = DragListView.class.getDeclaredField("mDragListListener");
        listener.setAccessible(true);
        ((DragListView.DragListListener) listener.get(drag)).onItemDragEnded(0, 2);
        // Rebuilding the screen shows Tschüss moved from index 0 to 2. The new order was therefore
        // saved, not just displayed.
        details = Robolectric.buildActivity(LearningListDetailsActivity.class, open).setup().get();
        TestSupport.idle();
        assertEquals(List.of("Hallo", "Mädchen", "Tschüss", "Danke"), shown(details));

        // select "Mädchen", switch it off, deselect it: greyed and left out when playing
        View row = row(details, 1);
        // The row is looked up again after every click because a new layout pass can rebind
        // holders.
        row.findViewById(R.id.history_checkBox).performClick();
        row(details, 1).findViewById(R.id.switch_active).performClick();
        TestSupport.idle();
        assertFalse(row(details, 1).isEnabled()); // no longer tapped to play while still selected
        row(details, 1).findViewById(R.id.history_checkBox).performClick();
        TestSupport.idle();
        // Mädchen's clip 1003 is stored with status 0 and drawn with the LightGrey background.
        assertEquals(0, dao.getStatusLearningListDetails("1003", listId));
        assertFalse(((Switch) row(details, 1).findViewById(R.id.switch_active)).isChecked());
        assertEquals(details.getColor(R.color.LightGrey),
                ((ColorDrawable) row(details, 1).getBackground()).getColor());

        // Row 2 is Tschüss. Its Position is 1 because the inactive Mädchen is left out of the play
        // list, which is therefore Hallo, Tschüss, Danke.
        row(details, 2).performClick(); // "Tschüss": the second active word
        TestSupport.idle();
        Intent play = shadowOf(details).getNextStartedActivity();
        assertEquals(VideoScreenActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(1, play.getIntExtra("Position", -1));
        assertEquals("LearningList", play.getStringExtra("From"));
        assertEquals(List.of("Hallo", "Tschüss", "Danke"), words(LearningListDetailsAdapter.wordsListStatic));

        // Hallo and Danke are selected and deleted through the action mode's menu. Both the screen
        // and the database are left with two words.
        row(details, 0).findViewById(R.id.history_checkBox).performClick();
        row(details, 3).findViewById(R.id.history_checkBox).performClick();
        MenuBuilder menu = (MenuBuilder) details.mMode.getMenu();
        menu.performItemAction(menu.findItem(R.id.action_delete), 0);
        TestSupport.idle();
        assertEquals(List.of("Mädchen", "Tschüss"), shown(details));
        assertEquals(2, dao.getWordsLearningList(listId).size());
    }

    @Test
    public void selectAllTogglesAndDeletesEveryWord() {
        // No app is started here. The three words are inserted with clip ids "c" + name so that
        // newList can look up their clip ids.
        dao = new DAO_Factory(org.robolectric.RuntimeEnvironment.getApplication());
        List<WordsDTO> words = new ArrayList<>();
        for (String name : new String[] {"Hallo", "Danke", "Tschüss"}) {
            WordsDTO word = new WordsDTO();
            word.word = name;
            word.clip_id = "c" + name;
            word.package_id = "0";
            words.add(word);
        }
        dao.insertWordList(words);
        listId = newList("Reise", "Hallo", "Danke", "Tschüss");
        // The screen is opened directly with the JumpKey, Title and ParentId extras it reads.
        Intent open = new Intent().putExtra("JumpKey", "LearningList").putExtra("Title", "Reise").putExtra("ParentId", listId);
        LearningListDetailsActivity details = Robolectric.buildActivity(LearningListDetailsActivity.class, open).setup().get();
        // Checking one row opens the action mode. Select all then counts all 3 in the title.
        row(details, 1).findViewById(R.id.history_checkBox).performClick();
        selectAll(details);
        assertEquals("ausgewählt: 3", details.mMode.getTitle());
        selectAll(details); // everything selected: a second tap deselects and ends the mode
        assertNull(details.mMode);
        assertTrue(LearningListDetailsAdapter.selectedItems.isEmpty());

        // After the mode has ended, one check plus select all plus delete empties both the adapter
        // and the database.
        row(details, 0).findViewById(R.id.history_checkBox).performClick();
        selectAll(details);
        MenuBuilder menu = (MenuBuilder) details.mMode.getMenu();
        menu.performItemAction(menu.findItem(R.id.action_delete), 0);
        TestSupport.idle();
        assertEquals(0, details.adapter.getItemCount());
        assertTrue(dao.getWordsLearningList(listId).isEmpty());
    }

    @Test
    public void scrollingKeepsEachWordsSwitchState() {
        dao = new DAO_Factory(org.robolectric.RuntimeEnvironment.getApplication());
        List<WordsDTO> words = new ArrayList<>();
        // 30 words named "Wort 10" to "Wort 39" with clip ids c0 to c29. Only c0 is switched off
        // before the screen opens.
        String[] names = new String[30];
        for (int i = 0; i < names.length; i++) {
            WordsDTO word = new WordsDTO();
            word.word = names[i] = "Wort " + (10 + i);
            word.clip_id = "c" + i;
            word.package_id = "0";
            words.add(word);
        }
        dao.insertWordList(words);
        listId = newList("Lang", names);
        dao.updateStateLearningListDetails("c0", listId, 0);
        Intent open = new Intent().putExtra("JumpKey", "LearningList").putExtra("Title", "Lang").putExtra("ParentId", listId);
        LearningListDetailsActivity details = Robolectric.buildActivity(LearningListDetailsActivity.class, open).setup().get();
        RecyclerView recycler = ((DragListView) details.findViewById(R.id.history_list)).getRecyclerView();
        // 40 steps of 60 px scroll well past one screen, so row holders are reused for other
        // words. The stored statuses must stay unchanged: c0 off and every other word on.
        for (int i = 0; i < 40; i++) {
            recycler.scrollBy(0, 60); // rows scrolled out are bound again to other words
        }
        assertEquals(0, dao.getStatusLearningListDetails("c0", listId));
        for (int i = 1; i < names.length; i++) {
            assertEquals(1, dao.getStatusLearningListDetails("c" + i, listId));
        }
    }

    private static void selectAll(LearningListDetailsActivity details) {
        // Select all uses the action mode's menu item, so the mode must already be open.
        MenuBuilder menu = (MenuBuilder) details.mMode.getMenu();
        menu.performItemAction(menu.findItem(R.id.action_select), 0);
        for (int i = 0; i < details.adapter.getItemCount(); i++) {
            row(details, i); // the rows bind as they are laid out again
        }
    }

    /**
     * Creates the list and finds its id by name. It then stores each word with index_list equal to
     * its argument position and its clip id looked up by word, so the words must already be in the
     * word table.
     */
    private int newList(String name, String... words) {
        LearningListDTO list = new LearningListDTO();
        list.name = name;
        dao.addLearningList(List.of(list));
        int id = dao.getLearningListId(name);
        for (int i = 0; i < words.length; i++) {
            LearningListDetailsDTO item = new LearningListDetailsDTO();
            item.wordlist_id = words[i];
            item.gesture_id = dao.getClipId(words[i]);
            item.package_id = "0";
            item.parent_id = id;
            item.index_list = i;
            dao.addWordsToLearningList(item);
        }
        return id;
    }

    static View row(LearningListDetailsActivity details, int position) {
        RecyclerView recycler = ((DragListView) details.findViewById(R.id.history_list)).getRecyclerView();
        // Measures exactly 480 by 2000 px and lays out before the lookup.
        // findViewHolderForAdapterPosition returns null for a position that is not laid out, so
        // the position must fall within that height.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 2000);
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    static List<String> shown(LearningListDetailsActivity details) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < details.adapter.getItemCount(); i++) {
            // Reads each row's shown title in adapter order, which follows the screen's current
            // sort.
            names.add(((TextView) row(details, i).findViewById(R.id.history_title)).getText().toString());
        }
        return names;
    }

    static List<String> words(List<WordsDTO> list) {
        List<String> names = new ArrayList<>();
        // Keeps only the word of each DTO, preserving order.
        for (WordsDTO word : list) {
            names.add(word.word);
        }
        return names;
    }
}

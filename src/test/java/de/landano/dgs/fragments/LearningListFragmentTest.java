/*
 * Works the learning-list screen through its add dialog, row checkboxes and action mode: adding,
 * renaming, deleting and searching lists, and their sort order. setUp starts the app and opens the
 * screen anew for each test. typeAndOk fills the latest AlertDialog and presses OK, check builds a
 * row through the adapter and clicks its checkbox, and actionItem runs a menu item of
 * fragment.mMode, so a row must be checked before actionItem. Each helper idles the main looper so
 * posted work ends before the next assertion.
 */
package de.landano.dgs.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import de.landano.dgs.MainActivity;
import de.landano.dgs.R;
import de.landano.dgs.TestSupport;
import de.landano.dgs.database.DAO_Factory;
import de.landano.dgs.dto.LearningListDTO;
import de.landano.dgs.dto.LearningListDetailsDTO;

@RunWith(RobolectricTestRunner.class)
public class LearningListFragmentTest {

    @Rule
    public final TestSupport.CmsRule cms = new TestSupport.CmsRule();
    private MainActivity main;
    private LearningListFragment fragment;

    @Before
    public void setUp() throws Exception {
        main = TestSupport.startApp();
        fragment = openLists(main);
    }

    /** Drawer entry 1, "Lernlisten". */
    public static LearningListFragment openLists(MainActivity main) {
        return TestSupport.openDrawerItem(main, 1);
    }

    @Test
    public void addRenameDeleteAndSearchLists() {
        for (String name : new String[] {"Verben", "Tiere", "10", "9", "Ärzte"}) {
            add(name);
        }
        // Words come first and numbers after them in numeric order, 9 before 10; Ärzte comes
        // before Tiere, as it would not by plain character codes.
        assertEquals(List.of("Ärzte", "Tiere", "Verben", "9", "10"), shown());
        // Names compare without regard to case, so vERBEN is refused as taken; a name of only
        // spaces counts as empty, and the count stays 5.
        add("vERBEN");
        assertEquals(main.getString(R.string.item_with_same_name), ShadowToast.getTextOfLatestToast());
        add("  ");
        assertEquals(main.getString(R.string.empty_item), ShadowToast.getTextOfLatestToast());
        assertEquals(5, new DAO_Factory(main).getLearningList().size());

        // select "Tiere", rename it through the action mode
        check(1);
        // Row 1, checked above, is Tiere in the order shown; the edit item renames the checked
        // list.
        actionItem(R.id.action_edit_menu);
        typeAndOk("Farben");
        assertEquals(List.of("Ärzte", "Farben", "Verben", "9", "10"), shown());

        shadowOf(main).clickMenuItem(R.id.action_search);
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        SearchView search = (SearchView) toolbar.getMenu().findItem(R.id.action_search).getActionView();
        // BEN matches inside names and regardless of case.
        search.setQuery("BEN", false);
        assertEquals(List.of("Farben", "Verben"), shown());
        search.setQuery("", false);
        assertEquals(5, shown().size());

        // a word in "Verben", then delete both lists
        DAO_Factory dao = new DAO_Factory(main);
        LearningListDetailsDTO item = new LearningListDetailsDTO();
        item.wordlist_id = "Hallo";
        item.gesture_id = "1001";
        item.package_id = "0";
        // The word goes into Verben through its id, so deleting Verben must also remove it.
        item.parent_id = dao.getLearningListId("Verben");
        dao.addWordsToLearningList(item);
        // Rows 2 and 3 are Verben and 9 in the current order.
        check(2);
        check(3);
        actionItem(R.id.action_delete_menu);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        assertEquals(List.of("Ärzte", "Farben", "10"), shown());
        assertEquals(3, dao.getLearningList().size());
        // The words of a deleted list are removed with it.
        assertTrue(dao.getWordsLearningList(item.parent_id).isEmpty());
    }

    @Test
    public void manyListsWithMixedNamesSortWordsFirstThenNumbers() {
        DAO_Factory dao = new DAO_Factory(main);
        List<String> expected = new ArrayList<>();
        for (char letter = 'A'; letter <= 'M'; letter++) {
            expected.add("Lektion " + letter);
        }
        for (int number = 1; number <= 19; number++) {
            expected.add(String.valueOf(number));
        }
        for (String name : expected.subList(1, expected.size())) {
            LearningListDTO list = new LearningListDTO();
            list.name = name;
            dao.addLearningList(List.of(list));
        }
        add("Lektion A"); // the 32nd list, sorted with the others
        assertEquals(expected, shown());
    }

    @Test
    public void renameRefusesTakenAndEmptyNamesButTakesACaseChange() {
        add("Verben");
        add("Tiere");
        // Row 0 is Tiere; renaming it to a name taken in another case, or to nothing, leaves both
        // lists unchanged and ends the action mode.
        for (String name : new String[] {"VERBEN", ""}) {
            check(0);
            actionItem(R.id.action_edit_menu);
            typeAndOk(name);
            assertEquals(List.of("Tiere", "Verben"), shown());
            assertNull(fragment.mMode);
        }
        // Only the last refusal's toast is checked here.
        assertEquals(main.getString(R.string.empty_item), ShadowToast.getTextOfLatestToast());
        // Resetting clears earlier toasts so the assertNull below sees only what the case change
        // shows.
        ShadowToast.reset();
        check(0);
        actionItem(R.id.action_edit_menu);
        // Renaming a list to its own name in another case is accepted without a toast.
        typeAndOk("tiere");
        assertEquals(List.of("tiere", "Verben"), shown());
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    private void add(String name) {
        shadowOf(main).clickMenuItem(R.id.action_add);
        typeAndOk(name);
    }

    private void typeAndOk(String name) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
    }

    private void check(int row) {
        ListView list = main.findViewById(R.id.learningList_listview);
        View view = list.getAdapter().getView(row, null, list); // the row as the list binds it
        view.findViewById(R.id.learningList_checkBox).performClick();
        TestSupport.idle();
    }

    private void actionItem(int id) {
        // mMode is the action mode the checked row started; the rename test shows it is null once
        // the mode ends.
        MenuBuilder menu = (MenuBuilder) fragment.mMode.getMenu();
        menu.performItemAction(menu.findItem(id), 0);
        TestSupport.idle();
    }

    private List<String> shown() {
        ListView list = main.findViewById(R.id.learningList_listview);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(((LearningListDTO) list.getAdapter().getItem(i)).name);
        }
        return names;
    }
}

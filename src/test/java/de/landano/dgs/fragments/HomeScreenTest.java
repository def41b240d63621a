/*
 * Drives the home screen of MainActivity against a local CMS server: the fetch of packages and
 * free words at first start, the package spinner that filters the word list, the search with its
 * switch between contains and begins-with, long press and tap on results, and the dialog that
 * changes the server URL. Helpers open the toolbar search view, read word names from a list past
 * its header rows or plain strings from the search adapter, and start a second server with a
 * words.tsv the test chooses. tearDown resets the static ListFragment_New.isBeginnig so a value
 * left by one test does not reach the next.
 */
package de.landano.dgs.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import de.landano.dgs.MainActivity;
import de.landano.dgs.activities.LearningListActivity;
import de.landano.dgs.R;
import de.landano.dgs.TestSupport;
import de.landano.dgs.cms.CmsServer;
import de.landano.dgs.configuration.LocalPreferences;
import de.landano.dgs.database.DAO_Factory;
import de.landano.dgs.dto.PackageDTO;
import de.landano.dgs.dto.WordsDTO;
import de.landano.dgs.utils.FileUtils;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {

    @Rule
    public final TestSupport.CmsRule cms = new TestSupport.CmsRule();

    @After
    public void tearDown() {
        ListFragment_New.isBeginnig = false;
    }

    @Test
    public void firstStartFetchesPackagesAndFreeWordsThenSyncs() {
        MainActivity main = TestSupport.startApp();
        DAO_Factory dao = new DAO_Factory(main);
        // Four packages, and all four words of the free package "0", arrive without any user
        // action.
        assertEquals(4, dao.getPackageList().size());
        assertEquals(4, dao.getWordsByPackage("0", false).size());
        assertTrue(cms.server.getDeviceMappings().isEmpty());

        ListView list = main.findViewById(R.id.list_view);
        // One header row plus the four words; the header is why the first word is read at position
        // 1.
        assertEquals(1 + 4, list.getAdapter().getCount());
        assertEquals(1, list.getHeaderViewsCount());
        assertEquals("Danke", ((WordsDTO) list.getAdapter().getItem(1)).word);
        assertEquals("1430000000", LocalPreferences.getLastUpdateDate());
    }

    @Test
    public void spinnerOffersAllAndPurchasedPackagesAndFiltersWords() {
        MainActivity main = TestSupport.startApp();
        // a word of a package that is not bought lies in the database too
        WordsDTO other = new WordsDTO();
        other.clip_id = "3001";
        other.package_id = "2";
        other.word = "Baum";
        new DAO_Factory(main).insertWordList(new ArrayList<>(List.of(other)));

        Spinner spinner = main.findViewById(R.id.spinner_package_selection);
        // Two entries: the default entry for all words and the one purchased package, Kostenlos;
        // package 2 has a word in the database but no entry.
        assertEquals(2, spinner.getAdapter().getCount());
        assertEquals(main.getString(R.string.default_selection), ((PackageDTO) spinner.getAdapter().getItem(0)).title);
        assertEquals("Kostenlos", ((PackageDTO) spinner.getAdapter().getItem(1)).title);

        // idle runs the work the selection posts on the main looper before the list is read.
        spinner.setSelection(1);
        TestSupport.idle();
        assertEquals(List.of("Danke", "Hallo", "Mädchen", "Tschüss"), words(main.findViewById(R.id.list_view)));
        spinner.setSelection(0);
        TestSupport.idle();
        // Entry 0 shows every word in the database in alphabetical order, so Baum comes first.
        assertEquals(List.of("Baum", "Danke", "Hallo", "Mädchen", "Tschüss"), words(main.findViewById(R.id.list_view)));
    }

    @Test
    public void searchContainsOrBeginsWithAndLongPressAddsToLearningList() {
        MainActivity main = TestSupport.startApp();
        SearchView search = openSearch(main);
        ListView results = main.findViewById(R.id.list_view_search);

        // "h" matches anywhere in a word and regardless of case: Hallo, Mädchen and Tschüss, not
        // Danke. The first click of action_start narrows to words beginning with h, the second
        // returns to contains, giving 3 results again.
        search.setQuery("h", false);
        assertEquals(List.of("Hallo", "Mädchen", "Tschüss"), names(results.getAdapter()));
        shadowOf(main).clickMenuItem(R.id.action_start);
        assertEquals(List.of("Hallo"), names(results.getAdapter()));
        shadowOf(main).clickMenuItem(R.id.action_start);
        assertEquals(3, results.getAdapter().getCount());

        // Position 1 is Mädchen; the started intent carries the action "Add" and the whole word
        // object.
        results.getOnItemLongClickListener().onItemLongClick(results, null, 1, 1);
        Intent add = shadowOf(main).getNextStartedActivity();
        assertEquals(LearningListActivity.class.getName(), add.getComponent().getClassName());
        assertEquals("Add", add.getStringExtra("action"));
        assertEquals("Mädchen", ((WordsDTO) add.getSerializableExtra("word_dto")).word);

        // A query with no result hides the result list and shows the home list again.
        search.setQuery("?", false);
        assertEquals(View.GONE, results.getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.list_view).getVisibility());
    }

    @Test
    public void tappedSearchResultPlaysThatWordAmongWordsOfTheSameName() throws Exception {
        MainActivity main = TestSupport.startApp();
        // A second word named Hallo with its own clip, so the search shows the name twice.
        WordsDTO twin = new WordsDTO();
        twin.clip_id = "1099";
        twin.package_id = "0";
        twin.word = "Hallo";
        new DAO_Factory(main).insertWordList(new ArrayList<>(List.of(twin)));
        for (String clip : new String[] {"1001", "1099"}) {
            // A one-byte file at each clip's download path puts both clips on disk.
            Files.write(new File(FileUtils.getSingleDownloadFilePath(clip, "0")).toPath(), new byte[] {1});
        }
        openSearch(main).setQuery("Hallo", false);
        ListView results = main.findViewById(R.id.list_view_search);
        assertEquals(List.of("Hallo", "Hallo"), names(results.getAdapter()));
        shadowOf(results).performItemClick(1);
        TestSupport.idle();
        // Tapping the second Hallo starts playback with Position 1, its index among the words of
        // that name.
        assertEquals(1, shadowOf(main).getNextStartedActivity().getIntExtra("Position", -1));
    }

    @Test
    public void noWordOnTheServerIsFetchedOnceNotOverAndOver() throws Exception {
        // A server whose words.tsv has only its header line, so a fetch finds no word.
        CmsServer empty = cmsWithWords(false, "");
        try {
            // Preferences are initialised before setBaseUrl, and the URL is set before the start,
            // so the first fetch already goes to the empty server.
            LocalPreferences.Init(RuntimeEnvironment.getApplication());
            LocalPreferences.setBaseUrl("http://127.0.0.1:" + empty.getPort());
            TestSupport.startApp();
            TestSupport.idle();
            int toasts = ShadowToast.shownToastCount(); // each fetch ends in a sync, which tells its result
            TestSupport.idle();
            // No new toast after a second idle means no further fetch and sync were started.
            assertEquals(toasts, ShadowToast.shownToastCount());
        } finally {
            empty.stop();
        }
    }

    @Test
    public void switchingTheServerReloadsTheWordsFromIt() throws Exception {
        MainActivity main = TestSupport.startApp();
        // Adds one tab-separated row, the word Bitte with clip 1005 in package 0, after the usual
        // words.
        CmsServer other = cmsWithWords(true, "1005\t0\tBitte\t1400000000\t1400000000\t0\n");
        try {
            DialogFragment dialog = openSwitchDialog(main);
            String url = "http://127.0.0.1:" + other.getPort();
            ((EditText) dialog.getDialog().findViewById(R.id.edit_text_new_url)).setText(url);
            // OK saves the typed URL, closes the dialog and reloads the words; Bitte then sorts
            // first in the home list.
            dialog.getDialog().findViewById(R.id.button_ok).performClick();
            TestSupport.idle();

            assertEquals(url, LocalPreferences.getCurrentBaseUrl());
            assertFalse(dialog.isAdded());
            assertEquals(List.of("Bitte", "Danke", "Hallo", "Mädchen", "Tschüss"), words(main.findViewById(R.id.list_view)));
        } finally {
            other.stop();
        }
    }

    @Test
    public void erasingATypedServerKeepsTheCurrentOne() {
        MainActivity main = TestSupport.startApp();
        String current = LocalPreferences.getCurrentBaseUrl();
        DialogFragment dialog = openSwitchDialog(main);
        EditText field = dialog.getDialog().findViewById(R.id.edit_text_new_url);
        // Typing and then erasing leaves an empty field; OK with it must not replace the URL in
        // use.
        field.setText("h");
        field.setText("");
        dialog.getDialog().findViewById(R.id.button_ok).performClick();
        TestSupport.idle();
        assertEquals(current, LocalPreferences.getCurrentBaseUrl());
    }

    /** A stand-in of the given words.tsv: its header, then the stand-in's own words if {@code all}, then {@code more}. */
    private static CmsServer cmsWithWords(boolean all, String more) throws Exception {
        // A fresh temp directory holds copies of packages.tsv and clip.bin and a new words.tsv.
        // With all false only the header is kept: substring up to indexOf('\n') + 1 includes the
        // first newline, so more starts on its own line, and cmsWithWords(false, "") yields a file
        // of just that header. Port 0 is passed and the port in use is read back with getPort.
        File data = Files.createTempDirectory("cms").toFile();
        for (String name : new String[]{"packages.tsv", "clip.bin"}) {
            Files.copy(new File("stubs/cms/data", name).toPath(), new File(data, name).toPath());
        }
        String words = Files.readString(new File("stubs/cms/data/words.tsv").toPath(), StandardCharsets.UTF_8);
        Files.writeString(new File(data, "words.tsv").toPath(),
                (all ? words : words.substring(0, words.indexOf('\n') + 1)) + more, StandardCharsets.UTF_8);
        return CmsServer.start(0, data, TestSupport.KEY);
    }

    private static DialogFragment openSwitchDialog(MainActivity main) {
        // This query opens the dialog tagged switch_url_dialog instead of searching; idle lets its
        // transaction commit before the lookup.
        openSearch(main).setQuery("20121958", false);
        TestSupport.idle();
        DialogFragment dialog = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("switch_url_dialog");
        assertNotNull(dialog);
        return dialog;
    }

    private static SearchView openSearch(MainActivity main) {
        // The menu click alone does not show the field; expanding the action view does, and that
        // view is the SearchView returned.
        shadowOf(main).clickMenuItem(R.id.action_search);
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        toolbar.getMenu().findItem(R.id.action_search).expandActionView();
        return (SearchView) toolbar.getMenu().findItem(R.id.action_search).getActionView();
    }

    private static List<String> words(ListView list) {
        List<String> words = new ArrayList<>();
        // Starting at getHeaderViewsCount skips header rows, since the adapter counts them among
        // its positions.
        for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount(); i++) {
            words.add(((WordsDTO) list.getAdapter().getItem(i)).word);
        }
        return words;
    }

    private static List<String> names(ListAdapter adapter) {
        List<String> names = new ArrayList<>();
        // The search adapter's items are plain strings, not WordsDTO.
        for (int i = 0; i < adapter.getCount(); i++) {
            names.add((String) adapter.getItem(i));
        }
        return names;
    }
}

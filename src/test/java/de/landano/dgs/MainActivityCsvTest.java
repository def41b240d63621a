/*
 * Robolectric tests of exporting and importing learning lists as CSV through the settings screen,
 * using the local CMS server and the emulated external storage. Lists go straight into the
 * database through DAO_Factory, the export and import buttons are clicked as a user would, and the
 * results are compared through the lists() summary. The first test checks a full round trip. The
 * second checks the message for an empty export, the question asked before importing when lists
 * already exist, reading of the six-column iOS format, and the rejection of a file that is not
 * CSV.
 */
package de.landano.dgs;

import static de.landano.dgs.fragments.SettingFragmentTest.latestAlert;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import de.landano.dgs.database.DAO_Factory;
import de.landano.dgs.dto.LearningListDTO;
import de.landano.dgs.dto.LearningListDetailsDTO;
import de.landano.dgs.fragments.SettingFragment;
import de.landano.dgs.fragments.SettingFragmentTest;

@RunWith(RobolectricTestRunner.class)
public class MainActivityCsvTest {

    @Rule
    public final TestSupport.CmsRule cms = new TestSupport.CmsRule();
    private MainActivity main;
    private DAO_Factory dao;

    @Before
    public void setUp() throws Exception {
        main = TestSupport.startApp();
        // Granting storage access up front lets export and import go ahead without a permission
        // dialog.
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        dao = new DAO_Factory(main);
    }

    /**
     * clipAndWord holds pairs of clip id and word. For example ("1001","Hallo","1004","Tschüss")
     * adds two items with index_list 0 and 1. An odd count makes clipAndWord[i + 1] go out of
     * bounds. Each item uses the id that list holds after addLearningList.
     */
    private void addList(String name, String... clipAndWord) {
        LearningListDTO list = new LearningListDTO();
        list.name = name;
        dao.addLearningList(List.of(list));
        for (int i = 0; i < clipAndWord.length; i += 2) {
            LearningListDetailsDTO item = new LearningListDetailsDTO();
            item.parent_id = list._id;
            item.gesture_id = clipAndWord[i];
            item.wordlist_id = clipAndWord[i + 1];
            item.package_id = "0";
            item.index_list = i / 2;
            dao.addWordsToLearningList(item);
        }
    }

    /** name -> its words, e.g. "Gruß: Hallo Danke". */
    private List<String> lists() {
        List<String> out = new ArrayList<>();
        for (LearningListDTO list : dao.getLearningList()) {
            StringBuilder b = new StringBuilder(list.name + ":");
            for (LearningListDetailsDTO item : dao.getWordsLearningList(list._id)) {
                b.append(' ').append(item.gesture_id).append('=').append(item.wordlist_id);
            }
            out.add(b.toString());
        }
        return out;
    }

    /**
     * Depth-first search that returns the first ListView in the view tree, or null if there is
     * none.
     */
    private static ListView findList(View view) {
        if (view instanceof ListView) return (ListView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = findList(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Taps import in the settings and the file in the chooser, which opens on the external storage. */
    private void importFile(SettingFragment settings, String name) {
        settings.getView().findViewById(R.id.setting_import).performClick();
        TestSupport.idle();
        // The file chooser is the newest alert, and its ListView lists the file names.
        ListView files = findList(latestAlert().getWindow().getDecorView());
        for (int i = 0; i < files.getAdapter().getCount(); i++) {
            // Clicks every entry equal to the name; with unique names that is exactly one.
            if (files.getAdapter().getItem(i).equals(name)) shadowOf(files).performItemClick(i);
        }
        TestSupport.idle();
    }

    @Test
    public void exportWritesTheListsAndImportRebuildsThem() throws Exception {
        // The comma in the name makes the export quote its fields.
        addList("Gruß, Abschied", "1001", "Hallo", "1004", "Tschüss");
        addList("Dank", "1002", "Danke");
        List<String> before = lists();
        SettingFragment settings = SettingFragmentTest.openSettings(main);
        settings.getView().findViewById(R.id.setting_export).performClick();
        TestSupport.idle();
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        assertEquals(main.getString(R.string.export_success), ShadowToast.getTextOfLatestToast());
        // Matches the export file name built from the date-time stamp; exactly one file is
        // expected.
        File[] out = Environment.getExternalStorageDirectory().listFiles((d, n) -> n.matches("DGS-Lernlisten_\\d{8}_\\d{6}\\.csv"));
        assertEquals(1, out.length);
        List<String> lines = Files.readAllLines(out[0].toPath(), StandardCharsets.UTF_8);
        // One header line plus one row per item: two in the first list and one in the second.
        assertEquals(3 + 1, lines.size());
        assertEquals("\"LearningListId\",\"LearningListName\",\"GestureId\",\"GestureName\",\"GestureUrl\",\"PackageId\","
                + "\"MainListId\",\"DetailListId\",\"ParentId\"", lines.get(0));
        // The second row is Tschüss, the second item of list 1, with detail id 2 and parent 1. Its
        // video URL uses the local server's port, which changes from run to run and is matched
        // with \d+.
        assertTrue(lines.get(2), lines.get(2).matches("\"1\",\"Gruß, Abschied\",\"1004\",\"Tschüss\",\"http://127.0.0.1:\\d+"
                + "/videos/1004.mp4\",\"0\",\"1\",\"2\",\"1\""));

        // Children are removed before their parent. With no lists left, the import below runs
        // without asking first.
        for (LearningListDTO list : dao.getLearningList()) {
            dao.removeChildLearningList(list._id);
            dao.removeParentLearningList(list._id);
        }
        importFile(settings, out[0].getName());
        assertEquals(main.getString(R.string.import_success), ShadowToast.getTextOfLatestToast());
        // The same names, items and order as before the export.
        assertEquals(before, lists());
    }

    @Test
    public void exportNeedsListsImportAsksFirstTakesIosFilesAndOnlyCsv() throws Exception {
        SettingFragment settings = SettingFragmentTest.openSettings(main);
        settings.getView().findViewById(R.id.setting_export).performClick();
        // With no lists, export stops at once with a toast and shows no dialog.
        assertEquals(main.getString(R.string.export_fail_empty), ShadowToast.getTextOfLatestToast());

        addList("Dank", "1002", "Danke");
        File dir = Environment.getExternalStorageDirectory();
        // the iOS format: 6 columns, \; for a comma; an unknown clip id is found by the word, an entry known by neither
        // is left out, and so are a blank line and a short row
        Files.write(new File(dir, "ios.csv").toPath(), List.of(
                "LearningListId,LearningListName,GestureId,GestureName,GestureUrl,PackageId",
                "4,Freunde\\;Leute,1003,Mädchen,,0", "", "4,Freunde\\;Leute,77,Hallo,,0", "4,Freunde\\;Leute,78,Unbekannt,,0", "4,Freunde"),
                StandardCharsets.UTF_8);
        importFile(settings, "ios.csv");
        // Because "Dank" already exists, the import asks first with utils_import_message.
        assertEquals(main.getString(R.string.utils_import_message), shadowOf(latestAlert()).getMessage().toString());
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        assertEquals(main.getString(R.string.import_success), ShadowToast.getTextOfLatestToast());
        // "Freunde\;Leute" becomes "Freunde,Leute". Clip 1003 is kept. The unknown clip 77 is
        // matched by its word Hallo to 1001. 78 "Unbekannt" is dropped, as are the blank line and
        // the short row. The new list is added after "Dank".
        assertEquals(List.of("Dank: 1002=Danke", "Freunde,Leute: 1003=Mädchen 1001=Hallo"), lists());

        // Calls the chooser's callback directly with a .txt file; it is rejected with the
        // csv_file_validation toast.
        main.onSelectDirectory(dir.getPath(), "Import", new File(dir, "liste.txt").getPath());
        assertEquals(main.getString(R.string.csv_file_validation), ShadowToast.getTextOfLatestToast());
    }
}

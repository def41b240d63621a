/*
 * Checks that a database file written earlier in an older shape, with a given user version, is
 * upgraded when the app or a DBHelper opens it, keeping its rows and filling added columns with
 * defaults. Each test writes the file with createDb before anything opens the database, then reads
 * back through DAO_Factory and, where the app is started, through the home list and the
 * learning-list screen. The last test places an older database under external storage and checks
 * that its lists are copied in at first start, and that a later start does not bring them back
 * after the user deleted them.
 */
package de.landano.dgs.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.widget.ListView;


import java.io.File;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import de.landano.dgs.MainActivity;
import de.landano.dgs.R;
import de.landano.dgs.TestSupport;
import de.landano.dgs.configuration.LocalPreferences;
import de.landano.dgs.dto.LearningListDTO;
import de.landano.dgs.dto.LearningListDetailsDTO;
import de.landano.dgs.dto.WordsDTO;

@RunWith(RobolectricTestRunner.class)
public class DBHelperTest {

    /** The tables as version 2 had them: the DTOs' columns without those onUpgrade adds. */
    static final String[] V2 = {
            "CREATE TABLE packages (package_id VARCHAR PRIMARY KEY NOT NULL, title VARCHAR, description VARCHAR,"
                    + " wnv_count VARCHAR, package_store_id VARCHAR, downloadState INTEGER, purchaseState INTEGER,"
                    + " package_size FLOAT)",
            "CREATE TABLE words (clip_id VARCHAR PRIMARY KEY NOT NULL, package_id VARCHAR NOT NULL, word VARCHAR,"
                    + " video VARCHAR, change_type VARCHAR)",
            "CREATE TABLE wordlist (_id INTEGER PRIMARY KEY AUTOINCREMENT, name VARCHAR NOT NULL)",
            "CREATE TABLE wordlist_item (_id INTEGER PRIMARY KEY AUTOINCREMENT, wordlist_id VARCHAR NOT NULL,"
                    + " gesture_id VARCHAR NOT NULL, package_id VARCHAR NOT NULL, parent_id INTEGER NOT NULL)",
            "INSERT INTO words VALUES ('2001', '1', 'Familie', 'v/2001.mp4', 'new')",
            "INSERT INTO wordlist VALUES (7, 'Alltag')",
            "INSERT INTO wordlist_item VALUES (3, 'Familie', '2001', '1', 7)"};

    @Rule
    public final TestSupport.CmsRule cms = new TestSupport.CmsRule();
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Writes the file with the framework's SQLiteDatabase, without DBHelper, so that DBHelper
     * later finds the given user version and upgrades from it. mkdirs is needed because the
     * database directory or the external path may not exist yet. Statements run in the order
     * given, so tables must come before their inserts; the connection is closed so the app opens
     * the file afresh.
     */
    static void createDb(File file, int version, String... sql) {
        file.getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        for (String s : sql) {
            db.execSQL(s);
        }
        db.setVersion(version);
        db.close();
    }

    @Test
    public void version2DatabaseOpensUpgradedWithItsRows() {
        // Version 2 lacks downloadState on words and status and index_list on wordlist_item, so
        // starting the app has to add all three.
        createDb(app.getDatabasePath("gesturedata.sqlite"), 2, V2);
        MainActivity main = TestSupport.startApp();
        DAO_Factory dao = new DAO_Factory(main);

        // The old row had no downloadState, so -1 shows the column was added with -1 for rows
        // already there.
        assertEquals(-1, word(dao, "2001").downloadState);
        assertEquals("Familie", word(dao, "2001").word);
        ListView home = main.findViewById(R.id.list_view);
        // Position 0 of the home list is its header, so the first word sits at 1.
        assertEquals("Familie", ((WordsDTO) home.getAdapter().getItem(1)).word);
        LearningListDetailsDTO item = dao.getWordsLearningList(7).get(0);
        assertEquals("Familie", item.wordlist_id);
        // 1 and -1 are the defaults the upgrade gives rows that existed before these columns.
        assertEquals(1, item.status);
        assertEquals(-1, item.index_list);
        assertEquals("Alltag", showLearningLists(main).get(0).name);
    }

    @Test
    public void version3DatabaseOnlyGetsTheDownloadState() {
        // clone copies only the array, but Strings are immutable, so V2 stays unchanged for the
        // other tests.
        String[] v3 = V2.clone();
        // String.replace swaps every ")", and this table statement has only its closing one, so
        // the two columns are appended just before it.
        v3[3] = v3[3].replace(")", ", status INTEGER DEFAULT '1', index_list INTEGER DEFAULT '-1')");
        // Values 0 and 5 differ from the defaults 1 and -1, so reading them back shows the upgrade
        // from 3 left these columns alone.
        v3[6] = "INSERT INTO wordlist_item VALUES (3, 'Familie', '2001', '1', 7, 0, 5)";
        createDb(app.getDatabasePath("gesturedata.sqlite"), 3, v3);
        DBHelper helper = new DBHelper(app);
        DAO_Factory dao = new DAO_Factory(app, helper);

        assertEquals(-1, word(dao, "2001").downloadState);
        LearningListDetailsDTO item = dao.getWordsLearningList(7).get(0);
        assertEquals(0, item.status);
        assertEquals(5, item.index_list);
        // 4 is the version DBHelper upgrades to, here and in the next test.
        assertEquals(4, helper.getReadableDatabase().getVersion());
        helper.close();
    }

    @Test
    public void databaseWithoutLearningListsGetsThemAndTheDownloadState() {
        // Only the packages and words tables and the one word, at version 1, so the upgrade must
        // also create the learning-list tables, which then hold no list.
        createDb(app.getDatabasePath("gesturedata.sqlite"), 1, V2[0], V2[1], V2[4]);
        DBHelper helper = new DBHelper(app);
        DAO_Factory dao = new DAO_Factory(app, helper);

        assertEquals(-1, word(dao, "2001").downloadState);
        assertEquals(0, dao.getLearningList().size());
        assertEquals(4, helper.getReadableDatabase().getVersion());
        helper.close();
    }

    @Test
    public void oldDatabaseListsAreCopiedAtFirstStartOnce() {
        // An older layout: integer ids, an is_internal flag, and a ZGESTURE table whose row 12
        // gives the clip id 1002 and name Danke that list item 9 points at through its Z_PK.
        File old = new File(Environment.getExternalStorageDirectory(),
                "Android/data/" + app.getPackageName() + "/files/gesturedata.sqlite");
        createDb(old, 1,
                "CREATE TABLE wordlist (_id INTEGER PRIMARY KEY, name TEXT, is_internal INTEGER)",
                "CREATE TABLE wordlist_item (_id INTEGER PRIMARY KEY, wordlist_id INTEGER, gesture_id INTEGER)",
                "CREATE TABLE ZGESTURE (Z_PK INTEGER PRIMARY KEY, ZID TEXT, ZNAME TEXT, ZPACKAGE TEXT)",
                "INSERT INTO wordlist VALUES (4, 'Schule', 0)",
                "INSERT INTO ZGESTURE VALUES (12, '1002', 'Danke', '10')",
                "INSERT INTO wordlist_item VALUES (9, 4, 12)");

        MainActivity main = TestSupport.startApp();
        LearningListDTO list = showLearningLists(main).get(0);
        assertEquals("Schule", list.name);
        // After the copy the copied flag is set and the app no longer counts as running for the
        // first time.
        assertTrue(LocalPreferences.getIsDBCopied());
        assertEquals(false, LocalPreferences.isFirstTimeRunning(main));
        DAO_Factory dao = new DAO_Factory(main);
        LearningListDetailsDTO item = dao.getWordsLearningList(list._id).get(0);
        assertEquals("Danke", item.wordlist_id);
        assertEquals("1002", item.gesture_id);
        assertEquals("0", item.package_id);

        // a list the user deleted stays deleted: a later start copies nothing again
        dao.removeChildLearningList(4);
        dao.removeParentLearningList(4);
        // finish and a new startApp stand for a later start of the app; dao still reads the same
        // database file.
        main.finish();
        TestSupport.startApp();
        // Both empty: removing by id 4 hit the copied list, so the copy kept its old id, and the
        // second start added nothing back.
        assertEquals(0, dao.getLearningList().size());
        assertEquals(0, dao.getWordsLearningList(4).size());
    }

    /**
     * Looks the word up in the full word list by clip id; findFirst().get() throws
     * NoSuchElementException when no word has that id, which fails the test.
     */
    static WordsDTO word(DAO_Factory dao, String clipId) {
        return dao.getWordList().stream().filter(w -> w.clip_id.equals(clipId)).findFirst().get();
    }

    /** Opens "Lernlisten" from the drawer and returns the lists it shows. */
    @SuppressWarnings("unchecked")
    static List<LearningListDTO> showLearningLists(MainActivity main) {
        // Drawer position 1 opens the learning lists; every adapter position from 0 is read and
        // cast to LearningListDTO, so a header row would fail the cast.
        TestSupport.openDrawerItem(main, 1);
        ListView list = main.findViewById(R.id.learningList_listview);
        List<LearningListDTO> shown = new java.util.ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            shown.add((LearningListDTO) list.getAdapter().getItem(i));
        }
        return shown;
    }
}

/*
 * Opens the app's ORMLite-backed SQLite database, creates its four tables when the database is
 * first created, and brings older schema versions up step by step when it is opened. It also
 * copies learning lists and their items from an older database file under the app's external files
 * folder into the current tables. Each old item's gesture is resolved through that file's ZGESTURE
 * table. The copy reads the old file with plain SQLite cursors, writes through DAO_Factory DAOs
 * tied to this helper, and records its progress in LocalPreferences.
 */
package de.landano.dgs.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import de.landano.dgs.configuration.LocalPreferences;
import de.landano.dgs.dto.LearningListDTO;
import de.landano.dgs.dto.LearningListDetailsDTO;
import de.landano.dgs.dto.PackageDTO;
import de.landano.dgs.dto.WordsDTO;
import de.landano.dgs.utils.Constants;
import de.landano.dgs.utils.FileUtils;
import de.landano.dgs.utils.Utils;

import java.io.File;
import java.sql.SQLException;

public class DBHelper extends OrmLiteSqliteOpenHelper {

    private static final String DB_NAME = Constants.DatabaseName;
    /**
     * Read only by checkdatabase; the helper itself is given only DB_NAME, not this path.
     */
    private static String DATABASE_PATH = Environment.getExternalStorageDirectory() + "/DGS/";
    /**
     * Raising this makes the next open call onUpgrade with the stored version as oldVersion; the
     * steps there cover versions below 3 and below 4.
     */
    private static final int DB_VERSION = 4;

    Context context;

    public DBHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
        this.context = context;
    }

    /**
     * Reports whether a file with the database name exists under DATABASE_PATH and logs the
     * result; it does not open the file.
     */
    private boolean checkdatabase() {
        String myPath = DATABASE_PATH + DB_NAME;
        File file = new File(myPath);
        boolean dbExist = file.exists();
        Utils.showLog("DB Exist : " + dbExist);
        return dbExist;
    }

    /**
     * Runs when the database has no version yet; createTableIfNotExists skips tables that already
     * exist. An SQLException is printed and swallowed, so a table that fails is left missing and
     * the open goes on.
     */
    @Override
    public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) {
        try {
            TableUtils.createTableIfNotExists(connectionSource, PackageDTO.class);
            TableUtils.createTableIfNotExists(connectionSource, WordsDTO.class);
            TableUtils.createTableIfNotExists(connectionSource, LearningListDTO.class);
            TableUtils.createTableIfNotExists(connectionSource, LearningListDetailsDTO.class);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Each block checks only oldVersion, so the steps chain: from version 2 both the below-3 and
     * the below-4 blocks run, and from version 3 only the words block runs.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        try {
            // Created first if absent; a wordlist_item table created here already has the columns
            // of the below-3 step, so that step only alters one that existed before.
            boolean itemsExisted = getDao(LearningListDetailsDTO.class).isTableExists();
            TableUtils.createTableIfNotExists(connectionSource, LearningListDTO.class);
            TableUtils.createTableIfNotExists(connectionSource, LearningListDetailsDTO.class);
            if (oldVersion < 3 && itemsExisted) {
                Dao<LearningListDetailsDTO, Integer> dao = getDao(LearningListDetailsDTO.class);
                // DEFAULT '1' gives rows that existed before the same status that a new
                // LearningListDetailsDTO starts with; the next statement gives existing rows an
                // index_list of -1.
                dao.executeRaw("ALTER TABLE `wordlist_item`  ADD  status INTEGER DEFAULT '1';");
                dao.executeRaw("ALTER TABLE `wordlist_item` ADD  index_list INTEGER DEFAULT '-1';");
                connectionSource.close();
            }
            if (oldVersion < 4) {
                Dao<WordsDTO, String> wordsDao = getDao(WordsDTO.class);
                // Adds the column behind WordsDTO.downloadState; rows already in words read -1
                // afterwards.
                wordsDao.executeRaw("ALTER TABLE `words`  ADD  downloadState INTEGER DEFAULT '-1';");
            }
        } catch (SQLException e) {
            // A failing statement ends the upgrade: the exception leaves onUpgrade, so the open
            // rolls it back and keeps the old version, and the next open tries again.
            e.printStackTrace();
            throw new android.database.SQLException(e.getMessage(), e);
        }
    }

    @Override
    public void close() {
        super.close();
    }

    /**
     * Migrates the learning lists of the old database under Android/data into the current one.
     */
    public void checkDatabaseExist(Context con, DBHelper helper) {

        // Folder of the older database: the app's files folder under Android/data on external
        // storage.
        String old_db_dir = Environment.getExternalStorageDirectory() + "/Android/data/"
                + context.getPackageName() + "/files/";

        File _old_db_dir = new File(old_db_dir);
        SQLiteDatabase db_old = null;
        Cursor c;
        // Initialised before any branch, because both the copy and the final first-run flag write
        // preferences.
        LocalPreferences.Init(con);

        // A missing folder or a missing file is not an error; either one skips straight to
        // clearing the first-run flag.
        if (_old_db_dir.exists()) {
            String old_db = Environment.getExternalStorageDirectory() + "/Android/data/"
                    + context.getPackageName() + "/files/" + DB_NAME;
            File _old_db = new File(old_db);

            if (_old_db.exists()) {
                try {
                    db_old = SQLiteDatabase.openOrCreateDatabase(_old_db, null);

                    // Lists are copied first, so the items copied next find their parent rows.
                    c = db_old.query("wordlist", new String[]{"_id", "name", "is_internal"},
                            null, null, null, null, null);
                    if (c.moveToFirst()) {
                        DAO_Factory daoFactory = new DAO_Factory(context, this);
                        do {
                            // A non-numeric id throws here, and the catch below ends the whole
                            // migration.
                            String _id = c.getString(0);
                            String name = c.getString(1);
                            LearningListDTO learningListDTO = new LearningListDTO();
                            learningListDTO._id = Integer.parseInt(_id);
                            learningListDTO.name = name;
                            // Kept under its old _id (create() would let the database pick
                            // another), as the items below refer to it by parent_id.
                            daoFactory.getLearningDao().executeRaw("INSERT INTO wordlist (_id, name) VALUES (?, ?)",
                                    String.valueOf(learningListDTO._id), learningListDTO.name);
                        } while (c.moveToNext());
                    }
                    if (c != null) {
                        c.close();
                    }

                    // Second pass: each old item is rebuilt by looking up its gesture in ZGESTURE
                    // three times.
                    Cursor cursor = db_old.query("wordlist_item", new String[]{"_id",
                                    "wordlist_id", "gesture_id"}, null, null, null, null, null
                    );
                    if (cursor.moveToFirst()) {
                        DAO_Factory daoFactory = new DAO_Factory(context, this);
                        do {
                            final String _id = cursor.getString(0);
                            final String wList_id = cursor.getString(1);

                            // The old item's gesture_id holds the gesture's Z_PK; this query turns
                            // it into the ZID stored in the new row.
                            c = db_old.rawQuery("SELECT ZID FROM ZGESTURE WHERE Z_PK = ?",
                                    new String[]{cursor.getString(2)}
                            );
                            String gestureId = "";
                            if (c.moveToFirst()) {
                                gestureId = c.getString(0);
                            }
                            c.close();

                            // The gesture's ZNAME becomes wordlist_id; when no gesture matches,
                            // wordlist_id stays unset.
                            c = db_old.rawQuery("SELECT ZNAME FROM ZGESTURE WHERE ZID = ?",
                                    new String[]{gestureId}
                            );
                            LearningListDetailsDTO listDetailsDTO = new LearningListDetailsDTO();
                            listDetailsDTO._id = Integer.parseInt(_id);
                            if (c.moveToFirst()) {
                                listDetailsDTO.wordlist_id = c.getString(0);
                                Utils.showLog(
                                        "Migrated into:: " + _id + " = " + listDetailsDTO.wordlist_id
                                );
                            }
                            listDetailsDTO.gesture_id = gestureId;
                            // Points at the _id kept for the list in the first pass.
                            listDetailsDTO.parent_id = Integer.parseInt(wList_id);
                            c.close();

                            c = db_old.rawQuery(
                                    "SELECT ZPACKAGE FROM ZGESTURE WHERE ZID = ?",
                                    new String[]{gestureId}
                            );
                            if (c.moveToFirst()) {
                                listDetailsDTO.package_id = FileUtils.getPackageId(c.getString(0));
                            }
                            c.close();

                            // createIfNotExists first looks the row up by its _id, so an item
                            // already present under that id is kept rather than inserted again.
                            daoFactory.getLearningListWordsDao().createIfNotExists(listDetailsDTO);

                        } while (cursor.moveToNext());
                    }
                    cursor.close();

                    if (db_old != null) {
                        db_old.close();
                    }
                    // Reached only when both passes finish; any exception jumps past it to the
                    // catch.
                    LocalPreferences.setIsDBCopied(true);
                } catch (Exception e) {
                    // Rows written before a failure stay in the new database, and the copied flag
                    // is not set.
                    e.printStackTrace();
                }
            }
        }
        // Cleared on every path, whether the old database was missing, copied, or failed partway.
        LocalPreferences.setisFirrstTimeRunning(con, false);

    }
}

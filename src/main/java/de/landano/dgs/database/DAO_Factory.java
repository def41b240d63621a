/*
 * Wraps ORMLite DAOs for packages, words, learning lists and learning-list entries, all taken from
 * one DBHelper shared per application context. Packages and words hold local state (purchaseState,
 * downloadState). The sync writers copy that state over from stored rows while replacing the
 * server fields, and word updates also delete stale video files through FileUtils. A learning
 * list's entries point to it by parent_id and to a word by gesture_id, which holds the word's
 * clip_id; index_list keeps their order. User text is bound through SelectArg rather than pasted
 * into the SQL.
 */
package de.landano.dgs.database;

import android.content.Context;
import android.text.TextUtils;

import androidx.core.util.Pair;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;

import de.landano.dgs.dto.LearningListDTO;
import de.landano.dgs.dto.LearningListDetailsDTO;
import de.landano.dgs.dto.PackageDTO;
import de.landano.dgs.dto.WordsDTO;
import de.landano.dgs.fragments.ListFragment_New;
import de.landano.dgs.utils.Constants;
import de.landano.dgs.utils.FileUtils;
import de.landano.dgs.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Data access over DBHelper's four tables. A failing statement is logged and the method returns
 * an empty or default value, so no SQLException reaches the callers.
 */
public class DAO_Factory {

    /** One helper (one connection) per application, shared by every factory built from a Context. */
    private static DBHelper sharedHelper;

    /**
     * If getDao fails in the constructor, these stay null. The query methods then throw inside run
     * and return their fallback, but the getters below return null.
     */
    private Dao<PackageDTO, String> packageDao;
    private Dao<WordsDTO, String> wordsDao;
    private Dao<LearningListDTO, Integer> learningDao;
    private Dao<LearningListDetailsDTO, Integer> learningListWordsDao;

    public DAO_Factory(Context context) {
        // Goes through getSharedHelper, so every factory built from a Context uses the same
        // DBHelper.
        this(context, getSharedHelper(context));
    }

    public DAO_Factory(Context context, DBHelper helper) {
        try {
            packageDao = helper.getDao(PackageDTO.class);
            wordsDao = helper.getDao(WordsDTO.class);
            learningDao = helper.getDao(LearningListDTO.class);
            learningListWordsDao = helper.getDao(LearningListDetailsDTO.class);
        } catch (java.sql.SQLException e) {
            // The failure is only logged; the factory is still returned, with the DAOs that were
            // not set left null.
            Utils.showErrorLog("DAO_Factory", e);
        }
    }

    /**
     * synchronized, so two threads creating their first factory at the same moment cannot build
     * two helpers.
     */
    private static synchronized DBHelper getSharedHelper(Context context) {
        Context app = context.getApplicationContext();
        // The application context is used as the key, so passing an Activity never ties the helper
        // to it. The helper is rebuilt only when its stored context differs from the current
        // application context.
        if (sharedHelper == null || sharedHelper.context != app) {
            sharedHelper = new DBHelper(app);
        }
        return sharedHelper;
    }

    /**
     * Runs the task and returns its result. Any Exception, including a NullPointerException from
     * an unset DAO, is logged and turned into fallback; an Error still propagates. The callers
     * create a new empty ArrayList as the fallback, so even on failure they get a mutable list of
     * their own.
     */
    private static <T> T run(Callable<T> task, T fallback) {
        try {
            return task.call();
        } catch (Exception e) {
            Utils.showErrorLog("DAO_Factory", e);
            return fallback;
        }
    }

    public Dao<PackageDTO, String> getPackageDao() {
        return packageDao;
    }

    public Dao<LearningListDTO, Integer> getLearningDao() {
        return learningDao;
    }

    public Dao<LearningListDetailsDTO, Integer> getLearningListWordsDao() {
        return learningListWordsDao;
    }

    // ------------------------------------------------------------------------------- Packages

    public ArrayList<PackageDTO> getPackageList() {
        // The query result is copied into a new ArrayList, so callers can change it freely.
        return run(() -> new ArrayList<>(packageDao.queryForAll()), new ArrayList<>());
    }

    public PackageDTO getPackageById(String packageId) {
        // null both when no package has this id and when the query fails.
        return run(() -> packageDao.queryForId(packageId), null);
    }

    /** First fetch of all packages. */
    public void insertPackageList(List<PackageDTO> list) {
        // All three public writers delegate to savePackages, so insert and update behave the same
        // way: createOrUpdate keyed by package_id.
        savePackages(list);
    }

    /** Refresh and sync update: server fields are replaced, the stored local state is kept. */
    public void updatePackageList(List<PackageDTO> list) {
        savePackages(list);
    }

    /** Packages the sync reports as new. */
    public void insertNewPackageList(List<PackageDTO> list) {
        savePackages(list);
    }

    /**
     * Stores the packages; purchaseState and downloadState of a stored row survive, and the free
     * package always counts as purchased.
     */
    private void savePackages(List<PackageDTO> list) {
        // The whole loop runs as one ORMLite batch task instead of a separate statement round per
        // row. Any exception ends the loop and is logged by the outer run.
        run(() -> packageDao.callBatchTasks(() -> {
            for (PackageDTO packageDTO : list) {
                // createOrUpdate writes every column, so the stored local fields must be read
                // first. Example: stored purchaseState 1 and downloadState DOWNLOADED, server row
                // with 0 for both; after the copy the row is saved with 1 and DOWNLOADED.
                PackageDTO stored = packageDao.queryForId(packageDTO.package_id);
                if (stored != null) {
                    packageDTO.purchaseState = stored.purchaseState;
                    packageDTO.downloadState = stored.downloadState;
                }
                // Checked after the copy, so it overrides even a stored purchaseState of 0; the
                // title comparison ignores case.
                if (Constants.FREE_PACKAGE.equalsIgnoreCase(packageDTO.title)) {
                    packageDTO.purchaseState = 1;
                }
                packageDao.createOrUpdate(packageDTO);
            }
            return null;
        }), null);
    }

    /**
     * Only the rows are removed; unlike deleteWordList, no video files are touched here.
     */
    public void deletePackageList(List<PackageDTO> list) {
        run(() -> {
            for (PackageDTO packageDTO : list) {
                packageDao.deleteById(packageDTO.package_id);
            }
            return null;
        }, null);
    }

    /** A new mutable list each call (the home spinner inserts its "all" entry at 0). */
    public ArrayList<PackageDTO> getPurchasedPackageList() {
        // Only purchaseState exactly 1 counts as purchased.
        return run(() -> new ArrayList<>(packageDao.queryForEq("purchaseState", 1)), new ArrayList<>());
    }

    /**
     * Purchased packages whose videos are not all downloaded. Package "0" is left out: its videos
     * come from the assets and the download workers skip it.
     */
    public ArrayList<PackageDTO> getPurchasedPendingPackages() {
        // Builds WHERE purchaseState = 1 AND downloadState <> DOWNLOADED AND package_id <> '0',
        // with "0" bound as a parameter.
        return run(() -> new ArrayList<>(packageDao.queryBuilder().where()
                .eq("purchaseState", 1)
                .and().ne("downloadState", Utils.DownloadState.DOWNLOADED.getValue())
                .and().ne("package_id", new SelectArg("0"))
                .query()), new ArrayList<>());
    }

    /**
     * Looks the package up by store id, not package_id; an unknown store id or a failed query
     * reads as 0, that is, not purchased.
     */
    public int getPurchaseState(String storeId) {
        return run(() -> {
            PackageDTO packageDTO = packageDao.queryBuilder().where()
                    .eq("package_store_id", new SelectArg(storeId)).queryForFirst();
            return packageDTO == null ? 0 : packageDTO.purchaseState;
        }, 0);
    }

    /**
     * Changes every row with this store id; if none match, nothing is inserted and the call does
     * nothing.
     */
    public void updatePurchaseState(String storeId, int state) {
        run(() -> {
            UpdateBuilder<PackageDTO, String> updateBuilder = packageDao.updateBuilder();
            updateBuilder.updateColumnValue("purchaseState", state);
            updateBuilder.where().eq("package_store_id", new SelectArg(storeId));
            return updateBuilder.update();
        }, 0);
    }

    /**
     * A missing package and a failed query both give NOT_DOWNLOADED, so callers treat them as
     * still to download.
     */
    public int getDownloadState(String packageId) {
        return run(() -> {
            PackageDTO packageDTO = packageDao.queryForId(packageId);
            return packageDTO == null ? Utils.DownloadState.NOT_DOWNLOADED.getValue() : packageDTO.downloadState;
        }, Utils.DownloadState.NOT_DOWNLOADED.getValue());
    }

    /** A null packageId sets the state of every package. */
    public void updatePackageDownloadState(String packageId, int state) {
        // Without a where clause, UpdateBuilder changes all rows, which is how a null packageId
        // reaches every package.
        run(() -> {
            UpdateBuilder<PackageDTO, String> updateBuilder = packageDao.updateBuilder();
            updateBuilder.updateColumnValue("downloadState", state);
            if (packageId != null) {
                updateBuilder.where().eq("package_id", new SelectArg(packageId));
            }
            return updateBuilder.update();
        }, 0);
    }

    // ------------------------------------------------------------------------------- Words

    public ArrayList<WordsDTO> getWordList() {
        return run(() -> new ArrayList<>(wordsDao.queryForAll()), new ArrayList<>());
    }

    /** With onlyNotDownloaded, the words still to download (downloadState other than DOWNLOADED). */
    public ArrayList<WordsDTO> getWordsByPackage(String packageId, boolean onlyNotDownloaded) {
        return run(() -> {
            // With onlyNotDownloaded false, this returns every word of the package regardless of
            // state.
            Where<WordsDTO, String> where = wordsDao.queryBuilder().where().eq("package_id", new SelectArg(packageId));
            if (onlyNotDownloaded) {
                where.and().ne("downloadState", Utils.DownloadState.DOWNLOADED.getValue());
            }
            return new ArrayList<>(where.query());
        }, new ArrayList<>());
    }

    /** Stores the words; a stored word keeps its downloadState. */
    public void insertWordList(List<WordsDTO> list) {
        // Unlike updateWordList, the stored downloadState is copied over whatever else changed,
        // and no file is deleted.
        run(() -> wordsDao.callBatchTasks(() -> {
            for (WordsDTO word : list) {
                WordsDTO stored = wordsDao.queryForId(word.clip_id);
                if (stored != null) {
                    word.downloadState = stored.downloadState;
                }
                wordsDao.createOrUpdate(word);
            }
            return null;
        }), null);
    }

    /**
     * Sync update. A word whose video or package changed loses its stored video file and must be
     * downloaded again; otherwise its downloadState is kept.
     */
    public void updateWordList(Context context, List<WordsDTO> list) {
        run(() -> wordsDao.callBatchTasks(() -> {
            for (WordsDTO word : list) {
                WordsDTO stored = wordsDao.queryForId(word.clip_id);
                if (stored != null) {
                    word.downloadState = stored.downloadState;
                    // TextUtils.equals treats two nulls as equal. Example: stored video a.mp4,
                    // incoming b.mp4, so the old file is deleted and the word goes back to
                    // NOT_DOWNLOADED.
                    if (!TextUtils.equals(stored.video, word.video) || !TextUtils.equals(stored.package_id, word.package_id)) {
                        // The stored row is passed, not the incoming one, because the old file's
                        // path is built from the old package_id.
                        deleteVideo(context, stored);
                        word.downloadState = Utils.DownloadState.NOT_DOWNLOADED.getValue();
                    }
                }
                wordsDao.createOrUpdate(word);
            }
            return null;
        }), null);
    }

    /** Sync delete: the rows and their video files go. */
    public void deleteWordList(Context context, List<WordsDTO> list) {
        run(() -> wordsDao.callBatchTasks(() -> {
            for (WordsDTO word : list) {
                WordsDTO stored = wordsDao.queryForId(word.clip_id);
                // Falls back to the incoming word when no row is stored, so a file under its ids
                // is still removed. The file is deleted before the row.
                deleteVideo(context, stored != null ? stored : word);
                wordsDao.deleteById(word.clip_id);
            }
            return null;
        }), null);
    }

    /**
     * Any path other than the "fail" marker is deleted. The result of File.delete is ignored, so a
     * file that cannot be removed passes silently.
     */
    private void deleteVideo(Context context, WordsDTO word) {
        String path = FileUtils.getVideoPath_IsDownloaded(context, word.package_id, word.clip_id);
        if (!path.equals("fail")) {
            new File(path).delete();
        }
    }

    /**
     * If no word has this clip_id, nothing changes.
     */
    public void updateDownloadStateForWord(String clipId, int state) {
        run(() -> {
            UpdateBuilder<WordsDTO, String> updateBuilder = wordsDao.updateBuilder();
            updateBuilder.updateColumnValue("downloadState", state);
            updateBuilder.where().eq("clip_id", new SelectArg(clipId));
            return updateBuilder.update();
        }, 0);
    }

    /**
     * Sets the state of every word in the package in one UPDATE.
     */
    public void updateDownloadStateForWordByPackageId(String packageId, int state) {
        run(() -> {
            UpdateBuilder<WordsDTO, String> updateBuilder = wordsDao.updateBuilder();
            updateBuilder.updateColumnValue("downloadState", state);
            updateBuilder.where().eq("package_id", new SelectArg(packageId));
            return updateBuilder.update();
        }, 0);
    }

    /**
     * Words whose name begins with (ListFragment_New.isBeginnig) or contains the text, in the given
     * package, or in all purchased packages when packageId is null.
     */
    public ArrayList<WordsDTO> getSearchListBypurchasedPackage(String text, String packageId) {
        return run(() -> {
            QueryBuilder<WordsDTO, String> queryBuilder = wordsDao.queryBuilder();
            // Sorts by word name without regard to case, through SQLite's NOCASE collation.
            queryBuilder.orderByRaw("`word` COLLATE NOCASE");
            // Example: text "Ha" gives "Ha%" when isBeginnig is set, matching "Haus". Otherwise it
            // gives "%Ha%", which also matches "Schaf", since SQLite's LIKE ignores case for ASCII
            // letters.
            String pattern = ListFragment_New.isBeginnig ? text + "%" : "%" + text + "%";
            // The trailing and() is left open; whichever branch below runs supplies its second
            // operand.
            Where<WordsDTO, String> where = queryBuilder.where().like("word", new SelectArg(pattern)).and();
            if (packageId == null) {
                // A subquery, so the result is package_id IN (SELECT package_id FROM packages
                // WHERE purchaseState = 1). Words of packages not purchased never appear.
                QueryBuilder<PackageDTO, String> purchased = packageDao.queryBuilder().selectColumns("package_id");
                purchased.where().eq("purchaseState", 1);
                where.in("package_id", purchased);
            } else {
                where.eq("package_id", new SelectArg(packageId));
            }
            return new ArrayList<>(queryBuilder.query());
        }, new ArrayList<>());
    }

    private WordsDTO getFirstWord(String column, String value) {
        // No ordering is set, so if several words match, the one returned is whichever row the
        // database yields first. The result is null when none match or the query fails.
        return run(() -> wordsDao.queryBuilder().where().eq(column, new SelectArg(value)).queryForFirst(), null);
    }

    public String getVideoUrl(String clipId) {
        WordsDTO word = getFirstWord("clip_id", clipId);
        return word == null ? null : word.video;
    }

    public String getClipId(String wordName) {
        WordsDTO word = getFirstWord("word", wordName);
        return word == null ? null : word.clip_id;
    }

    /** Name of the word with this clip id. */
    public String getWordCSV(String clipId) {
        WordsDTO word = getFirstWord("clip_id", clipId);
        return word == null ? null : word.word;
    }

    /** Whether a word named like the imported entry's wordlist_id exists. */
    public boolean getWordDTOByWordCSV(LearningListDetailsDTO details) {
        // The imported entry's wordlist_id is compared with the word-name column, not with an id.
        return getFirstWord("word", details.wordlist_id) != null;
    }

    /** Whether a word with the imported entry's gesture_id exists. */
    public boolean getWordByIdCSV(LearningListDetailsDTO details) {
        return getFirstWord("clip_id", details.gesture_id) != null;
    }

    public String getChangeTypeByWordName(String wordName) {
        WordsDTO word = getFirstWord("word", wordName);
        return word == null ? null : word.change_type;
    }

    public String getVideoUrlByWordName(String wordName) {
        WordsDTO word = getFirstWord("word", wordName);
        return word == null ? null : word.video;
    }

    // ------------------------------------------------------------------------------- Learning lists

    public ArrayList<LearningListDTO> getLearningList() {
        return run(() -> new ArrayList<>(learningDao.queryForAll()), new ArrayList<>());
    }

    public ArrayList<LearningListDTO> getSearchLearningList(String text) {
        // Substring match on the list name; as with the word search, LIKE ignores ASCII case.
        return run(() -> new ArrayList<>(learningDao.queryBuilder().where()
                .like("name", new SelectArg("%" + text + "%")).query()), new ArrayList<>());
    }

    public ArrayList<LearningListDTO> getLearningListElement(int id) {
        // Empty when no list has this id or the query fails.
        return run(() -> new ArrayList<>(learningDao.queryForEq("_id", id)), new ArrayList<>());
    }

    /** The caller passes the whole list; only entries not stored yet (no _id) are inserted. */
    public void addLearningList(List<LearningListDTO> list) {
        run(() -> {
            for (LearningListDTO learningListDTO : list) {
                // An _id of 0 means the entry is not stored yet. Entries with a nonzero _id are
                // skipped, so passing the whole list again does not duplicate stored lists. No
                // batch is used, so a failure stops the loop but keeps the lists created before
                // it.
                if (learningListDTO._id == 0) {
                    learningDao.create(learningListDTO);
                }
            }
            return null;
        }, null);
    }

    public void updateLearningList(LearningListDTO learningListDTO) {
        // Matches by id; a list that is not stored is not inserted.
        run(() -> learningDao.update(learningListDTO), 0);
    }

    public void removeParentLearningList(int id) {
        // Removes only the parent row; its words stay until removeChildLearningList is called for
        // the same id.
        run(() -> learningDao.deleteById(id), 0);
    }

    /** Removes the words of the list with this id. */
    public void removeChildLearningList(int parentId) {
        run(() -> {
            DeleteBuilder<LearningListDetailsDTO, Integer> deleteBuilder = learningListWordsDao.deleteBuilder();
            // parentId is a plain int, so it is compared directly rather than bound through
            // SelectArg.
            deleteBuilder.where().eq("parent_id", parentId);
            return deleteBuilder.delete();
        }, 0);
    }

    public boolean isLearningListAvailable(String name) {
        // Exact match on the name; SQLite's = compares case-sensitively here.
        return run(() -> learningDao.queryBuilder().where().eq("name", new SelectArg(name)).queryForFirst() != null, false);
    }

    /** _id of the list with this name, 0 if there is none. */
    public int getLearningListId(String name) {
        return run(() -> {
            LearningListDTO learningListDTO = learningDao.queryBuilder().where().eq("name", new SelectArg(name)).queryForFirst();
            // 0 doubles as "none", the same value addLearningList treats as not yet stored.
            return learningListDTO == null ? 0 : learningListDTO._id;
        }, 0);
    }

    /** The words of a list in their stored (dragged) order. */
    public ArrayList<LearningListDetailsDTO> getWordsLearningList(int parentId) {
        return run(() -> {
            QueryBuilder<LearningListDetailsDTO, Integer> queryBuilder = learningListWordsDao.queryBuilder();
            // Entries with equal index_list values fall back to insertion order by _id.
            queryBuilder.orderBy("index_list", true).orderBy("_id", true).where().eq("parent_id", parentId);
            return new ArrayList<>(queryBuilder.query());
        }, new ArrayList<>());
    }

    public void addWordsToLearningList(LearningListDetailsDTO detailsDTO) {
        // No duplicate check is made; isWordAvailable answers that question beforehand.
        run(() -> learningListWordsDao.create(detailsDTO), 0);
    }

    public void removeWordsFromLearningList(WordsDTO word, int parentId) {
        run(() -> {
            DeleteBuilder<LearningListDetailsDTO, Integer> deleteBuilder = learningListWordsDao.deleteBuilder();
            // gesture_id holds the word's clip_id; every entry of that word in this list is
            // removed.
            deleteBuilder.where().eq("parent_id", parentId).and().eq("gesture_id", new SelectArg(word.clip_id));
            return deleteBuilder.delete();
        }, 0);
    }

    /** Whether the list already holds this gesture or a word of this name. */
    public boolean isWordAvailable(int parentId, String gestureId, String name) {
        return run(() -> {
            Where<LearningListDetailsDTO, Integer> where = learningListWordsDao.queryBuilder().where();
            where.and(where.eq("parent_id", parentId),
                    where.or(where.eq("gesture_id", new SelectArg(gestureId)), where.eq("wordlist_id", new SelectArg(name))));
            return where.queryForFirst() != null;
        }, false);
    }

    /** Stores the list's order: each word's index_list becomes its position in pairs. */
    public void updateLearningListIndex(List<Pair<Long, WordsDTO>> pairs, int parentId) {
        run(() -> learningListWordsDao.callBatchTasks(() -> {
            // Example: pairs [A, B, C] gives A index 0, B 1 and C 2. The Long in each pair is not
            // read here, and entries missing from pairs keep their old index.
            for (int i = 0; i < pairs.size(); i++) {
                UpdateBuilder<LearningListDetailsDTO, Integer> updateBuilder = learningListWordsDao.updateBuilder();
                updateBuilder.updateColumnValue("index_list", (long) i);
                // One UPDATE per word, matched by list and gesture, all inside one batch.
                updateBuilder.where().eq("parent_id", parentId).and().eq("gesture_id", new SelectArg(pairs.get(i).second.clip_id));
                updateBuilder.update();
            }
            return null;
        }), null);
    }

    public void updateStateLearningListDetails(String clipId, int parentId, int status) {
        run(() -> {
            UpdateBuilder<LearningListDetailsDTO, Integer> updateBuilder = learningListWordsDao.updateBuilder();
            updateBuilder.updateColumnValue("status", status);
            updateBuilder.where().eq("parent_id", parentId).and().eq("gesture_id", new SelectArg(clipId));
            return updateBuilder.update();
        }, 0);
    }

    /** Status of the word in the list (1 active, 0 inactive); 1, the column default, if absent. */
    public int getStatusLearningListDetails(String clipId, int parentId) {
        return run(() -> {
            LearningListDetailsDTO detailsDTO = learningListWordsDao.queryBuilder().where()
                    .eq("parent_id", parentId).and().eq("gesture_id", new SelectArg(clipId)).queryForFirst();
            // 1 is also what a failed query returns through run.
            return detailsDTO == null ? 1 : detailsDTO.status;
        }, 1);
    }
}

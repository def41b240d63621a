package de.landano.dgs.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import de.landano.dgs.TestSupport;
import de.landano.dgs.configuration.LocalPreferences;
import de.landano.dgs.database.DAO_Factory;
import de.landano.dgs.dto.WordsDTO;
import de.landano.dgs.utils.FileUtils;
import de.landano.dgs.utils.Utils.DownloadState;

@RunWith(RobolectricTestRunner.class)
public class WorkersTest {

    @Rule
    public final TestSupport.CmsRule cms = new TestSupport.CmsRule();

    @Test
    public void startMarksStoredVideosDownloadedAndMovesNoBundledClips() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        LocalPreferences.Init(app);
        LocalPreferences.setPath(app.getFilesDir().getAbsolutePath());
        DAO_Factory dao = new DAO_Factory(app);
        dao.insertWordList(Arrays.asList(word("2001", "Familie"), word("2002", "Stadt")));
        File video = new File(FileUtils.getPackageWisePath("1"), "2001.mp4");
        assertTrue(video.createNewFile());

        TestSupport.validatedNetwork(); // the status worker's constraint waits for it
        TestSupport.startApp();
        assertTrue(LocalPreferences.isWordStatusUpgradeDone());
        assertTrue(LocalPreferences.isAssetVideoMoved());
        for (WordsDTO w : dao.getWordsByPackage("1", false)) {
            DownloadState expected = w.clip_id.equals("2001") ? DownloadState.DOWNLOADED : DownloadState.NOT_DOWNLOADED;
            assertEquals(w.clip_id, expected.getValue(), w.downloadState);
        }
        assertEquals(0, new File(FileUtils.getPackageWisePath("0")).list().length);
    }

    static WordsDTO word(String clipId, String name) {
        WordsDTO w = new WordsDTO();
        w.clip_id = clipId;
        w.package_id = "1";
        w.word = name;
        return w;
    }
}

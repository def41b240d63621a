/*
 * Robolectric test of the play history. Words played on the video screen are recorded and listed
 * newest first. A history row can replay its word, downloading the clip first if it is missing,
 * and selected rows can be deleted. It borrows PlayWordTest's helpers to put encrypted clips on
 * disk, follow started intents and read the playing URI. The private open helper builds a new
 * HistoryActivity from the same intent each time, so every check reads the stored history rather
 * than a screen already on display.
 */
package de.landano.dgs.activities;

import static de.landano.dgs.activities.PlayWordTest.putClip;
import static de.landano.dgs.activities.PlayWordTest.started;
import static de.landano.dgs.activities.PlayWordTest.uri;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import de.landano.dgs.MainActivity;
import de.landano.dgs.R;
import de.landano.dgs.TestSupport;
import de.landano.dgs.cms.CmsServer;
import de.landano.dgs.dto.WordsDTO;
import de.landano.dgs.utils.FileUtils;

@RunWith(RobolectricTestRunner.class)
public class HistoryTest {

    @Rule
    public final TestSupport.CmsRule cms = new TestSupport.CmsRule();

    @Test
    public void playsAreRecordedNewestFirstAndSelectedEntriesAreDeleted() throws Exception {
        MainActivity main = TestSupport.startApp();
        // Three of the four clips go on disk for package "0". Tschüss is left out, so it is never
        // played here.
        putClip("1001");
        putClip("1002");
        putClip("1003");
        ListView home = main.findViewById(R.id.list_view);
        shadowOf(home).performItemClick(1); // Danke
        VideoScreenActivity video = Robolectric.buildActivity(VideoScreenActivity.class, started(main)).setup().get();
        TestSupport.idle();
        // After Danke, the arrows play Hallo, Mädchen and Hallo again. Each word then appears
        // once, ordered by its latest play: Hallo, Mädchen, Danke.
        for (int id : new int[] {R.id.right, R.id.right, R.id.left}) { // Hallo, Mädchen, Hallo again
            video.findViewById(id).performClick();
            TestSupport.idle();
        }

        shadowOf(home).performItemClick(0); // the header row
        Intent open = started(main);
        HistoryActivity history = open(open);
        assertEquals(List.of("Hallo", "Mädchen", "Danke"), words(history));
        // Mädchen's clip file, which history row 1 will play.
        File clip = new File(FileUtils.getSingleDownloadFilePath("1003", "0"));
        assertTrue(clip.delete()); // not on disk any more: the tap downloads it first
        int port = cms.server.getPort();
        cms.server.stop(); // the download fails: nothing is played, the user is told
        // Row 1 is Mädchen, so this tap must download its clip before playing.
        row(history, 1).findViewById(R.id.history_relative).performClick();
        TestSupport.idle();
        // The failed download starts no screen and shows the check_internet message.
        assertNull(started(history));
        assertEquals(history.getString(R.string.check_internet), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The server is restarted on the same port with the same data and key, so the app's
        // requests reach it again.
        cms.server = CmsServer.start(port, new File("stubs/cms/data"), TestSupport.KEY);
        row(history, 1).findViewById(R.id.history_relative).performClick();
        // Right after the tap nothing has started yet. The idle call runs the download, and only
        // then are the clip back on disk and the player started with From set to "History".
        assertNull(started(history));
        TestSupport.idle();
        assertTrue(clip.exists());
        Intent play = started(history);
        assertEquals("History", play.getStringExtra("From"));
        VideoScreenActivity replay = Robolectric.buildActivity(VideoScreenActivity.class, play).setup().get();
        TestSupport.idle();
        assertTrue(uri(replay).endsWith("/1003.mp4"));

        history = open(open); // Mädchen is now the newest
        assertEquals(List.of("Mädchen", "Hallo", "Danke"), words(history));
        // Checking row 1 (Hallo) and pressing delete removes it from the screen. Reopening shows
        // it was removed from storage too.
        row(history, 1).findViewById(R.id.history_checkBox).performClick();
        history.getWindow().getDecorView().findViewById(R.id.action_delete).performClick();
        assertEquals(List.of("Mädchen", "Danke"), words(history));
        history = open(open);
        assertEquals(List.of("Mädchen", "Danke"), words(history));

        // With one row checked, the select action takes in every row, so delete leaves the history
        // empty.
        row(history, 0).findViewById(R.id.history_checkBox).performClick();
        history.getWindow().getDecorView().findViewById(R.id.action_select).performClick();
        history.getWindow().getDecorView().findViewById(R.id.action_delete).performClick();
        assertEquals(List.of(), words(open(open)));
    }

    private static HistoryActivity open(Intent intent) {
        // The idle call lets the history list finish loading before the test reads it.
        HistoryActivity history = Robolectric.buildActivity(HistoryActivity.class, intent).setup().get();
        TestSupport.idle();
        return history;
    }

    private static android.view.View row(HistoryActivity history, int position) {
        ListView list = history.findViewById(R.id.history_list);
        // Asks the adapter for a new row view instead of a ListView child, so no layout pass is
        // needed. The test clicks widgets on this view directly.
        return list.getAdapter().getView(position, null, list);
    }

    private static List<String> words(HistoryActivity history) {
        ListView list = history.findViewById(R.id.history_list);
        List<String> words = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Reads each adapter item's word, in adapter order.
            words.add(((WordsDTO) list.getAdapter().getItem(i)).word);
        }
        return words;
    }
}

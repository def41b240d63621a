/*
 * Robolectric tests of playing a word's video. A tap on the home list downloads the encrypted clip
 * if it is not on disk. The video screen decrypts it into a temp file and plays it, and the
 * arrows, shuffle, loop and player settings decide what plays next. putClip writes clips encrypted
 * with the test key, just as the server serves them, and assertPlays compares the decrypted temp
 * file with the plain clip and the VideoView's URI. started skips permission request intents to
 * reach the next real screen; it and putClip and uri are package-visible for other tests.
 */
package de.landano.dgs.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowVideoView;

import de.landano.dgs.MainActivity;
import de.landano.dgs.R;
import de.landano.dgs.TestSupport;
import de.landano.dgs.cms.CmsServer;
import de.landano.dgs.configuration.LocalPreferences;
import de.landano.dgs.dto.WordsDTO;
import de.landano.dgs.fragments.ListFragment_New;
import de.landano.dgs.utils.FileUtils;

@RunWith(RobolectricTestRunner.class)
public class PlayWordTest {

    @Rule
    public final TestSupport.CmsRule cms = new TestSupport.CmsRule();
    /**
     * A fresh main screen for each test, started in setUp.
     */
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        main = TestSupport.startApp(); // home list: Danke 1002, Hallo 1001, Mädchen 1003, Tschüss 1004
    }

    @Test
    public void tapWordDownloadsDecryptsAndPlaysThenStepsThroughTheList() throws Exception {
        // With the title setting off, the word's title stays hidden until show_text is pressed and
        // is hidden again after an arrow.
        LocalPreferences.setSharedPrefTitleValue(false);
        putClip("1003"); // Mädchen on disk, Hallo and Tschüss not
        ListView list = main.findViewById(R.id.list_view);
        // Position 1 is Danke. Its clip 1002 is not on disk, so nothing starts until the idle call
        // has run the download.
        shadowOf(list).performItemClick(1);
        assertNull(started(main)); // not on disk: downloads first
        TestSupport.idle();
        // The downloaded file is stored encrypted and is byte-equal to the server's encrypted
        // clip.
        assertArrayEquals(CmsServer.encrypt(cms.server.plainClip("1002"), TestSupport.KEY),
                Files.readAllBytes(new File(FileUtils.getSingleDownloadFilePath("1002", "0")).toPath()));
        VideoScreenActivity video = Robolectric.buildActivity(VideoScreenActivity.class,
                started(main)).setup().get();
        TestSupport.idle();
        assertPlays(video, "1002", "Danke");
        TextView title = video.findViewById(R.id.video_title_textView);
        assertEquals(View.GONE, title.getVisibility());
        video.findViewById(R.id.show_text).performClick();
        assertEquals(View.VISIBLE, title.getVisibility());
        // The left arrow is hidden on the first word of the list.
        assertEquals(View.INVISIBLE, video.findViewById(R.id.left).getVisibility());

        // The arrows jump over words whose clip is not on disk. When no such word is left in that
        // direction, the same clip stays and the arrow is hidden.
        video.findViewById(R.id.right).performClick(); // skips Hallo
        TestSupport.idle();
        assertPlays(video, "1003", "Mädchen");
        assertEquals(View.GONE, title.getVisibility());
        video.findViewById(R.id.right).performClick(); // Tschüss is missing: the end
        TestSupport.idle();
        assertPlays(video, "1003", "Mädchen");
        assertEquals(View.INVISIBLE, video.findViewById(R.id.right).getVisibility());
        video.findViewById(R.id.left).performClick(); // skips Hallo back to Danke
        TestSupport.idle();
        assertPlays(video, "1002", "Danke");
        assertEquals(View.INVISIBLE, video.findViewById(R.id.left).getVisibility());

        // The add button starts LearningListActivity with action "Add" and passes the playing word
        // as the word_dto extra.
        video.findViewById(R.id.add_list).performClick();
        Intent add = started(video);
        assertEquals(LearningListActivity.class.getName(), add.getComponent().getClassName());
        assertEquals("Add", add.getStringExtra("action"));
        assertEquals("Danke", ((WordsDTO) add.getSerializableExtra("word_dto")).word);
    }

    @Test
    public void clipOnDiskPlaysAtOnceAndWithoutNetworkTheTapAlerts() throws Exception {
        putClip("1001");
        ListView list = main.findViewById(R.id.list_view);
        shadowOf(list).performItemClick(2); // Hallo: on disk, no download
        Intent play = started(main);
        // Hallo sits at list position 2 but is sent as Position 1: Position counts words without
        // the header row at position 0.
        assertEquals(1, play.getIntExtra("Position", -1));
        VideoScreenActivity video = Robolectric.buildActivity(VideoScreenActivity.class, play).setup().get();
        TestSupport.idle();
        assertPlays(video, "1001", "Hallo");
        // With the title setting left unset in this test, the title shows at once and the
        // show_text button is gone.
        assertEquals(View.VISIBLE, video.findViewById(R.id.video_title_textView).getVisibility());
        assertEquals(View.GONE, video.findViewById(R.id.show_text).getVisibility());

        // Without an active network, tapping a word whose clip is missing shows the check_internet
        // alert and starts nothing.
        shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        shadowOf(list).performItemClick(3); // Mädchen: not on disk
        TestSupport.idle();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.check_internet), shadowOf(alert).getMessage().toString());
        assertNull(started(main));
    }

    @Test
    public void shufflePicksAtRandom() throws Exception {
        // All four clips are on disk, so any draw can be played.
        for (String clip : new String[] {"1001", "1002", "1003", "1004"}) {
            putClip(clip);
        }
        VideoScreenActivity video = playFirstWord();
        Button shuffle = video.findViewById(R.id.tv_shuffle_text);
        shuffle.performClick();
        // Pressing shuffle relabels the button with the random_play text.
        assertEquals(video.getString(R.string.random_play), shuffle.getText().toString());
        Set<String> seen = new HashSet<>();
        for (int i = 0; i < 12; i++) {
            video.findViewById(R.id.right).performClick();
            TestSupport.idle();
            seen.add(uri(video));
        }
        // Twelve shuffled steps must give more than one distinct clip. The set's contents serve as
        // the failure message.
        assertTrue(seen.toString(), seen.size() > 1);
    }

    @Test
    public void shuffledSearchResultWithoutClipOrNetworkStaysOnThePlayingWord() throws Exception {
        putClip("1002");
        // The search results hold Danke and Hallo, and the extras point the screen at them. Only
        // Danke's clip is on disk.
        ListFragment_New.searchWordList = new ArrayList<>(ListFragment_New.wordsListStatic.subList(0, 2)); // Danke, Hallo
        VideoScreenActivity video = Robolectric.buildActivity(VideoScreenActivity.class, new Intent(main, VideoScreenActivity.class)
                .putExtra("From", "Gebarden_search").putExtra("Action", "MainList")).setup().get();
        TestSupport.idle();
        video.findViewById(R.id.tv_shuffle_text).performClick();
        shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        for (int i = 0; i < 20; i++) { // Hallo, not on disk, is drawn about every second time
            video.findViewById(R.id.right).performClick();
            // Whether Danke or Hallo is drawn, the playing position stays at index 0 (Danke).
            assertEquals(0, video.position);
        }
    }

    @Test
    public void loopReplaysOnCompletionAndOtherPlayerSettingHandsTheClipOn() throws Exception {
        putClip("1002");
        // With loop on, completion restarts the video and the play button stays hidden. With loop
        // off, the play button shows after completion.
        LocalPreferences.setSharedPrefLoopValue(true);
        VideoScreenActivity video = playFirstWord();
        VideoView view = video.findViewById(R.id.video_screen_video);
        view.pause();
        shadowOf(view).getOnCompletionListener().onCompletion(null);
        assertEquals(ShadowVideoView.START, shadowOf(view).getCurrentVideoState());
        assertEquals(View.INVISIBLE, video.findViewById(R.id.btn_play).getVisibility());
        LocalPreferences.setSharedPrefLoopValue(false);
        video = playFirstWord();
        shadowOf((VideoView) video.findViewById(R.id.video_screen_video)).getOnCompletionListener().onCompletion(null);
        assertEquals(View.VISIBLE, video.findViewById(R.id.btn_play).getVisibility());

        LocalPreferences.setSharedPrefStandardValue(false);
        video = playFirstWord();
        Intent external = started(video);
        assertEquals(Intent.ACTION_VIEW, external.getAction());
        assertEquals("video/*", external.getType());
        assertEquals(new File(FileUtils.getTempPath(video), "1002.mp4").getAbsolutePath(), external.getData().toString());
    }

    private VideoScreenActivity playFirstWord() {
        // started is read right after the tap with no idle in between, so Danke's clip 1002 must
        // already be on disk; otherwise the result is null.
        shadowOf((ListView) main.findViewById(R.id.list_view)).performItemClick(1);
        VideoScreenActivity video = Robolectric.buildActivity(VideoScreenActivity.class, started(main)).setup().get();
        TestSupport.idle();
        return video;
    }

    /** The next screen the activity started, past the permission requests. */
    static Intent started(android.app.Activity activity) {
        Intent next;
        // Drains the recorded starts until one is not a permission request. Returns null when none
        // remain.
        do {
            next = shadowOf(activity).getNextStartedActivity();
        } while (next != null && "android.content.pm.action.REQUEST_PERMISSIONS".equals(next.getAction()));
        return next;
    }

    static void putClip(String clipId) throws Exception {
        // Encrypts the stub data's plain clip with the test key and writes it where a package "0"
        // download would land.
        Files.write(new File(FileUtils.getSingleDownloadFilePath(clipId, "0")).toPath(),
                CmsServer.encrypt(CmsServer.plainClip(new File("stubs/cms/data"), clipId), TestSupport.KEY));
    }

    static String uri(VideoScreenActivity video) {
        // The URI string that the shadow VideoView recorded when the video was set.
        return shadowOf((VideoView) video.findViewById(R.id.video_screen_video)).getVideoURIString();
    }

    void assertPlays(VideoScreenActivity video, String clipId, String word) throws Exception {
        // The screen decrypts to <clipId>.mp4 in its temp folder. That file must match the plain
        // clip, be the file the VideoView plays, and sit under the title showing the word.
        File plain = new File(FileUtils.getTempPath(video), clipId + ".mp4");
        assertArrayEquals(cms.server.plainClip(clipId), Files.readAllBytes(plain.toPath()));
        assertEquals(plain.getAbsolutePath(), uri(video));
        assertEquals(word, ((TextView) video.findViewById(R.id.video_title_textView)).getText().toString());
    }
}

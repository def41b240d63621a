/*
 * Exercises the settings screen of the running app under Robolectric, with the CMS rule serving
 * the server side. The tests start the app, open the settings entry of the drawer and drive its
 * views by click. They then check the toasts and alerts shown, the values kept in
 * LocalPreferences, and the database rows or files those clicks change. Alerts are read through
 * latestAlert, so a check for a new alert either resets ShadowAlertDialog first or relies on the
 * click showing one. openVideo and pickStorage bundle two flows that several checks reuse:
 * launching the video screen on a clip that exists on disk, and choosing a storage in the
 * directory dialog.
 */
package de.landano.dgs.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.VideoView;
import android.widget.CheckBox;


import java.io.File;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import de.landano.dgs.LauncherActivity;
import de.landano.dgs.MainActivity;
import de.landano.dgs.R;
import de.landano.dgs.TestSupport;
import de.landano.dgs.activities.VideoScreenActivity;
import de.landano.dgs.configuration.LocalPreferences;
import de.landano.dgs.database.DAO_Factory;
import de.landano.dgs.dto.PackageDTO;
import de.landano.dgs.dto.WordsDTO;
import de.landano.dgs.service.DGSClient;
import de.landano.dgs.utils.FileUtils;
import de.landano.dgs.utils.Utils;

@RunWith(RobolectricTestRunner.class)
public class SettingFragmentTest {

    @Rule
    public final TestSupport.CmsRule cms = new TestSupport.CmsRule();

    public static SettingFragment openSettings(MainActivity main) {
        // Index 4 ties these tests to the drawer order; if the settings entry moves, every lookup
        // on the returned fragment's view searches the wrong layout.
        return TestSupport.openDrawerItem(main, 4);
    }

    public static AlertDialog latestAlert() {
        // Casts the shadow's latest dialog, so it throws ClassCastException if the last dialog
        // shown was not an AlertDialog, and returns null if none was shown since the last reset.
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    @Test
    public void syncAppliesChangesOfTheCmsAndRemembersItsInfoDialog() throws Exception {
        MainActivity main = TestSupport.startApp();
        DAO_Factory dao = new DAO_Factory(main);
        // the device is behind the stand-in: package 3 unknown, package 1 old, word 2004 still there
        LocalPreferences.setLastUpdateDate("1420000000");
        dao.deletePackageList(List.of(dao.getPackageById("3")));
        PackageDTO alltag = dao.getPackageById("1");
        alltag.title = "alt";
        dao.updatePackageList(List.of(alltag));
        // Word 2004 is inserted by hand so the sync has a local word to remove, and its clip file
        // below lets the test check that the file goes too.
        WordsDTO strasse = new WordsDTO();
        strasse.clip_id = "2004";
        strasse.package_id = "1";
        strasse.word = "Straße";
        dao.insertWordList(List.of(strasse));
        // the stand-in syncs the words of the packages mapped to the device
        DGSClient.getApiResponse(Utils.Actions.DEVICE_MAP.getValue(), "1", main);
        File video = new File(FileUtils.getSingleDownloadFilePath("2004", "1"));
        // The clip's folder must already exist, because Files.write creates no directories and
        // would throw NoSuchFileException.
        assertTrue(new File(video.getParent()).isDirectory());
        java.nio.file.Files.write(video.toPath(), new byte[]{1});

        SettingFragment settings = openSettings(main);
        // The first tap only shows the info dialog; ticking show_sync_status and pressing its
        // positive button starts the sync, and idle lets the queued work and callbacks finish
        // before the checks.
        settings.getView().findViewById(R.id.settings_sync).performClick();
        AlertDialog info = latestAlert();
        ((CheckBox) info.findViewById(R.id.show_sync_status)).setChecked(true);
        info.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();

        assertEquals(main.getString(R.string.sync_completed), ShadowToast.getTextOfLatestToast());
        // Together these checks cover each kind of change: a package restored, a package's title
        // overwritten, a package never created, and a word removed along with its clip.
        assertEquals("1430000000", LocalPreferences.getLastUpdateDate());
        assertEquals("Reisen", dao.getPackageById("3").title);
        assertEquals("Alltag", dao.getPackageById("1").title);
        assertNull(dao.getPackageById("4"));
        assertEquals(0, dao.getWordList().stream().filter(w -> w.clip_id.equals("2004")).count());
        assertFalse(video.exists());

        // "don't show again" was ticked: the next tap syncs at once, and nothing has changed
        ShadowAlertDialog.reset();
        settings.getView().findViewById(R.id.settings_sync).performClick();
        TestSupport.idle();
        // latestAlert() must not be null here, so the second tap still shows a dialog, but without
        // the show_sync_status checkbox of the info dialog.
        assertNull(latestAlert().findViewById(R.id.show_sync_status));
        // With nothing new on the server, the run ends on the error_8 toast instead of
        // sync_completed.
        assertEquals(main.getString(R.string.error_8), ShadowToast.getTextOfLatestToast());

        ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the connectivity check fail; the alert is read without idle,
        // so both the check and the alert happen within the click itself.
        shadowOf(cm).setActiveNetworkInfo(null);
        settings.getView().findViewById(R.id.settings_sync).performClick();
        assertEquals(main.getString(R.string.check_internet), shadowOf(latestAlert()).getMessage().toString());
    }

    /** The video screen on the home list's first word, whose clip is downloaded and decrypted. */
    static VideoScreenActivity openVideo(MainActivity main) throws Exception {
        // wordsListStatic is filled when the home list loads, so startApp must have run and the
        // list must hold at least one word, or get(0) throws.
        WordsDTO word = ListFragment_New.wordsListStatic.get(0);
        // Both the downloaded file and a decrypted copy in the temp folder are written, so the
        // screen finds the clip in each place it looks.
        java.nio.file.Files.write(new File(FileUtils.getSingleDownloadFilePath(word.clip_id, word.package_id)).toPath(), new byte[]{1});
        java.nio.file.Files.write(new File(FileUtils.getTempPath(main), word.clip_id + ".mp4").toPath(), new byte[]{1});
        // Position 0 matches the word taken from index 0 above.
        Intent intent = new Intent(main, VideoScreenActivity.class).putExtra("Action", "MainList")
                .putExtra("Position", 0).putExtra("From", "Gebarden_main");
        // setup() runs the activity through create, start and resume, so its views already reflect
        // the saved switches when it is returned.
        return Robolectric.buildActivity(VideoScreenActivity.class, intent).setup().get();
    }

    @Test
    public void switchesAreStoredAndTheVideoScreenFollowsThem() throws Exception {
        MainActivity main = TestSupport.startApp();
        SettingFragment settings = openSettings(main);
        Switch loop = settings.getView().findViewById(R.id.looping);
        Switch title = settings.getView().findViewById(R.id.show_title);
        Switch standard = settings.getView().findViewById(R.id.standard_loop);
        // The fresh defaults are title and standard player on and looping off; each click below
        // writes its switch to LocalPreferences at once, with no separate save step.
        assertTrue(title.isChecked() && standard.isChecked() && !loop.isChecked());
        loop.performClick();
        title.performClick();
        assertTrue(LocalPreferences.getSharedPrefLoopValue());
        assertFalse(LocalPreferences.getSharedPrefTitleValue());

        VideoScreenActivity video = openVideo(main);
        assertEquals(View.GONE, video.findViewById(R.id.video_title_textView).getVisibility());
        assertEquals(View.VISIBLE, video.findViewById(R.id.show_text).getVisibility());
        VideoView view = video.findViewById(R.id.video_screen_video);
        // Firing the completion listener by hand marks the clip's end; the null argument means the
        // listener must not touch its MediaPlayer, and with looping on the play button must stay
        // INVISIBLE.
        shadowOf(view).getOnCompletionListener().onCompletion(null); // looping: plays again
        assertEquals(View.INVISIBLE, video.findViewById(R.id.btn_play).getVisibility());

        // internal storage keeps the standard player on
        LocalPreferences.setStorageType("interner Speicher");
        // The storage type is set directly in preferences and read by the switch at click time; on
        // internal storage the click only shows the alert and leaves switch and preference on.
        standard.performClick();
        assertEquals(main.getString(R.string.switch_to_external_memory), shadowOf(latestAlert()).getMessage().toString());
        assertTrue(standard.isChecked());
        assertTrue(LocalPreferences.getSharedPrefStandardValue());

        LocalPreferences.setStorageType("externer Speicher");
        standard.performClick();
        assertFalse(LocalPreferences.getSharedPrefStandardValue());
        video = openVideo(main);
        Intent player = shadowOf(video).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, player.getAction());
        assertEquals("video/*", player.getType());
    }

    /** Taps "Durchsuchen" and the storage named by id in the dialog it opens. */
    static android.app.Dialog pickStorage(MainActivity main, SettingFragment settings, int id) {
        settings.getView().findViewById(R.id.fragment_setting_browse).performClick();
        TestSupport.idle();
        // The fragment is looked up after idle, because showing a DialogFragment is a fragment
        // transaction that completes on the main looper.
        DirectoryDialogFragment dialog = (DirectoryDialogFragment) main.getSupportFragmentManager()
                .findFragmentByTag("DirectoryDialogFragment");
        android.app.Dialog shown = dialog.getDialog();
        assertTrue(shown.isShowing());
        // The id picks which storage row of the dialog is tapped, for example internal_tv or
        // external_sd_card_tv.
        shown.findViewById(id).performClick();
        TestSupport.idle();
        // The dialog is returned after the click so callers can still inspect its views, such as
        // whether the SD card row is shown.
        return shown;
    }

    @Test
    public void storageDialogAnswersAfterTheScreenTurns() {
        // Reusing the intent that LauncherActivity started gives MainActivity the same launch
        // intent as a real start.
        Intent start = shadowOf(Robolectric.buildActivity(LauncherActivity.class).setup().get()).getNextStartedActivity();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, start).setup();
        TestSupport.idle();
        openSettings(controller.get()).getView().findViewById(R.id.fragment_setting_browse).performClick();
        TestSupport.idle();
        // recreate() destroys and rebuilds the activity as a rotation does; the dialog fragment
        // must come back in the new fragment manager and its tap must still update the storage
        // settings.
        MainActivity main = controller.recreate().get();
        TestSupport.idle();
        // As in the next test, the target path gets registered space before the tap; there the SD
        // card has none registered and triggers the not-enough-space alert.
        ShadowStatFs.registerStats(main.getFilesDir().getAbsolutePath(), 1000, 1000, 1000);
        ((DirectoryDialogFragment) main.getSupportFragmentManager().findFragmentByTag("DirectoryDialogFragment"))
                .getDialog().findViewById(R.id.internal_tv).performClick();
        TestSupport.idle();
        assertEquals("interner Speicher", LocalPreferences.getStorageType());
        assertEquals(main.getFilesDir().getAbsolutePath(), LocalPreferences.getPath());
    }

    @Test
    public void storageDialogMovesTheVideosAndDefaultPathMovesThemBack() throws Exception {
        // With emulated external storage, the test expects the default path to be labelled
        // "externer Speicher".
        ShadowEnvironment.setIsExternalStorageEmulated(true);
        MainActivity main = TestSupport.startApp();
        String defaultPath = FileUtils.getDefaultPath();
        assertEquals(defaultPath, new File(LocalPreferences.getPath()).getPath());
        // A single clip of package 0 is written at the default path, so each storage change can be
        // checked by where that one file ends up.
        java.nio.file.Files.write(new File(FileUtils.getSingleDownloadFilePath("1001", "0")).toPath(), new byte[]{1});
        SettingFragment settings = openSettings(main);
        TextView type = settings.getView().findViewById(R.id.fragment_setting_path_textView);
        assertEquals("externer Speicher", type.getText().toString());

        String internal = main.getFilesDir().getAbsolutePath();
        ShadowStatFs.registerStats(internal, 1000, 1000, 1000);
        // no removable card: the dialog offers none
        assertEquals(View.GONE, pickStorage(main, settings, R.id.internal_tv)
                .findViewById(R.id.external_sd_card_tv).getVisibility());
        assertEquals("interner Speicher", type.getText().toString());
        assertEquals(internal, LocalPreferences.getPath());
        // Moving means the file exists only at the new path; a copy that left the old file in
        // place would fail the next check.
        assertTrue(new File(internal + "/.DGS/Videos/PackageId_0/1001.mp4").exists());
        assertFalse(new File(defaultPath + "/.DGS/Videos/PackageId_0/1001.mp4").exists());

        // the SD card has no room: the alert asks, and its answer moves anyway
        ShadowEnvironment.setExternalStorageRemovable(main.getExternalCacheDirs()[0], true);
        String card = FileUtils.getExternalStorageSDCardPath(main);
        assertEquals(View.VISIBLE, pickStorage(main, settings, R.id.external_sd_card_tv)
                .findViewById(R.id.external_sd_card_tv).getVisibility());
        AlertDialog full = latestAlert();
        assertEquals(main.getString(R.string.memory_space_not_enough), shadowOf(full).getMessage().toString());
        // The positive button confirms the move despite the warning.
        full.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        assertEquals("externe Sd-Karte", type.getText().toString());
        assertTrue(new File(card + "/.DGS/Videos/PackageId_0/1001.mp4").exists());

        // Ticking fragment_setting_checkBox returns to the default path and moves the clip back
        // off the card.
        settings.getView().findViewById(R.id.fragment_setting_checkBox).performClick();
        TestSupport.idle();
        assertEquals("externer Speicher", type.getText().toString());
        assertEquals(defaultPath, LocalPreferences.getPath());
        assertTrue(new File(defaultPath + "/.DGS/Videos/PackageId_0/1001.mp4").exists());
        assertFalse(new File(card + "/.DGS/Videos/PackageId_0/1001.mp4").exists());
    }
}

/*
 * Checks FileUtils' file handling: the alert shown when the SD card is removed, deleting a word's
 * clip files, and clearing videos kept in the old storage layout. The first test needs the running
 * app for its broadcast and alert, while the other two call FileUtils directly on the application
 * context.
 */
package de.landano.dgs.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import de.landano.dgs.MainActivity;
import de.landano.dgs.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class FileUtilsTest {

    @Rule
    public final TestSupport.CmsRule cms = new TestSupport.CmsRule();
    /**
     * The application from RuntimeEnvironment serves the tests that call FileUtils without
     * starting MainActivity.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void removingTheSdCardShowsTheAlert() {
        MainActivity main = TestSupport.startApp();
        // The removal is broadcast on the application context with a storage URI, and idle lets
        // the receiver run and show its alert before it is read.
        main.getApplicationContext().sendBroadcast(
                new Intent(Intent.ACTION_MEDIA_REMOVED, Uri.parse("file:///storage/0000-0000")));
        TestSupport.idle();

        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alert.isShowing());
        assertEquals("As SD card is removed , Please download the videos again",
                shadowOf(alert).getMessage().toString());
    }

    @Test
    public void deletingAWordRemovesItsDownloadedAndDecryptedClip() throws Exception {
        File clip = new File(FileUtils.getSingleDownloadFilePath("1001", "0"));
        File decrypted = new File(FileUtils.getTempPath(app), "1001.mp4");
        Files.write(clip.toPath(), new byte[]{1});
        // deleteFile is expected to remove the downloaded clip; the decrypted copy is written only
        // afterwards, to check that deleteAllFileOfWord removes both files.
        FileUtils.deleteFile(app, "0", "1001");
        assertFalse(clip.exists());

        Files.write(clip.toPath(), new byte[]{1});
        Files.write(decrypted.toPath(), new byte[]{1});
        FileUtils.deleteAllFileOfWord(app, "0", "1001");
        assertFalse(clip.exists() || decrypted.exists());
    }

    @Test
    public void oldVideosWithoutTheOldDatabaseAreClearedWithoutCrash() throws Exception {
        // The file sits under the old .video layout in external storage and no old database is
        // created, so the migration must cope with a missing database.
        File old = new File(Environment.getExternalStorageDirectory(), "Android/data/de.landano.dgs/files/.video/9/12");
        old.getParentFile().mkdirs();
        Files.write(old.toPath(), new byte[]{1});
        FileUtils.moveFromDefaultToMigrated(app);
        // After the migration, the old path must no longer be reported as available.
        assertFalse(FileUtils.isOldPathAvailable());
    }
}

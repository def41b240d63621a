package de.landano.dgs.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import de.landano.dgs.MainActivity;
import de.landano.dgs.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class FileUtilsTest {

    @Rule
    public final TestSupport.CmsRule cms = new TestSupport.CmsRule();

    @Test
    public void removingTheSdCardShowsTheAlert() {
        MainActivity main = TestSupport.startApp();
        main.getApplicationContext().sendBroadcast(
                new Intent(Intent.ACTION_MEDIA_REMOVED, Uri.parse("file:///storage/0000-0000")));
        TestSupport.idle();

        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alert.isShowing());
        assertEquals("As SD card is removed , Please download the videos again",
                shadowOf(alert).getMessage().toString());
    }
}

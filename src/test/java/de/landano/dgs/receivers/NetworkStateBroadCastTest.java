/*
 * Checks how the app reacts to connectivity broadcasts while a package download is unfinished. The
 * test marks the "Alltag" package as bought, starts it through the package screens and marks it as
 * still downloading. It then sends CONNECTIVITY_ACTION first with a disconnected network and then
 * with the saved connected one, idling the main looper after each so the receiver runs. The
 * network flag in LocalPreferences and the unique WorkManager work names show whether the
 * downloads were queued again.
 */
package de.landano.dgs.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

import de.landano.dgs.MainActivity;
import de.landano.dgs.TestSupport;
import de.landano.dgs.activities.BuyPackagesActivityTest;
import de.landano.dgs.configuration.LocalPreferences;
import de.landano.dgs.database.DAO_Factory;
import de.landano.dgs.fragments.PackageFragmentTest;
import de.landano.dgs.utils.FileUtils;
import de.landano.dgs.utils.Utils;

@RunWith(RobolectricTestRunner.class)
public class NetworkStateBroadCastTest {

    @Rule
    public final TestSupport.CmsRule cms = new TestSupport.CmsRule();

    @Test
    public void networkBackQueuesUnfinishedDownloadsAgain() throws Exception {
        MainActivity main = TestSupport.startApp();
        DAO_Factory dao = new DAO_Factory(main);
        WorkManager workManager = WorkManager.getInstance(main);
        dao.updatePurchaseState("de.landano.dgs.paket_alltag", 1);
        BuyPackagesActivityTest.tapPackage(main, PackageFragmentTest.openPackages(main), "Alltag").finish();
        BuyPackagesActivityTest.answer(DialogInterface.BUTTON_NEGATIVE);
        // With nothing running, the DOWNLOADING state left here is what the reconnect has to
        // notice and resume.
        dao.updatePackageDownloadState("1", Utils.DownloadState.DOWNLOADING.getValue()); // cut off by the network

        ConnectivityManager cm = main.getSystemService(ConnectivityManager.class);
        // The connected info is kept so the very same object can be restored on reconnect.
        NetworkInfo connected = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(LocalPreferences.getNetworkState());
        // While offline, no unique work named after package 1 may be queued.
        assertTrue(workManager.getWorkInfosForUniqueWork("1").get().isEmpty());

        shadowOf(cm).setActiveNetworkInfo(connected);
        TestSupport.validatedNetwork();
        main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(LocalPreferences.getNetworkState());
        // The requeued work for package 1 must succeed and leave 3 clips on disk, and no work may
        // appear for package 0.
        assertEquals(WorkInfo.State.SUCCEEDED, PackageFragmentTest.awaitWork("1"));
        assertEquals(3, FileUtils.getCount(main, "1"));
        assertTrue(workManager.getWorkInfosForUniqueWork("0").get().isEmpty());

        LocalPreferences.setIsAllVideoRunning(true); // the "load all" run was cut off
        main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        // With the flag set, the broadcast queues the work named "100"; afterwards the unique name
        // "1" still holds exactly one request, so package 1 is not queued twice.
        PackageFragmentTest.awaitWork("100");
        assertEquals(1, workManager.getWorkInfosForUniqueWork("1").get().size());
    }
}

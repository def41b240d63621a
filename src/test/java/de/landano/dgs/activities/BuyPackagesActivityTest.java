/*
 * Robolectric tests that drive the package purchase screen, starting from the Pakete list. A tap
 * on a package row starts BuyPackagesActivity, and the tests press its buy, download, cancel and
 * delete buttons against the CMS stub that the rule keeps running. They read purchase and download
 * state back through DAO_Factory, and the stub's device mappings show which package ids were
 * registered. The billing stub's paid flag is the one switch shared between tests: a test turns it
 * on and tearDown turns it off, so each test starts unpaid. tapPackage and answer are public
 * static so other tests can reach the same screen and dialogs.
 */
package de.landano.dgs.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.work.WorkInfo;

import com.android.billingclient.api.BillingClient;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.After;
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
import de.landano.dgs.database.DAO_Factory;
import de.landano.dgs.dto.PackageDTO;
import de.landano.dgs.fragments.PackageFragment;
import de.landano.dgs.fragments.PackageFragmentTest;
import de.landano.dgs.utils.FileUtils;
import de.landano.dgs.utils.Utils;

@RunWith(RobolectricTestRunner.class)
public class BuyPackagesActivityTest {

    /**
     * Product id of the Alltag package. Purchase state is stored and queried under this id, while
     * download state, the package folder and the device mapping use package id "1".
     */
    private static final String ALLTAG = "de.landano.dgs.paket_alltag";
    /**
     * Supplies the running CMS stub as cms.server, which is read here for its device mappings and
     * plain clip bytes.
     */
    @Rule
    public final TestSupport.CmsRule cms = new TestSupport.CmsRule();

    @After
    public void tearDown() {
        // Clears the billing stub's paid flag so a paid purchase from one test does not carry into
        // the next.
        BillingClient.setTestPurchasesPaid(false);
    }

    /** Taps the package's row on Pakete and opens the screen it starts. */
    public static BuyPackagesActivity tapPackage(MainActivity main, PackageFragment fragment, String title) {
        // Rows are read as text. A matching row looks like "Alltag: 0 von 3 Videos geladen", while
        // plain status rows such as "Verfügbar" have no "title:" prefix.
        List<String> rows = PackageFragmentTest.rows(fragment);
        RecyclerView list = fragment.getView().findViewById(R.id.recyclerViewPackages);
        // Row i is clicked through list child i, so this assumes every row is laid out as a child
        // in the same order. Every row that matches is clicked, not only the first.
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).startsWith(title + ":")) {
                list.getChildAt(i).performClick();
            }
        }
        // The click only records the intent in the shadow, so the screen is built from it by hand.
        // The idle call lets its background loading finish before the caller reads the views.
        Intent next = shadowOf(main).getNextStartedActivity();
        BuyPackagesActivity buy = Robolectric.buildActivity(BuyPackagesActivity.class, next).setup().get();
        TestSupport.idle();
        return buy;
    }

    /** Answers the latest dialog; its click arrives through the main looper. */
    public static void answer(int button) {
        // Presses a button on the most recently created dialog, which must already exist. Idling
        // the main looper delivers the posted click, so its effects can be checked on the next
        // line.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String text(BuyPackagesActivity buy, int id) {
        // Returns the view's current text as a plain String, so it can be compared with
        // assertEquals.
        return ((TextView) buy.findViewById(id)).getText().toString();
    }

    @Test
    public void buyingGoesThroughBillingAndOnlyAPaidPurchaseCounts() throws Exception {
        MainActivity main = TestSupport.startApp();
        DAO_Factory dao = new DAO_Factory(main);
        PackageFragment fragment = PackageFragmentTest.openPackages(main);
        BuyPackagesActivity buy = tapPackage(main, fragment, "Alltag");
        assertEquals("Gebärden für den Alltag: Familie, Größe, Wege in der Stadt", text(buy, R.id.package_desc));
        assertEquals("3 videos", text(buy, R.id.total_video_count_tv));
        assertEquals("1,99 €", text(buy, R.id.package_prise));
        View buyButton = buy.findViewById(R.id.buy_package_btn);
        assertTrue(buyButton.isShown() && buyButton.isEnabled());
        assertFalse(buy.findViewById(R.id.download_delete_layout).isShown());

        // First attempt, with the stub still unpaid: the purchase state stays 0 and the server
        // registers no package.
        buyButton.performClick();
        TestSupport.idle();
        assertEquals(0, dao.getPurchaseState(ALLTAG));
        assertTrue(cms.server.getDeviceMappings().isEmpty());

        // The screen is finished and opened again so the second attempt starts on a fresh
        // activity, this time with paid purchases.
        BillingClient.setTestPurchasesPaid(true);
        buy.finish();
        buy = tapPackage(main, fragment, "Alltag");
        buy.findViewById(R.id.buy_package_btn).performClick();
        TestSupport.idle();
        // A paid purchase stores state 1, registers package "1" on the server and imports the
        // package's three words. It then offers to download all 3 videos, and the test declines.
        assertEquals(1, dao.getPurchaseState(ALLTAG));
        assertEquals(Set.of("1"), cms.server.getDeviceMappings().get(""));
        assertEquals(3, dao.getWordsByPackage("1", false).size());
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(offer).getMessage().toString().startsWith("Wollen Sie nun alle 3 Videos des Pakets Alltag"));
        answer(DialogInterface.BUTTON_NEGATIVE);
        buy.finish();

        // onResume refreshes the rows. Row 2 now shows the package as bought with 0 of 3 clips
        // loaded. The package spinner on drawer item 0 lists it as its third entry.
        fragment.onResume();
        assertEquals("Alltag: 0 von 3 Videos geladen", PackageFragmentTest.rows(fragment).get(2));
        assertEquals("Verfügbar", PackageFragmentTest.rows(fragment).get(3));
        TestSupport.openDrawerItem(main, 0);
        Spinner spinner = main.findViewById(R.id.spinner_package_selection);
        assertEquals(3, spinner.getAdapter().getCount());
        assertEquals("Alltag", ((PackageDTO) spinner.getAdapter().getItem(2)).title);
    }

    @Test
    public void downloadFetchesEveryClipCancelStopsItDeleteRemovesThem() throws Exception {
        MainActivity main = TestSupport.startApp();
        DAO_Factory dao = new DAO_Factory(main);
        // The package is marked bought before the screen opens. Opening it registers package "1"
        // on the server and shows the download offer at once; answering positive starts the
        // download.
        dao.updatePurchaseState(ALLTAG, 1);
        PackageFragment fragment = PackageFragmentTest.openPackages(main);
        BuyPackagesActivity buy = tapPackage(main, fragment, "Alltag");
        assertEquals(Set.of("1"), cms.server.getDeviceMappings().get(""));
        assertEquals("0 von 3 Videos geladen", text(buy, R.id.downloaded_video_count_tv));
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(buy.findViewById(R.id.cancel_download).isShown());
        // Cancelling finishes the screen, ends the work for package "1" as CANCELLED and stores
        // the CANCELED download state.
        buy.findViewById(R.id.cancel_download).performClick();
        assertTrue(buy.isFinishing());
        assertEquals(WorkInfo.State.CANCELLED, PackageFragmentTest.awaitWork("1"));
        assertEquals(Utils.DownloadState.CANCELED.getValue(), dao.getDownloadState("1"));

        TestSupport.validatedNetwork();
        // The second attempt goes through the download button and its confirmation dialog, and
        // this time the work is expected to reach SUCCEEDED.
        buy = tapPackage(main, fragment, "Alltag");
        buy.findViewById(R.id.download_package_btn).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(WorkInfo.State.SUCCEEDED, PackageFragmentTest.awaitWork("1"));

        // Once all clips are loaded, download is disabled and delete is enabled.
        assertEquals("3 von 3 Videos geladen", text(buy, R.id.downloaded_video_count_tv));
        assertFalse(buy.findViewById(R.id.download_package_btn).isEnabled());
        assertTrue(buy.findViewById(R.id.delete_package_btn).isEnabled());
        assertEquals(Utils.DownloadState.DOWNLOADED.getValue(), dao.getDownloadState("1"));
        // Each clip sits in the package folder as <clipId>.mp4, still encrypted. Its bytes must
        // equal the server's plain clip encrypted with the test key.
        File folder = new File(FileUtils.getPackageWisePath("1"));
        assertEquals(3, folder.list().length);
        assertArrayEquals(CmsServer.encrypt(cms.server.plainClip("2002"), TestSupport.KEY),
                Files.readAllBytes(new File(folder, "2002.mp4").toPath()));
        // The screen gets one progress broadcast per clip, each carrying the package id and a
        // running count. Three clips therefore give exactly 1, 2, 3 in that order.
        List<Integer> counts = new ArrayList<>();
        for (Intent sent : shadowOf(main.getApplication()).getBroadcastIntents()) {
            if (BuyPackagesActivity.UIupdateReceiver.PROCESS_RESPONSE.equals(sent.getAction())) {
                assertEquals("1", sent.getBundleExtra("myResponse").getString("package_id"));
                counts.add(sent.getBundleExtra("myResponse").getInt("download_count"));
            }
        }
        assertEquals(List.of(1, 2, 3), counts);
        // A notification channel named after the package exists, but no notification is left once
        // the download has finished.
        NotificationManager notifications = main.getSystemService(NotificationManager.class);
        assertEquals("Alltag", notifications.getNotificationChannel("Alltag").getName());
        assertEquals(0, shadowOf(notifications).getAllNotifications().size());

        // Deleting, after the confirmation dialog, resets the count to 0 of 3, enables download
        // again and removes the clip files.
        buy.findViewById(R.id.delete_package_btn).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("0 von 3 Videos geladen", text(buy, R.id.downloaded_video_count_tv));
        assertTrue(buy.findViewById(R.id.download_package_btn).isEnabled());
        assertFalse(new File(folder, "2002.mp4").exists());
    }
}

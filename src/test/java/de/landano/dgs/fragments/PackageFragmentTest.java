/*
 * Tests the package screen, drawer entry 2, against a local CMS server fed from a temp copy of its
 * data files, so a test can change packages.tsv and see a refresh pick it up. It covers the
 * Installiert and Verfügbar sections with their loaded-video counts, refresh, the offline message,
 * the load-all and cancel buttons backed by WorkManager unique work, and a refresh answered while
 * another screen is shown. setUp copies the data and starts the server before each test and
 * tearDown stops it; rows lays out the RecyclerView before reading it, and awaitWork idles until a
 * unique work ends.
 */
package de.landano.dgs.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import de.landano.dgs.MainActivity;
import de.landano.dgs.R;
import de.landano.dgs.activities.BuyPackagesActivity;
import de.landano.dgs.TestSupport;
import de.landano.dgs.activities.BuyPackagesActivityTest;
import de.landano.dgs.cms.CmsServer;
import de.landano.dgs.configuration.LocalPreferences;
import de.landano.dgs.database.DAO_Factory;
import de.landano.dgs.utils.Utils;

@RunWith(RobolectricTestRunner.class)
public class PackageFragmentTest {

    private CmsServer cms;
    private File data;

    @Before
    public void setUp() throws Exception {
        data = copyData();
        cms = startCms(data);
    }

    @After
    public void tearDown() {
        cms.stop();
    }

    /** A copy of the stand-in's data the test may change. */
    public static File copyData() throws Exception {
        // Each call gets its own temp directory, so edits to these copies stay within one test.
        File dir = Files.createTempDirectory("cms").toFile();
        for (String name : new String[]{"packages.tsv", "words.tsv", "clip.bin"}) {
            Files.copy(new File("stubs/cms/data", name).toPath(), new File(dir, name).toPath());
        }
        return dir;
    }

    public static CmsServer startCms(File data) throws Exception {
        CmsServer cms = CmsServer.start(0, data, TestSupport.KEY);
        // Writes the server's URL under KEY_BASE_URL; commit stores it synchronously, so an app
        // started after this returns reads it.
        RuntimeEnvironment.getApplication().getSharedPreferences(LocalPreferences.PREFS_NAME, Context.MODE_PRIVATE)
                .edit().putString(LocalPreferences.KEY_BASE_URL, "http://127.0.0.1:" + cms.getPort()).commit();
        return cms;
    }

    public static PackageFragment openPackages(MainActivity main) {
        return TestSupport.openDrawerItem(main, 2);
    }

    /** The shown rows: header titles, and "title: details" of the packages. */
    public static List<String> rows(PackageFragment fragment) {
        RecyclerView list = fragment.getView().findViewById(R.id.recyclerViewPackages);
        // A RecyclerView creates row views only on layout, so it is measured and laid out at a
        // fixed 480 by 4000 pixels, tall enough for all six rows these tests expect.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView header = row.findViewById(R.id.row_view_package_header_textView);
            // Header rows have the header text view; other rows become name and details joined by
            // ": ".
            rows.add(header != null ? header.getText().toString()
                    : ((TextView) row.findViewById(R.id.row_package_name)).getText() + ": "
                    + ((TextView) row.findViewById(R.id.row_package_details)).getText());
        }
        return rows;
    }

    /** Waits until the unique work of that name has ended. */
    public static WorkInfo.State awaitWork(String name) throws Exception {
        WorkManager workManager = WorkManager.getInstance(RuntimeEnvironment.getApplication());
        // Each of the 30 rounds idles first and then reads the latest WorkInfo of that unique
        // name; any finished state, succeeded, failed or cancelled, is returned. With no WorkInfo
        // at all, infos.get(-1) throws.
        for (int i = 0; i < 30; i++) {
            TestSupport.idle();
            List<WorkInfo> infos = workManager.getWorkInfosForUniqueWork(name).get();
            WorkInfo last = infos.get(infos.size() - 1);
            if (last.getState().isFinished()) {
                return last.getState();
            }
        }
        throw new AssertionError("work " + name + " did not end");
    }

    @Test
    public void listsInstalledAndAvailableRefreshesAndTellsWhenOffline() throws Exception {
        MainActivity main = TestSupport.startApp();
        // Natur marked as purchased joins the free package under Installiert.
        new DAO_Factory(main).updatePurchaseState("de.landano.dgs.paket_natur", 1);
        PackageFragment fragment = openPackages(main);
        assertEquals(List.of("Installiert", "Kostenlos: 0 von 4 Videos geladen", "Natur: 0 von 4 Videos geladen",
                "Verfügbar", "Alltag: 0 von 3 Videos geladen", "Reisen: 0 von 3 Videos geladen"), rows(fragment));

        String packages = Files.readString(new File(data, "packages.tsv").toPath());
        // Only the title, bounded by tabs in packages.tsv, changes; after the refresh row 5, the
        // last one, shows it.
        Files.writeString(new File(data, "packages.tsv").toPath(), packages.replace("\tReisen\t", "\tReisen & Urlaub\t"));
        fragment.onRefresh();
        TestSupport.idle();
        assertEquals("Reisen & Urlaub: 0 von 3 Videos geladen", rows(fragment).get(5));
        TextView bottom = fragment.getView().findViewById(R.id.package_bottom_text);
        assertEquals(main.getString(R.string.package_screen_text), bottom.getText().toString());

        ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the refresh sets the message at once, since the assertion runs
        // without idling.
        shadowOf(cm).setActiveNetworkInfo(null);
        fragment.onRefresh();
        assertEquals(main.getString(R.string.check_internet), bottom.getText().toString());
    }

    @Test
    public void loadAllDownloadsEveryPurchasedPackageAndCancelStopsIt() throws Exception {
        MainActivity main = TestSupport.startApp();
        DAO_Factory dao = new DAO_Factory(main);
        // Two purchased packages give load-all something to download.
        dao.updatePurchaseState("de.landano.dgs.paket_alltag", 1);
        dao.updatePurchaseState("de.landano.dgs.paket_natur", 1);
        PackageFragment fragment = openPackages(main);
        for (String title : new String[]{"Alltag", "Natur"}) {
            BuyPackagesActivityTest.tapPackage(main, fragment, title).finish(); // its words come, no download yet
            // NEGATIVE declines the dialog the tap leaves open, so no video is loaded yet.
            BuyPackagesActivityTest.answer(DialogInterface.BUTTON_NEGATIVE);
        }
        // rows is called for its layout, so that child 0, the Installiert header with the load-all
        // and cancel buttons, exists.
        rows(fragment);
        RecyclerView list = fragment.getView().findViewById(R.id.recyclerViewPackages);
        list.getChildAt(0).findViewById(R.id.load_video_btn).performClick();
        rows(fragment);
        // While the load runs its button is disabled.
        assertFalse(list.getChildAt(0).findViewById(R.id.load_video_btn).isEnabled());
        list.getChildAt(0).findViewById(R.id.cancel_btn).performClick();
        // Load-all runs as unique work "100"; cancelling ends it as CANCELLED, and the download
        // state read for "2" is CANCELED.
        assertEquals(WorkInfo.State.CANCELLED, awaitWork("100"));
        assertEquals(Utils.DownloadState.CANCELED.getValue(), dao.getDownloadState("2"));
        rows(fragment);
        // After the cancel the two buttons swap back.
        assertTrue(list.getChildAt(0).findViewById(R.id.load_video_btn).isEnabled());
        assertFalse(list.getChildAt(0).findViewById(R.id.cancel_btn).isEnabled());

        TestSupport.validatedNetwork();
        BuyPackagesActivity alltag = BuyPackagesActivityTest.tapPackage(main, fragment, "Alltag");
        alltag.findViewById(R.id.download_package_btn).performClick(); // on disk before loading all
        BuyPackagesActivityTest.answer(DialogInterface.BUTTON_POSITIVE);
        // The single-package download runs as unique work "1" and must succeed before load-all
        // starts again.
        assertEquals(WorkInfo.State.SUCCEEDED, awaitWork("1"));
        alltag.finish();
        rows(fragment);
        list.getChildAt(0).findViewById(R.id.load_video_btn).performClick();
        awaitWork("100");
        // Once all purchased videos are on disk, no purchased package is pending.
        assertTrue(dao.getPurchasedPendingPackages().isEmpty());
        // onResume rebuilds the rows; Alltag shows 3 of 3 and Natur 4 of 4, and both header
        // buttons are disabled with nothing pending.
        fragment.onResume();
        assertEquals(List.of("Installiert", "Kostenlos: 0 von 4 Videos geladen", "Alltag: 3 von 3 Videos geladen",
                "Natur: 4 von 4 Videos geladen", "Verfügbar", "Reisen: 0 von 3 Videos geladen"), rows(fragment));
        assertFalse(list.getChildAt(0).findViewById(R.id.load_video_btn).isEnabled());
        assertFalse(list.getChildAt(0).findViewById(R.id.cancel_btn).isEnabled());
    }

    @Test
    public void refreshAnsweredAfterLeavingWorksOnReturnAndARecycledHeaderShowsItsButtons() throws Exception {
        MainActivity main = TestSupport.startApp();
        PackageFragment fragment = openPackages(main);
        fragment.onRefresh(); // its answer comes after the screen is left
        // Replacing the screen and idling lets the refresh answer arrive while the package screen
        // is off screen.
        main.getSupportFragmentManager().beginTransaction().replace(R.id.frame_container, new InfoFragment())
                .addToBackStack(null).commit();
        main.getSupportFragmentManager().executePendingTransactions();
        TestSupport.idle();
        main.getSupportFragmentManager().popBackStackImmediate(); // the same screen, its view made anew
        String packages = Files.readString(new File(data, "packages.tsv").toPath());
        Files.writeString(new File(data, "packages.tsv").toPath(), packages.replace("\tReisen\t", "\tFerien\t"));
        // After the return a new refresh, with the changed title, must reach the new view; row 5
        // then shows Ferien.
        fragment.onRefresh();
        TestSupport.idle();
        assertEquals("Ferien: 0 von 3 Videos geladen", rows(fragment).get(5));

        RecyclerView list = fragment.getView().findViewById(R.id.recyclerViewPackages);
        // A header holder of view type 0 is bound first to position 2, Verfügbar, then to position
        // 0; the asserts show that binding the Installiert header makes both buttons visible again
        // on a reused holder.
        RecyclerView.ViewHolder header = list.getAdapter().createViewHolder(list, 0);
        list.getAdapter().bindViewHolder(header, 2); // "Verfügbar": no buttons
        list.getAdapter().bindViewHolder(header, 0);
        assertEquals(View.VISIBLE, header.itemView.findViewById(R.id.load_video_btn).getVisibility());
        assertEquals(View.VISIBLE, header.itemView.findViewById(R.id.cancel_btn).getVisibility());
    }
}

/*
 * Checks that three drawer entries show their bundled HTML pages in a WebView, and that after
 * moving through several screens each pop of the back stack brings back the earlier screen with
 * the very same view object.
 */
package de.landano.dgs.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;

import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import de.landano.dgs.MainActivity;
import de.landano.dgs.R;
import de.landano.dgs.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class InfoPagesTest {

    @Rule
    public final TestSupport.CmsRule cms = new TestSupport.CmsRule();

    @Test
    public void faqInfoAndImpressumShowTheirBundledPages() throws Exception {
        MainActivity main = TestSupport.startApp();
        // Drawer positions, paired by index with the asset each one should load.
        int[] items = {3, 5, 6};
        String[] pages = {"html/help_text.html", "html/info.html", "html/impressum.html"};
        for (int i = 0; i < 3; i++) {
            WebView page = (WebView) TestSupport.openDrawerItem(main, items[i]).getView();
            assertEquals("file:///android_asset/" + pages[i], shadowOf(page).getLastLoadedUrl());
            // read returns -1 for an empty file, so a first byte above 0 shows the page is bundled
            // and has content.
            assertTrue(main.getAssets().open(pages[i]).read() > 0);
        }
    }

    @Test
    public void screensComeBackFromTheBackStackWithTheirViews() {
        MainActivity main = TestSupport.startApp();
        FragmentManager fm = main.getSupportFragmentManager();
        List<View> views = new ArrayList<>(List.of(fm.findFragmentById(R.id.frame_container).getView()));
        for (int item : new int[] {6, 1, 3, 5, 0}) { // Impressum, learning lists, FAQ, Info, home
            views.add(TestSupport.openDrawerItem(main, item).getView());
        }
        // The last view is the one on screen, so popping starts by checking the one before it;
        // assertSame fails if a fragment built a new view.
        for (int i = views.size() - 2; i >= 0; i--) {
            assertTrue(fm.popBackStackImmediate());
            assertSame(views.get(i), fm.findFragmentById(R.id.frame_container).getView());
        }
    }
}

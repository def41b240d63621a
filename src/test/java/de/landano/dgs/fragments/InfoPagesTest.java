package de.landano.dgs.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import de.landano.dgs.MainActivity;
import de.landano.dgs.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class InfoPagesTest {

    @Rule
    public final TestSupport.CmsRule cms = new TestSupport.CmsRule();

    @Test
    public void faqInfoAndImpressumShowTheirBundledPages() throws Exception {
        MainActivity main = TestSupport.startApp();
        int[] items = {3, 5, 6};
        String[] pages = {"html/help_text.html", "html/info.html", "html/impressum.html"};
        for (int i = 0; i < 3; i++) {
            WebView page = (WebView) TestSupport.openDrawerItem(main, items[i]).getView();
            assertEquals("file:///android_asset/" + pages[i], shadowOf(page).getLastLoadedUrl());
            assertTrue(main.getAssets().open(pages[i]).read() > 0);
        }
    }
}

package de.landano.dgs.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import de.landano.dgs.MainActivity;
import de.landano.dgs.R;
import de.landano.dgs.TestSupport;
import de.landano.dgs.cms.CmsServer;
import de.landano.dgs.configuration.LocalPreferences;
import de.landano.dgs.database.DAO_Factory;
import de.landano.dgs.dto.WordsDTO;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {

    private CmsServer cms;

    @Before
    public void setUp() throws Exception {
        cms = TestSupport.startCms();
    }

    @After
    public void tearDown() {
        cms.stop();
    }

    @Test
    public void firstStartFetchesPackagesAndFreeWordsThenSyncs() {
        MainActivity main = TestSupport.startApp();
        DAO_Factory dao = new DAO_Factory(main);
        assertEquals(4, dao.getPackageList().size());
        assertEquals(4, dao.getWordsByPackage("0", false).size());
        assertTrue(cms.getDeviceMappings().isEmpty());

        ListView list = main.findViewById(R.id.list_view);
        assertEquals(1 + 4, list.getAdapter().getCount());
        assertEquals(1, list.getHeaderViewsCount());
        assertEquals("Danke", ((WordsDTO) list.getAdapter().getItem(1)).word);
        assertEquals("1430000000", LocalPreferences.getLastUpdateDate());
    }
}

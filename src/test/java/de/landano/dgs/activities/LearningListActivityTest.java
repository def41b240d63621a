/*
 * Robolectric test of adding a word to a learning list from two entry points: a long press on the
 * home list and the add button on the video screen. Both start LearningListActivity with action
 * "Add". tapFirstList builds that screen and taps its first list. The test then reads the list
 * back through DAO_Factory to check that the word was stored once and that the second attempt only
 * shows an "already in list" toast.
 */
package de.landano.dgs.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import de.landano.dgs.MainActivity;
import de.landano.dgs.R;
import de.landano.dgs.TestSupport;
import de.landano.dgs.database.DAO_Factory;
import de.landano.dgs.dto.LearningListDTO;
import de.landano.dgs.dto.LearningListDetailsDTO;

@RunWith(RobolectricTestRunner.class)
public class LearningListActivityTest {

    @Rule
    public final TestSupport.CmsRule cms = new TestSupport.CmsRule();

    @Test
    public void longPressAddsWordToTappedListOnce() {
        MainActivity main = TestSupport.startApp();
        DAO_Factory dao = new DAO_Factory(main);
        // The list is created straight in the database, so the add screen shows Favoriten at
        // position 0.
        LearningListDTO list = new LearningListDTO();
        list.name = "Favoriten";
        dao.addLearningList(List.of(list));

        ListView home = main.findViewById(R.id.list_view);
        // The listener is called directly with a null view. Position 1 is Danke.
        home.getOnItemLongClickListener().onItemLongClick(home, null, 1, 1); // "Danke"
        LearningListActivity add = tapFirstList(shadowOf(main).getNextStartedActivity());
        assertEquals(main.getString(R.string.add_to_list), ShadowToast.getTextOfLatestToast());
        assertTrue(add.isFinishing());
        // A stored entry keeps the word in wordlist_id and its clip id in gesture_id.
        List<LearningListDetailsDTO> words = dao.getWordsLearningList(dao.getLearningListId("Favoriten"));
        assertEquals(1, words.size());
        assertEquals("Danke", words.get(0).wordlist_id);
        assertEquals("1002", words.get(0).gesture_id);

        // the same word again, from the video screen's button
        shadowOf(home).performItemClick(1);
        TestSupport.idle();
        Intent play = shadowOf(main).getNextStartedActivity();
        VideoScreenActivity video = Robolectric.buildActivity(VideoScreenActivity.class, play).setup().get();
        video.findViewById(R.id.add_list).performClick();
        tapFirstList(shadowOf(video).getNextStartedActivity());
        assertEquals(main.getString(R.string.already_in_list), ShadowToast.getTextOfLatestToast());
        assertEquals(1, dao.getWordsLearningList(dao.getLearningListId("Favoriten")).size());
    }

    private static LearningListActivity tapFirstList(Intent intent) {
        // Both entry points must pass action "Add". The first list row is taken from the adapter
        // and clicked without a layout pass.
        assertEquals("Add", intent.getStringExtra("action"));
        LearningListActivity add = Robolectric.buildActivity(LearningListActivity.class, intent).setup().get();
        TestSupport.idle();
        ListView lists = add.findViewById(R.id.learningList_listview);
        lists.getAdapter().getView(0, null, lists).performClick();
        return add;
    }
}

/*
 * Hosts the learning-list screen: it sets the title and has DBHelper check that the database
 * exists. Only when the intent carries an "action" extra does it put a LearningListFragment into
 * the frame container, built from that action and the serialized "word_dto" extra.
 */
package de.landano.dgs.activities;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import de.landano.dgs.R;
import de.landano.dgs.database.DBHelper;
import de.landano.dgs.dto.WordsDTO;
import de.landano.dgs.fragments.LearningListFragment;

public class LearningListActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setBaseContentView(R.layout.learning_activity);
        getSupportActionBar().setTitle("Lernlisten");
        DBHelper dbHelper = new DBHelper(LearningListActivity.this);
        dbHelper.checkDatabaseExist(LearningListActivity.this,dbHelper);

        Fragment fragment;
        //manage states
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction;
        // The fragment found here is overwritten only when an action is given. Without one, the
        // container keeps whatever the fragment manager already holds, such as a fragment restored
        // after recreation.
        fragment = fragmentManager.findFragmentById(R.id.frame_container);
        if (getIntent().hasExtra("action")) {
            String action = getIntent().getExtras().getString("action");
            WordsDTO selectedWordDto = (WordsDTO) getIntent().getExtras().getSerializable("word_dto");

            fragment = LearningListFragment.newInstance(action, selectedWordDto);
            // The four animations are used for enter, exit, pop-enter and pop-exit, in that order.
            transaction = fragmentManager.beginTransaction()
                    .setCustomAnimations(R.anim.trans_left_in, R.anim.trans_left_out, R.anim.trans_right_in, R.anim.trans_right_out)
                    .replace(R.id.frame_container, fragment);
            transaction.commit();
        }


    }

}

package de.landano.dgs.activities;

import android.content.Context;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import de.landano.dgs.database.DAO_Factory;

/**
 * Common base of the app's screens: content with an up button in the action bar, which closes the
 * screen.
 */
public class BaseActivity extends AppCompatActivity {

    public void setBaseContentView(int layoutResID) {
        setContentView(layoutResID);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public DAO_Factory getDaoFactory(Context context) {
        return new DAO_Factory(context);
    }
}

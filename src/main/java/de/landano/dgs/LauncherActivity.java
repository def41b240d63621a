package de.landano.dgs;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Entry point: opens MainActivity on the home screen (any Action other than "Add", "GCM" or
 * "Package" shows home) and closes itself.
 */
public class LauncherActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("Action", "View");
        startActivity(intent);
        finish();
    }
}

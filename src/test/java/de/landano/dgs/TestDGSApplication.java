package de.landano.dgs;

import androidx.startup.InitializationProvider;

import org.robolectric.Robolectric;

/** The host's part: a device creates the manifest's InitializationProvider at start, Robolectric does not. */
public class TestDGSApplication extends DGSApplication {
    @Override
    public void onCreate() {
        super.onCreate();
        Robolectric.setupContentProvider(InitializationProvider.class, "de.landano.dgs.androidx-startup");
    }
}

package de.landano.dgs;

import androidx.startup.AppInitializer;
import androidx.startup.InitializationProvider;
import androidx.work.impl.WorkManagerImpl;

import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

/** The host's part: a device creates the manifest's InitializationProvider at start, Robolectric does not. */
public class TestDGSApplication extends DGSApplication {
    @Override
    public void onCreate() {
        super.onCreate();
        // Each test has a new application while the singletons of androidx.startup and WorkManager outlive it:
        // cleared, so WorkManager starts afresh on this application instead of an earlier test's.
        ReflectionHelpers.setStaticField(AppInitializer.class, "sInstance", null);
        ReflectionHelpers.setStaticField(WorkManagerImpl.class, "sDefaultInstance", null);
        ReflectionHelpers.setStaticField(WorkManagerImpl.class, "sDelegatedInstance", null);
        Robolectric.setupContentProvider(InitializationProvider.class, "de.landano.dgs.androidx-startup");
    }
}

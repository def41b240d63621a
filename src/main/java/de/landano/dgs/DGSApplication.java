package de.landano.dgs;

import android.app.Application;

import de.landano.dgs.configuration.LocalPreferences;

/**
 * The application object. Preferences are initialised here as well, because workers and the push
 * service may run in a process where no activity has called LocalPreferences.Init.
 */
public class DGSApplication extends Application {

    public static DGSApplication context;

    // The word list is requested only once per process, after the first billing setup.
    private boolean wordListCalledOnce = false;

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
        LocalPreferences.Init(this);
    }

    public boolean isWordListCalledOnce() {
        return wordListCalledOnce;
    }

    public void setWordListCalledOnce(boolean wordListCalledOnce) {
        this.wordListCalledOnce = wordListCalledOnce;
    }
}

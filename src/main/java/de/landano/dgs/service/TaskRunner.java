package de.landano.dgs.service;

import android.os.Handler;
import android.os.Looper;

import de.landano.dgs.utils.Utils;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Runs a CustomCallable like an AsyncTask: onPreExecute on the main thread, call() on a background
 * thread and onPostExecute(result) back on the main thread. Tasks run one after another.
 */
public class TaskRunner {

    private static final Executor executor = Executors.newSingleThreadExecutor();
    private final Handler handler = new Handler(Looper.getMainLooper());

    public <R> void executeAsync(final CustomCallable<R> callable) {
        // Started from a background thread (e.g. from another task's call()): move to the main thread first.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    executeAsync(callable);
                }
            });
            return;
        }
        callable.onPreExecute();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    final R result = callable.call();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                callable.onPostExecute(result);
                            } catch (Exception e) {
                                Utils.showErrorLog("Task result failed", e);
                            }
                        }
                    });
                } catch (Exception e) {
                    Utils.showErrorLog("Task failed", e);
                }
            }
        });
    }
}

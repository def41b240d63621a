/*
 * Copies videos to a new storage path through BaseTask while a progress dialog is shown.
 * onPreExecute creates and shows the dialog, call() runs FileUtils.copyVideos, and onPostExecute
 * closes the dialog and reports the result in a toast.
 */
package de.landano.dgs.asynctask;

import android.app.ProgressDialog;
import android.content.Context;

import de.landano.dgs.R;
import de.landano.dgs.service.BaseTask;
import de.landano.dgs.utils.FileUtils;
import de.landano.dgs.utils.Utils;

public class ChangePathAsyncTask extends BaseTask {

    Context mContext;
    String[] mParams;
    ProgressDialog dialog;

    public ChangePathAsyncTask(Context context, String... params) {

        this.mContext = context;
        this.mParams = params;
    }

    @Override
    public Object call() throws Exception {
        // Only the first parameter is used, as the path handed to copyVideos. onPostExecute tests
        // its argument with Boolean.TRUE.equals, so null or any non-Boolean value shows the
        // failure message.
        return FileUtils.copyVideos(mParams[0]);
    }

    @Override
    public void onPreExecute() {
        dialog = Utils.getProgressDialog(mContext, mContext.getResources().getString(R.string.please_wait));
        dialog.show();
    }

    @Override
    public void onPostExecute(Object result) throws Exception {
        // dialog exists only once onPreExecute has run. The toast tells whether copyVideos
        // moved the videos.
        dialog.dismiss();
        Utils.showToast(mContext, mContext.getResources().getString(
                Boolean.TRUE.equals(result) ? R.string.move_successful : R.string.move_failed));
    }
}

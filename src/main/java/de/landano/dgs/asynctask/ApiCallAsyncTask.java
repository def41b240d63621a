/*
 * Runs a single API request through BaseTask and hands the response to a listener. The constructor
 * stores the context, listener and parameters, call() asks DGSClient for the response, and
 * onPostExecute passes its argument to the listener unchanged.
 */
package de.landano.dgs.asynctask;

import android.content.Context;

import de.landano.dgs.interfaces.ApiResponseLoadedListener;
import de.landano.dgs.service.BaseTask;
import de.landano.dgs.service.DGSClient;

public class ApiCallAsyncTask extends BaseTask {
    ApiResponseLoadedListener listener;
    Context context;
    /**
     * Needs at least two entries: call() passes only the first two to DGSClient.getApiResponse,
     * and fewer than two throws ArrayIndexOutOfBoundsException.
     */
    String[] mParams;

    public ApiCallAsyncTask(Context context, ApiResponseLoadedListener responseLoadListener, String... params) {
        this.context = context;
        this.listener = responseLoadListener;
        this.mParams = params;
    }

    @Override
    public Object call() throws Exception {
        return DGSClient.getApiResponse(mParams[0], mParams[1], context);
    }

    @Override
    public void onPostExecute(Object result) throws Exception {
        listener.OnApiResponseLoad(result);
    }

    @Override
    public void onPreExecute() {

    }
}

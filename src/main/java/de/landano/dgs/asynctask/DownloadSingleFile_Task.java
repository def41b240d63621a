/*
 * Downloads one word's video to local storage while a progress dialog shows the bytes received.
 * onPreExecute creates the dialog, and call() must not run before it, because call() sets the
 * dialog's maximum and progress. call() streams the URL to the path from
 * FileUtils.getSingleDownloadFilePath. It returns that path, or "" after a caught I/O error.
 * onPostExecute closes the dialog and tells the DownloadListener whether the result is non-empty.
 */
package de.landano.dgs.asynctask;

import android.app.ProgressDialog;
import android.content.Context;
import android.webkit.URLUtil;

import de.landano.dgs.R;
import de.landano.dgs.dto.WordsDTO;
import de.landano.dgs.interfaces.DownloadListener;
import de.landano.dgs.service.BaseTask;
import de.landano.dgs.utils.FileUtils;
import de.landano.dgs.utils.Utils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public class DownloadSingleFile_Task extends BaseTask {

    ProgressDialog mProgressDialog;
    DownloadListener downloadListener;
    String navigateFrom, actionToJump;
    Context mContext;
    WordsDTO wordDTO;

    public DownloadSingleFile_Task(Context context, WordsDTO wdto, String from,
                                   DownloadListener downloadLis) {
        navigateFrom = from;
        mContext = context;
        wordDTO = wdto;
        downloadListener = downloadLis;
    }

    /**
     * Returns the local file path. On a caught I/O error it returns "", and an incomplete file at
     * that path is removed.
     */
    @Override
    public Object call() throws Exception {
        String strPath = "";
        InputStream input = null;
        OutputStream output = null;
        try {
            int count, total = 0;
            Utils.showLog(mContext, "Downloading: ");

            String strVideo = wordDTO.video;
            String strClipID = wordDTO.clip_id;
            String PackageID = wordDTO.package_id;
            // Only plain http URLs are rewritten: the fixed http prefix is replaced by the https
            // host. A URL without that prefix passes through unchanged.
            if (URLUtil.isHttpUrl(wordDTO.video)) {
                strVideo = wordDTO.video.replace("http://www.signapp.example/dgsappcms", "https://dgsappcms.signapp.example");
            }

            URL url = new URL(strVideo);
            URLConnection conection = url.openConnection();
            conection.connect();
            // The dialog's maximum is the content length the server reports, and the loop below
            // counts raw bytes against it.
            mProgressDialog.setMax(conection.getContentLength());

            // The data is read from a fresh url.openStream() rather than from conection, using an
            // 8192-byte buffer.
            input = new BufferedInputStream(url.openStream(), 8192);

            strPath = FileUtils.getSingleDownloadFilePath(strClipID, PackageID);
            Utils.showLog(mContext, "Path: " + strPath);

            output = new FileOutputStream(strPath);

            byte data[] = new byte[1024];

            // Each pass reads up to 1024 bytes, and read returns -1 at end of stream. Progress is
            // the running total: for example, three full reads and then 500 bytes give 1024 + 1024
            // + 1024 + 500 = 3572.
            while ((count = input.read(data)) != -1) {
                // publishing the progress....
                output.write(data, 0, count);
                mProgressDialog.setProgress(total += count);
            }

            output.flush();
            output.close();
            input.close();
            return strPath;

        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Reached only after a caught exception. Each stream is checked for null because the
        // failure can come before either stream was opened.
        try {
            if (output != null) output.close();
            if (input != null) input.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // strPath is still "" if the failure came before getSingleDownloadFilePath returned, so in
        // that case nothing is deleted.
        if (!strPath.isEmpty()) new File(strPath).delete();
        return "";
    }

    @Override
    public void onPreExecute() {
        // call() relies on this field being set here before it starts.
        mProgressDialog = Utils.getDownloadingProgressDialog(mContext,
                mContext.getResources().getString(R.string.downloading));
        mProgressDialog.show();
    }

    @Override
    public void onPostExecute(Object result) throws Exception {
        mProgressDialog.dismiss();
        // Reports whether call() produced a file.
        downloadListener.onStartDownload(!"".equals(result));
    }
}

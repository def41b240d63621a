package de.landano.dgs.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import de.landano.dgs.R;
import de.landano.dgs.utils.Utils;

/**
 * Shows the bundled info page in a WebView.
 */
public class InfoFragment extends Fragment {
    View rootView;
    WebView wv;
    ProgressDialog dialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflating and loading happen once per instance. When the fragment's view is recreated,
        // the kept view is reused after being removed from its old parent, if it still has one.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_info, container,
                    false);
            wv = ((WebView) rootView
                    .findViewById(R.id.fragment_info_webView));
            wv.loadUrl("file:///android_asset/html/info.html");
            WebSettings webSettings = wv.getSettings();
            webSettings.setJavaScriptEnabled(true);
            wv.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
            wv.setHorizontalScrollBarEnabled(false);
            wv.getSettings().setBuiltInZoomControls(true);
            wv.getSettings().setSupportZoom(false);
            WebSettings localWebSettings = wv.getSettings();
            localWebSettings.setAppCacheEnabled(false);
            // No caching, so the asset page is loaded fresh every time.
            localWebSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
            wv.setInitialScale(getScale());
        } else if (rootView.getParent() != null) {
            // Reuse the already inflated view, detached from its old parent if it still has one
            ((ViewGroup) rootView.getParent()).removeView(rootView);
        }

        return rootView;
    }

    // Initial zoom in percent, relative to a reference width for phones or tablets
    private int getScale() {
        Display display = ((WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        int width = display.getWidth();
        int deviceWith = 350;

        if (Utils.isTablet(getActivity())) {
            deviceWith = 900;
        }
        // For example, a phone 720 wide gives 720 / 350 * 100 = 205.7, which is truncated to 205.
        // A tablet 1200 wide gives 133.
        Double val = (double) width / deviceWith;
        val = val * 100d;
        return val.intValue();
    }
}

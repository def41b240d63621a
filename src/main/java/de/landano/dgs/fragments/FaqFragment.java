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
 * Shows the bundled help page in a WebView.
 */
public class FaqFragment extends Fragment {
    View rootView;
    WebView wv;
    ProgressDialog dialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The view is inflated and the page loaded only once per fragment instance. Later calls
        // return the same view, which first must leave its previous parent, if it still has one.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_faq, container,
                    false);
            wv = ((WebView) rootView
                    .findViewById(R.id.fragment_faq_webView));
            wv.loadUrl("file:///android_asset/html/help_text.html");
            WebSettings webSettings = wv.getSettings();
            webSettings.setJavaScriptEnabled(true);
            wv.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
            wv.setHorizontalScrollBarEnabled(false);
            wv.getSettings().setBuiltInZoomControls(true);
            wv.getSettings().setSupportZoom(false);
            WebSettings localWebSettings = wv.getSettings();
            localWebSettings.setAppCacheEnabled(false);
            // The page is always read from the asset, never from cache.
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
        // For example, width 1080 on a phone gives 1080 / 350 * 100 = 308.57, which is truncated
        // to 308. A tablet 1800 wide gives 200.
        Double val = (double) width / deviceWith;
        val = val * 100d;
        return val.intValue();
    }
}

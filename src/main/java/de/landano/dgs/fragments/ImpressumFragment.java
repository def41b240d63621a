package de.landano.dgs.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import de.landano.dgs.R;
import de.landano.dgs.utils.Utils;

/**
 * Shows the bundled imprint page in a WebView, in the layout of InfoFragment.
 */
public class ImpressumFragment extends Fragment {
    View rootView;
    WebView wv;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_info, container, false);
            wv = (WebView) rootView.findViewById(R.id.fragment_info_webView);
            wv.loadUrl("file:///android_asset/html/impressum.html");
            wv.setHorizontalScrollBarEnabled(false);
            wv.getSettings().setBuiltInZoomControls(true);
            wv.getSettings().setSupportZoom(false);
            wv.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
            // Initial zoom in percent, as in InfoFragment: screen width over 350 (900 on tablets)
            int deviceWith = Utils.isTablet(getActivity()) ? 900 : 350;
            wv.setInitialScale(getResources().getDisplayMetrics().widthPixels * 100 / deviceWith);
        } else if (rootView.getParent() != null) {
            // Reuse the already inflated view, detached from its old parent if it still has one
            ((ViewGroup) rootView.getParent()).removeView(rootView);
        }
        return rootView;
    }
}

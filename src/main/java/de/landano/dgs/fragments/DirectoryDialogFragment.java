/*
 * Shows a non-cancelable dialog offering internal storage, emulated external storage and a
 * removable SD card, and reports which one the user taps. onCreateView resolves the listener,
 * inflates the layout, wires the three text views to this fragment's click handler, marks the
 * stored choice with a check icon and hides options the device lacks. Each tap goes straight to
 * the listener with the tapped view's id and this dialog.
 */
package de.landano.dgs.fragments;

import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.fragment.app.DialogFragment;

import de.landano.dgs.R;
import de.landano.dgs.configuration.LocalPreferences;
import de.landano.dgs.interfaces.OnStorageMemoryListener;
import de.landano.dgs.utils.FileUtils;
import de.landano.dgs.views.CustomTextView;

public class DirectoryDialogFragment extends DialogFragment implements View.OnClickListener {

    private CustomTextView mInternalMemoryTv, mExternalMemoryTv, mExternalSDCardMemoryTv;
    private View mRootView;
    OnStorageMemoryListener mListener;
    DirectoryDialogFragment directoryDialogFragment;


    /**
     * Used when the system re-creates the dialog; onCreateView then takes the listener again.
     */
    public DirectoryDialogFragment() {
    }

    /**
     * The listener set here lives only in this instance; after system re-creation the no-argument
     * constructor runs and onCreateView falls back to the target fragment or activity, which then
     * must implement OnStorageMemoryListener or the cast fails.
     */
    public DirectoryDialogFragment(OnStorageMemoryListener mListener) {
        this.mListener = mListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (mListener == null) {
            // Re-created: the listener is the target fragment that opened the dialog, else the activity.
            mListener = (OnStorageMemoryListener) (getTargetFragment() != null ? getTargetFragment() : getActivity());
        }
        mRootView = inflater.inflate(R.layout.fragment_directory_dialog, null);
        initViews();
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // Back presses and outside touches no longer close the dialog, so it closes only through
        // code holding the reference passed in onClick.
        setCancelable(false);
        if (!FileUtils.isRemovebleSDCardMounted(getActivity())) {
            mExternalSDCardMemoryTv.setVisibility(View.GONE);
        }
        if (!Environment.isExternalStorageEmulated()) {
            mExternalMemoryTv.setVisibility(View.GONE);
        }
        return mRootView;
    }

    private void initViews() {
        mInternalMemoryTv = mRootView.findViewById(R.id.internal_tv);
        mExternalMemoryTv = mRootView.findViewById(R.id.external_tv);
        mExternalSDCardMemoryTv = mRootView.findViewById(R.id.external_sd_card_tv);
        onClickListener();
        // Highlight the currently selected storage type
        if (LocalPreferences.getStorageType().equals("interner Speicher")) {
            mInternalMemoryTv.setBackgroundColor(getResources().getColor(R.color.color_gray_light));
            mInternalMemoryTv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_check, 0, 0, 0);
        } else if (LocalPreferences.getStorageType().equals("externer Speicher")) {
            mExternalMemoryTv.setBackgroundColor(getResources().getColor(R.color.color_gray_light));
            mExternalMemoryTv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_check, 0, 0, 0);
        } else if (LocalPreferences.getStorageType().equals("externe Sd-Karte")) {
            mExternalSDCardMemoryTv.setBackgroundColor(getResources().getColor(R.color.color_gray_light));
            mExternalSDCardMemoryTv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_check, 0, 0, 0);
        }
    }

    private void onClickListener() {
        mInternalMemoryTv.setOnClickListener(this);
        mExternalMemoryTv.setOnClickListener(this);
        mExternalSDCardMemoryTv.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The view id tells the listener which option was chosen; the dialog itself is passed so
        // the listener can act on it.
        mListener.onStorageMemoryListener(v.getId(), this);
    }
}

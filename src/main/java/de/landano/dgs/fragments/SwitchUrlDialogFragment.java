/*
 * Shows a non-cancelable dialog where the user picks the app's base URL. The choice is either the
 * fixed live URL, turned on with the switch, or a custom URL typed into the field; if neither is
 * chosen, the stored current URL is used. onCreateView inflates the layout, initializes
 * LocalPreferences, wires the listeners and then fills in the data. The switch listener, the text
 * watcher and clearOtherSelection keep mSelectedUrl and isLiveSelected in step. OK stores the
 * choice and notifies the hosting activity, which must implement DialogListener.
 */
package de.landano.dgs.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import de.landano.dgs.R;
import de.landano.dgs.configuration.LocalPreferences;

public class SwitchUrlDialogFragment extends DialogFragment {

	private View mRootView;
	private TextView mTextViewLiveUrl;
	private TextView mTextViewCurrentUrl;
	private EditText mEditTextNewUrl;
	private Button mButtonOk;
	private Button mButtonCancel;
	private Switch mSwitchLiveUrl;
	
	/**
	 * URL that OK will save; starts as the stored current base URL and follows the switch or the
	 * typed text.
	 */
	private String mSelectedUrl;
	/**
	 * True while the live switch is the active choice; it stops an emptied text field from
	 * resetting mSelectedUrl.
	 */
	private boolean isLiveSelected;
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return super.onCreateDialog(savedInstanceState);
	}
	
	@Override
	public void onStart() {
		super.onStart();

		Dialog dialog = getDialog();

		if(dialog!=null) {
			// The dialog window exists only once the dialog is started, so the full-width layout
			// is applied here rather than in onCreateView.
			dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		}
	}

	public interface DialogListener {
		void onFinishSwitchUrlDialog();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mRootView = inflater.inflate(R.layout.dialog_fragment_switch_url, null);
		// Preferences must be ready before setData reads the current base URL.
		LocalPreferences.Init(getActivity());
		initViews();
		setUpListeners();
		// Back and outside taps do not close the dialog; only OK or Cancel does.
		setCancelable(false);
		setData();
		return mRootView;
	}
	
	private void initViews() {
		mTextViewLiveUrl = (TextView) mRootView.findViewById(R.id.textView_live_url);
		mTextViewCurrentUrl = (TextView) mRootView.findViewById(R.id.textView_current_url);
		mEditTextNewUrl = (EditText) mRootView.findViewById(R.id.edit_text_new_url);
		mButtonOk = (Button) mRootView.findViewById(R.id.button_ok);
		mButtonCancel = (Button) mRootView.findViewById(R.id.button_cancel);
		mSwitchLiveUrl = (Switch) mRootView.findViewById(R.id.switch_live_url);
	}
	
	private void setUpListeners() {
		mButtonOk.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Preferences are written before the activity is notified, so its callback already
				// reads the new base URL.
				LocalPreferences.setHiddenFeature(true);
				LocalPreferences.setBaseUrl(mSelectedUrl);
				// Throws ClassCastException if the hosting activity does not implement
				// DialogListener.
				final DialogListener listener = (DialogListener) getActivity();
				listener.onFinishSwitchUrlDialog();
				dismiss();
			}
		});
		
		mButtonCancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		
		mSwitchLiveUrl.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked) {
					// isLiveSelected and mSelectedUrl are set before the field is cleared, because
					// the clear fires afterTextChanged with empty text, which must keep the live
					// URL.
					isLiveSelected = true;
					mSelectedUrl = mTextViewLiveUrl.getText().toString();
					mEditTextNewUrl.getText().clear();
				}
				
			}
		});
		
		mEditTextNewUrl.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// An empty field goes back to the current URL, unless the live URL is selected.
				if(s.length() > 0){
					mSelectedUrl = s.toString();
					// Typing turns the switch off; the resulting unchecked event does nothing in
					// the switch listener.
					clearOtherSelection();
				} else if(!isLiveSelected) {
					mSelectedUrl = LocalPreferences.getCurrentBaseUrl();
				}
			}
		});
	}
	
	private void setData() {
		mTextViewLiveUrl.setText("https://cms.example");
		mTextViewCurrentUrl.setText(LocalPreferences.getCurrentBaseUrl());
		mSelectedUrl = LocalPreferences.getCurrentBaseUrl();
	}
	
	private void clearOtherSelection() {
		isLiveSelected = false;
		mSwitchLiveUrl.setChecked(false);
	}
}

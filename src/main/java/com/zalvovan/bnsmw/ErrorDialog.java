/*
 * Shows one of two dialogs, chosen from its arguments: a non-cancelable maintenance dialog for
 * server errors, or a cancelable error dialog that shows a numeric code. The host activity must
 * implement OnErrorDialogListener. The OK button first reports to the host through
 * serverErrorDismiss or errorDismiss, then dismisses the dialog.
 */
package com.zalvovan.bnsmw;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

@SuppressWarnings("unused")
public class ErrorDialog extends DialogFragment implements View.OnClickListener {

	public interface OnErrorDialogListener {
		void serverErrorDismiss();

		void errorDismiss();
	}

	/**
	 * Set in onAttach and not cleared here, so clicks reach the host captured at attach time.
	 */
	OnErrorDialogListener mCallback;
	boolean isServerError = false;

	// Container Activity must implement this interface
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		if (context instanceof OnErrorDialogListener) {
			mCallback = (OnErrorDialogListener) context;
		} else {
			throw new RuntimeException(context.toString()
					+ " must implement OnErrorDialogListener");
		}
	}
	
	/**
	 * With the support library, onAttach(Context) calls this overload through super when the host
	 * is an activity, so both checks run and both assign the same host.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if (activity instanceof OnErrorDialogListener) {
			mCallback = (OnErrorDialogListener) activity;
		} else {
			throw new RuntimeException(activity.toString()
					+ " must implement OnErrorDialogListener");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(STYLE_NO_TITLE, 0);
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
	                         Bundle savedInstanceState) {
		Bundle bundle = getArguments();
		// With no arguments, or no errorCode entry, the code stays 0 and the plain error layout
		// shows "0".
		int errorCode = 0;
		if (bundle != null) {
			isServerError = bundle.getBoolean("isServerError");
			errorCode = bundle.getInt("errorCode", 0);
		} else {
			isServerError = false;
		}

		View rootView;

		if (isServerError) {
			rootView = inflater.inflate(R.layout.dialog_maintenance, container, false);
			TextView errorOK = rootView.findViewById(R.id.dialog_maintenance_ok);
			errorOK.setOnClickListener(this);
			// Not cancelable, so a back press or an outside tap cannot close it and the OK button
			// is the only way out.
			this.setCancelable(false);
		} else {
			rootView = inflater.inflate(R.layout.dialog_error, container, false);
			TextView errorView = rootView.findViewById(R.id.error_code);
			errorView.setText(Integer.toString(errorCode));
			TextView errorOK = rootView.findViewById(R.id.dialog_error_ok);
			errorOK.setOnClickListener(this);
			this.setCancelable(true);
		}

		return rootView;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.dialog_maintenance_ok:
				mCallback.serverErrorDismiss();
				// dismiss can throw IllegalStateException, for example after the host has saved
				// its state. It is caught so the click does not crash, and by then the listener
				// has already been told.
				try {
					this.dismiss();
				} catch (IllegalStateException e) {
					e.printStackTrace();
				}
				break;
			case R.id.dialog_error_ok:
				mCallback.errorDismiss();
				try {
					this.dismiss();
				} catch (IllegalStateException e) {
					e.printStackTrace();
				}
				break;
		}
	}
}

/*
 * Shows a title and message from the arguments set by newInstance, with a single OK button that
 * calls onOkErrorDialog on the hosting activity. Closing the dialog any other way calls nothing.
 */
package com.lanvirel.stanley.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockDialogFragment;

/**
 * Dialog with a title, a message and an OK button that calls the activity back.
 */
public class ErrorDialogFragment extends SherlockDialogFragment {

	public interface OnErrorDialogListener {
		void onOkErrorDialog();
	}

	public static ErrorDialogFragment newInstance(String title, String message) {
		ErrorDialogFragment fragment = new ErrorDialogFragment();
		Bundle args = new Bundle();
		args.putString("title", title);
		args.putString("message", message);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The activity is cast only when OK is pressed, so an activity without the interface fails
		// only at that point.
		return new AlertDialog.Builder(getActivity())
				.setTitle(getArguments().getString("title"))
				.setMessage(getArguments().getString("message"))
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						((OnErrorDialogListener) getActivity()).onOkErrorDialog();
					}
				})
				.create();
	}
}

/*
 * Shows an indeterminate progress dialog with the message set by newInstance. It has no buttons,
 * so it stays open until it is dismissed or cancelled.
 */
package com.lanvirel.stanley.fragments;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockDialogFragment;

/**
 * Indeterminate progress dialog showing the given message.
 */
public class ProgressDialogFragment extends SherlockDialogFragment {

	public static ProgressDialogFragment newInstance(String message) {
		ProgressDialogFragment fragment = new ProgressDialogFragment();
		Bundle args = new Bundle();
		args.putString("message", message);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		ProgressDialog dialog = new ProgressDialog(getActivity());
		dialog.setIndeterminate(true);
		dialog.setMessage(getArguments().getString("message"));
		return dialog;
	}
}

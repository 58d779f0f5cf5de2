/*
 * Shows a question dialog whose title, message and two button labels come from the arguments set
 * by newInstance. Each button calls the matching OnAlertDialogListener method on the hosting
 * activity, which must implement that interface. Closing the dialog without pressing a button
 * calls neither method.
 */
package com.lanvirel.stanley.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockDialogFragment;

/**
 * Question dialog with a positive and a negative button, each calling the activity back.
 */
public class AlertDialogFragment extends SherlockDialogFragment {

	public interface OnAlertDialogListener {
		void onPositiveButtonAlertDialog();
		void onNegativeButtonAlertDialog();
	}

	public static AlertDialogFragment newInstance(String title, String message, String positiveButton, String negativeButton) {
		AlertDialogFragment fragment = new AlertDialogFragment();
		Bundle args = new Bundle();
		args.putString("title", title);
		args.putString("message", message);
		args.putString("positiveButton", positiveButton);
		args.putString("negativeButton", negativeButton);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Cast once when the dialog is built, so an activity that lacks the interface fails here
		// rather than on a button press.
		final OnAlertDialogListener listener = (OnAlertDialogListener) getActivity();
		return new AlertDialog.Builder(getActivity())
				.setTitle(getArguments().getString("title"))
				.setMessage(getArguments().getString("message"))
				.setPositiveButton(getArguments().getString("positiveButton"), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						listener.onPositiveButtonAlertDialog();
					}
				})
				.setNegativeButton(getArguments().getString("negativeButton"), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						listener.onNegativeButtonAlertDialog();
					}
				})
				.create();
	}
}

/*
 * Builds a dialog that adds or edits a provider and reports the result to the hosting activity.
 * newInstance stores the mode and the current values in the arguments, and onCreateDialog reads
 * them back each time the dialog is built. On Save the trimmed name and address are checked, and
 * the activity gets either onAddProviderFailed or onAddProviderSuccessful. The dialog closes in
 * both cases.
 */
package com.lanvirel.stanley.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.lanvirel.stanley.R;

/**
 * Form for one of the user's own providers: name, server address and secure. Filled with the
 * provider's values when editing.
 */
public class AddProviderDialogFragment extends SherlockDialogFragment {

	public interface OnAddProviderListener {
		void onAddProviderSuccessful(boolean edit, String providerToUpdate, String name, String host, String secure);
		void onAddProviderFailed(String title, String message);
	}

	/**
	 * The values travel in the arguments bundle, which the framework keeps when it recreates the
	 * fragment, so they survive recreation.
	 */
	public static AddProviderDialogFragment newInstance(boolean edit, String providerName, String serverAddress, String secure) {
		AddProviderDialogFragment fragment = new AddProviderDialogFragment();
		Bundle args = new Bundle();
		args.putBoolean("edit", edit);
		args.putString("providerName", providerName);
		args.putString("serverAddress", serverAddress);
		args.putString("secure", secure);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final OnAddProviderListener listener = (OnAddProviderListener) getActivity();
		final boolean edit = getArguments().getBoolean("edit");
		// The name as it was before editing. It is passed back unchanged beside the edited name,
		// so the activity receives both the old name and the new one.
		final String providerToUpdate = getArguments().getString("providerName");
		final String title = edit ? "Edit Provider" : "Add Provider";

		// Inflated with no parent because the AlertDialog hosts it through setView.
		View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_add_provider, null);
		final EditText nameView = (EditText) view.findViewById(R.id.provider_name);
		final EditText serverView = (EditText) view.findViewById(R.id.server_address);
		final CheckBox secureView = (CheckBox) view.findViewById(R.id.secure);
		if (edit) {
			nameView.setText(providerToUpdate);
			serverView.setText(getArguments().getString("serverAddress"));
			// Only "1" checks the box; any other value, null included, leaves it unchecked.
			secureView.setChecked("1".equals(getArguments().getString("secure")));
		}

		return new AlertDialog.Builder(getActivity())
				.setTitle(title)
				.setView(view)
				.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String name = nameView.getText().toString().trim();
						String host = serverView.getText().toString().trim();
						// Checked after trimming, so input of only spaces, such as "  ", counts as
						// empty and fails.
						if (name.length() == 0 || host.length() == 0) {
							listener.onAddProviderFailed(title, "Failed. Please enter provider name and server address.");
						} else {
							// Secure is sent as the string "1" or "0".
							listener.onAddProviderSuccessful(edit, providerToUpdate, name, host, secureView.isChecked() ? "1" : "0");
						}
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.create();
	}
}

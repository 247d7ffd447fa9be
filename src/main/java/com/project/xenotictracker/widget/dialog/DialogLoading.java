/*
 * A progress dialog fragment whose message is a string resource, resolved when the dialog is built
 * while the fragment is attached.
 */
package com.project.xenotictracker.widget.dialog;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

public class DialogLoading extends DialogFragment {

    private final int messageRes;

    public DialogLoading(int messageRes) {
        this.messageRes = messageRes;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setMessage(getString(messageRes));
        return dialog;
    }
}

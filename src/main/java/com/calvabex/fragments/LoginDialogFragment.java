package com.calvabex.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.calvabex.mflib_common.R;

/**
 * Stand-in for the app's own login dialog: the sign-in service is not rebuilt here, so it only
 * says so.
 */
public class LoginDialogFragment extends DialogFragment {

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireActivity())
                .setTitle(R.string.login)
                .setMessage(R.string.login_unavailable)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}

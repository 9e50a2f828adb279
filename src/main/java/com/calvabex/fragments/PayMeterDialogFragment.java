/*
 * Reads the count of free plays once when the dialog is built, so the message stays fixed while it
 * is shown. The host must set the listener; it is not saved, so after the system recreates the
 * fragment the buttons only close the dialog.
 */
package com.calvabex.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.calvabex.mflib_common.R;
import com.calvabex.model.PaymeterModel;

/**
 * Tells the user how many free plays are left. Continue counts this play, while any are left,
 * before the listener hears onPaymeterDismissed; login hands over to the login page.
 */
public class PayMeterDialogFragment extends DialogFragment {

    public static final String TAG = "PayMeterDialogFragment";

    public interface OnPaymeterDialogEventListener {
        void onLoginButtonClicked();

        void onPaymeterDismissed();
    }

    /**
     * Not saved with the fragment, so it is null after recreation.
     */
    private OnPaymeterDialogEventListener eventListener;

    public void setEventListener(OnPaymeterDialogEventListener listener) {
        eventListener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        PaymeterModel paymeter = PaymeterModel.getInstance();
        // Example: with 5 free plays and 3 used, the message says 2 are left; with all used it
        // shows the no-plays text.
        int left = paymeter.getFreeContentLeft();
        return new AlertDialog.Builder(requireActivity())
                .setMessage(left > 0 ? getString(R.string.paymeter_free_left, left) : getString(R.string.paymeter_none_left))
                .setPositiveButton(R.string.paymeter_continue, (dialog, which) -> {
                    // With none left, Continue counts nothing but still reaches
                    // onPaymeterDismissed; the listener decides what follows.
                    if (paymeter.canUseFreeContent())
                        paymeter.incrementFreeContentUsedCount();
                    if (eventListener != null)
                        eventListener.onPaymeterDismissed();
                })
                .setNegativeButton(R.string.login, (dialog, which) -> {
                    // Login leaves the used count unchanged.
                    if (eventListener != null)
                        eventListener.onLoginButtonClicked();
                })
                .create();
    }
}

package com.calvabex.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.calvabex.mflib_common.R;

/**
 * Stand-in for the store's subscription screen: billing is not rebuilt here, so it offers no
 * purchase and answers unpaid (RESULT_CANCELED) to the caller.
 */
public class SubscriptionActivity extends MFFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView message = new TextView(this);
        message.setPadding(48, 48, 48, 48);
        message.setText(R.string.subscriptions_unavailable);
        setContentView(message);
        setResult(RESULT_CANCELED);
    }
}

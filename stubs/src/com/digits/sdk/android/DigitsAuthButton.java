// Stand-in for the Digits SDK (not served by Maven Central): com.digits.sdk.android.DigitsAuthButton.
// The "sign in with phone" button. A click asks for the phone number in a plain dialog and signs in
// with a session whose token is derived from the number; an empty number or Cancel fails.
package com.digits.sdk.android;

import android.app.AlertDialog;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.twitter.sdk.android.core.TwitterAuthToken;

public class DigitsAuthButton extends Button {

    private AuthCallback callback;

    public DigitsAuthButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                signIn();
            }
        });
    }

    public void setCallback(AuthCallback callback) {
        this.callback = callback;
    }

    private void signIn() {
        final EditText number = new EditText(getContext());
        new AlertDialog.Builder(getContext()).setTitle("Phone number").setView(number)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> signedIn(number.getText().toString()))
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> signedIn(""))
                .show();
    }

    private void signedIn(String phoneNumber) {
        String digits = phoneNumber.replaceAll("[^0-9]", "");
        if (callback != null && digits.isEmpty()) {
            callback.failure(new DigitsException("Phone sign-in cancelled: no phone number"));
        } else if (callback != null) {
            callback.success(new DigitsSession(new TwitterAuthToken("digits-" + digits, "secret-" + digits)), phoneNumber);
        }
    }
}

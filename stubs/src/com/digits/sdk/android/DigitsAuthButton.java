// Stand-in for the Digits SDK (not served by Maven Central): com.digits.sdk.android.DigitsAuthButton.
// The "sign in with phone" button. A click starts a sign-in, which ends in the callback's failure
// path: no Digits account service exists to sign in with.
package com.digits.sdk.android;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

public class DigitsAuthButton extends Button {

    private AuthCallback callback;

    public DigitsAuthButton(Context context) {
        this(context, null);
    }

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
        if (callback != null) {
            callback.failure(new DigitsException("Phone sign-in is not available: no Digits account service"));
        }
    }
}

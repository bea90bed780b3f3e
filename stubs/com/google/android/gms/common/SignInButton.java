// Stand-in for Google Sign-In, written for this app: a plain button showing "Sign in" that keeps
// the size, colour scheme and scopes it is given.
package com.google.android.gms.common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;
import com.google.android.gms.common.api.Scope;

public class SignInButton extends Button {
    public static final int SIZE_WIDE = 1;
    public static final int COLOR_DARK = 0;

    private int size;
    private int colorScheme;
    private Scope[] scopes;

    public SignInButton(Context context) {
        super(context);
        setText("Sign in");
    }

    public SignInButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setText("Sign in");
    }

    public void setSize(int size) {
        this.size = size;
    }

    public void setColorScheme(int colorScheme) {
        this.colorScheme = colorScheme;
    }

    public void setScopes(Scope[] scopes) {
        this.scopes = scopes;
    }
}

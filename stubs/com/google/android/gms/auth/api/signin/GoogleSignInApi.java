// Stand-in for Google Sign-In, written for this app: hands out the Intent that asks the sign-in
// service for an account, reads the service's answer, and remembers the signed-in account for the
// process (silentSignIn / signOut). It never makes up an account.
//
// The answer Intent (the data given to onActivityResult) carries two string extras:
//   EXTRA_EMAIL        ("com.google.android.gms.auth.api.signin.EXTRA_EMAIL")        the account's email
//   EXTRA_DISPLAY_NAME ("com.google.android.gms.auth.api.signin.EXTRA_DISPLAY_NAME") its display name
// The sign-in succeeds only when that Intent is non-null and has a non-empty email.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.OptionalPendingResult;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

public class GoogleSignInApi {
    /** Action of the Intent from getSignInIntent (no activity handles it here). */
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
    public static final String EXTRA_EMAIL = "com.google.android.gms.auth.api.signin.EXTRA_EMAIL";
    public static final String EXTRA_DISPLAY_NAME = "com.google.android.gms.auth.api.signin.EXTRA_DISPLAY_NAME";

    /** Status codes of failed results: no account yet, and sign-in not completed. */
    private static final int SIGN_IN_REQUIRED = 4;
    private static final int SIGN_IN_CANCELLED = 12501;

    /** The account of the last successful sign-in, or null. */
    private static GoogleSignInAccount signedInAccount;

    public Intent getSignInIntent(GoogleApiClient client) {
        return new Intent(ACTION_SIGN_IN);
    }

    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        String email = data == null ? null : data.getStringExtra(EXTRA_EMAIL);
        if (email == null || email.isEmpty()) {
            return new GoogleSignInResult(null, new Status(SIGN_IN_CANCELLED));
        }
        signedInAccount = new GoogleSignInAccount(email, data.getStringExtra(EXTRA_DISPLAY_NAME));
        return new GoogleSignInResult(signedInAccount, new Status(0));
    }

    public OptionalPendingResult<GoogleSignInResult> silentSignIn(GoogleApiClient client) {
        GoogleSignInAccount account = signedInAccount;
        GoogleSignInResult result = account != null
                ? new GoogleSignInResult(account, new Status(0))
                : new GoogleSignInResult(null, new Status(SIGN_IN_REQUIRED));
        return new OptionalPendingResult<GoogleSignInResult>() {
            @Override
            public boolean isDone() {
                return account != null;
            }

            @Override
            public GoogleSignInResult get() {
                return result;
            }

            @Override
            public void setResultCallback(ResultCallback<? super GoogleSignInResult> callback) {
                new Handler(Looper.getMainLooper()).post(() -> callback.onResult(result));
            }
        };
    }

    public PendingResult<Status> signOut(GoogleApiClient client) {
        signedInAccount = null;
        return callback -> new Handler(Looper.getMainLooper()).post(() -> callback.onResult(new Status(0)));
    }
}

// Stand-in for Google Sign-In, written for this app: the list of scopes the app asks for.
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Scope;
import java.util.ArrayList;
import java.util.List;

public class GoogleSignInOptions {
    /**
     * Only the profile scope here; the Google Sign-In library's DEFAULT_SIGN_IN also requests the
     * openid scope.
     */
    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions(List.of("profile"));

    private final List<String> scopes;

    private GoogleSignInOptions(List<String> scopes) {
        this.scopes = scopes;
    }

    public Scope[] getScopeArray() {
        Scope[] array = new Scope[scopes.size()];
        for (int i = 0; i < array.length; i++) {
            array[i] = new Scope(scopes.get(i));
        }
        return array;
    }

    public static class Builder {
        private final List<String> scopes;

        public Builder(GoogleSignInOptions options) {
            scopes = new ArrayList<>(options.scopes);
        }

        public Builder requestEmail() {
            if (!scopes.contains("email")) {
                scopes.add("email");
            }
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions(new ArrayList<>(scopes));
        }
    }
}

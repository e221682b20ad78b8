// Stand-in for Google Sign-In's GoogleSignInOptions (only the requested scopes).
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Scope;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Holds only scope names, unlike Google's class, whose builder can also request an ID token.
 */
public class GoogleSignInOptions {
    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions(Set.of("openid", "profile"));

    private final Set<String> scopes;

    private GoogleSignInOptions(Set<String> scopes) { this.scopes = scopes; }

    public Scope[] getScopeArray() {
        return scopes.stream().map(Scope::new).toArray(Scope[]::new);
    }

    public static final class Builder {
        private final Set<String> scopes = new LinkedHashSet<>();

        public Builder(GoogleSignInOptions options) { scopes.addAll(options.scopes); }

        public Builder requestEmail() { scopes.add("email"); return this; }

        public GoogleSignInOptions build() { return new GoogleSignInOptions(Set.copyOf(scopes)); }
    }
}

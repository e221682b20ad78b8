// Stand-in for Google Play services' Scope (an OAuth scope name).
package com.google.android.gms.common.api;

public final class Scope {
    private final String uri;

    public Scope(String scopeUri) { this.uri = scopeUri; }

    @Override public String toString() { return uri; }
}

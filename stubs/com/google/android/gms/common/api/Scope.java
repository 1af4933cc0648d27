// Stand-in for Play services' OAuth Scope: an OAuth scope URI.
package com.google.android.gms.common.api;

/**
 * No equals or hashCode, unlike Play services, which compares scopes by URI.
 */
public class Scope {
    private final String uri;

    public Scope(String uri) { this.uri = uri; }

    public String getScopeUri() { return uri; }

    @Override
    public String toString() { return uri; }
}

// Stand-in for Google Play services' com.google.android.gms.common.api.Api: a token for the
// service a GoogleApiClient connects to.
package com.google.android.gms.common.api;

public final class Api<O> {
}

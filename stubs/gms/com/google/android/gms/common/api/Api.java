// Stand-in for Google Play services (the real library isn't served here): an API a GoogleApiClient
// is built with.
package com.google.android.gms.common.api;

public final class Api {
}

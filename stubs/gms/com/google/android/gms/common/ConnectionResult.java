// Stand-in for Google Play services (not served): only the members this app calls.
package com.google.android.gms.common;

public class ConnectionResult {
}

// Stand-in for Play services' ConnectionResult: only the SUCCESS status, which the stand-ins always report.
package com.google.android.gms.common;

public class ConnectionResult {

    public static final int SUCCESS = 0;
}

/*
 * Stand-in for the Tapjoy offerwall SDK (not served by any registry reachable here; an ad service).
 * No ad network is behind it: see Tapjoy.
 */
package com.tapjoy;

import android.util.Log;

public class TapjoyLog
{
    public static void i( String tag, String message )
    {
        Log.i( tag, message );
    }
}

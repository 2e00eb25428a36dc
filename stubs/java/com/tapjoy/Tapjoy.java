/*
 * Stand-in for the Tapjoy offerwall SDK (not served by any registry reachable here; an ad service).
 * No ad network is behind it: see Tapjoy.
 */
package com.tapjoy;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Hashtable;

/**
 * Answers as the SDK does, later on the main thread: connect succeeds, a placement's request
 * succeeds with content ready, and shown content reports itself shown and its video started and
 * completed.
 */
public class Tapjoy
{
    static void post( Runnable callback )
    {
        new Handler( Looper.getMainLooper() ).post( callback );
    }

    public static void connect( Context context, String sdkKey, Hashtable<String, String> flags, final TJConnectListener listener )
    {
        TapjoyLog.i( "Tapjoy", "connect with " + flags );
        post( new Runnable()
        {
            @Override
            public void run()
            {
                listener.onConnectSuccess();
            }
        } );
    }

    public static void onActivityStart( Activity activity )
    {
    }

    public static void onActivityStop( Activity activity )
    {
    }

    public static void setUserID( String userID )
    {
        TapjoyLog.i( "Tapjoy", "user ID set to " + userID );
    }

    public static TJPlacement getPlacement( String placementName, TJPlacementListener listener )
    {
        return new TJPlacement( placementName, listener );
    }
}

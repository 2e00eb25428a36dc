/*
 * Stand-in for the Tapjoy offerwall SDK (not served by any registry reachable here; an ad service).
 * No ad network is behind it: see Tapjoy.
 */
package com.tapjoy;

public interface TJPlacementVideoListener
{
    void onVideoStart( TJPlacement placement );

    void onVideoError( TJPlacement placement, String error );

    void onVideoComplete( TJPlacement placement );
}

/*
 * Stand-in for the Tapjoy offerwall SDK (not served by any registry reachable here; an ad service).
 * No ad network is behind it: see Tapjoy.
 */
package com.tapjoy;

/**
 * Why a placement's request failed; the stand-in's requests never fail.
 */
public class TJError
{
}

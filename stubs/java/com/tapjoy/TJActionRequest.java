/*
 * Stand-in for the Tapjoy offerwall SDK (not served by any registry reachable here; an ad service).
 * No ad network is behind it: see Tapjoy.
 */
package com.tapjoy;

/**
 * A purchase or reward request that content makes; the stand-in's content makes none.
 */
public interface TJActionRequest
{
}

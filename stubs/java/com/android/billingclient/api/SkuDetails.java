/*
 * Stand-in for the Play Billing library (not served by any registry reachable here). No store is
 * behind it and nobody pays: see BillingClient.
 */
package com.android.billingclient.api;

public final class SkuDetails
{
    private final String mSku;
    private final String mType;

    SkuDetails( String sku, String type )
    {
        mSku = sku;
        mType = type;
    }
}

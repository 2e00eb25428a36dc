/*
 * Stand-in for the Play Billing library (not served by any registry reachable here). No store is
 * behind it and nobody pays: see BillingClient.
 */
package com.android.billingclient.api;

public final class BillingFlowParams
{
    private SkuDetails mSkuDetails;

    public static Builder newBuilder()
    {
        return new Builder();
    }

    public static final class Builder
    {
        private final BillingFlowParams mParams = new BillingFlowParams();

        public Builder setSkuDetails( SkuDetails skuDetails )
        {
            mParams.mSkuDetails = skuDetails;
            return this;
        }

        public BillingFlowParams build()
        {
            return mParams;
        }
    }
}

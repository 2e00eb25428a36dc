/*
 * Stand-in for the Play Billing library (not served by any registry reachable here). No store is
 * behind it and nobody pays: see BillingClient.
 */
package com.android.billingclient.api;

public final class ConsumeParams
{
    private String mPurchaseToken;

    public static Builder newBuilder()
    {
        return new Builder();
    }

    public String getPurchaseToken()
    {
        return mPurchaseToken;
    }

    public static final class Builder
    {
        private final ConsumeParams mParams = new ConsumeParams();

        public Builder setPurchaseToken( String purchaseToken )
        {
            mParams.mPurchaseToken = purchaseToken;
            return this;
        }

        public ConsumeParams build()
        {
            return mParams;
        }
    }
}

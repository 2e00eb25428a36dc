/*
 * Stand-in for the Play Billing library (not served by any registry reachable here). No store is
 * behind it and nobody pays: see BillingClient.
 */
package com.android.billingclient.api;

public final class BillingResult
{
    private int mResponseCode;

    static BillingResult of( int responseCode )
    {
        return newBuilder().setResponseCode( responseCode ).build();
    }

    public static Builder newBuilder()
    {
        return new Builder();
    }

    public int getResponseCode()
    {
        return mResponseCode;
    }

    public static final class Builder
    {
        private final BillingResult mResult = new BillingResult();

        public Builder setResponseCode( int responseCode )
        {
            mResult.mResponseCode = responseCode;
            return this;
        }

        public BillingResult build()
        {
            return mResult;
        }
    }
}

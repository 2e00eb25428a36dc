/*
 * Stand-in for the Play Billing library (not served by any registry reachable here). No store is
 * behind it and nobody pays: see BillingClient.
 */
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

public final class SkuDetailsParams
{
    private List<String> mSkusList = new ArrayList<>();
    private String mSkuType;

    public static Builder newBuilder()
    {
        return new Builder();
    }

    List<String> getSkusList()
    {
        return mSkusList;
    }

    String getSkuType()
    {
        return mSkuType;
    }

    public static final class Builder
    {
        private final SkuDetailsParams mParams = new SkuDetailsParams();

        public Builder setSkusList( List<String> skusList )
        {
            mParams.mSkusList = new ArrayList<>( skusList );
            return this;
        }

        public Builder setType( String type )
        {
            mParams.mSkuType = type;
            return this;
        }

        public SkuDetailsParams build()
        {
            return mParams;
        }
    }
}

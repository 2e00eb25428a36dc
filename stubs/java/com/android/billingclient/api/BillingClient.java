/*
 * Stand-in for the Play Billing library (not served by any registry reachable here). No store is
 * behind it and nobody pays: see BillingClient.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * The client. The one that build() makes answers unpaid, at once and on the calling thread: a SKU
 * query returns details for each SKU asked, a launched purchase flow ends in the builder's
 * listener with USER_CANCELED and no purchases, and a consumption answers ITEM_NOT_OWNED, since
 * nothing was bought through it.
 */
public abstract class BillingClient
{
    public @interface SkuType
    {
        String INAPP = "inapp";
    }

    public @interface BillingResponseCode
    {
        int OK = 0;
        int USER_CANCELED = 1;
        int ITEM_NOT_OWNED = 8;
    }

    public static Builder newBuilder( Context context )
    {
        return new Builder();
    }

    public abstract void startConnection( BillingClientStateListener listener );

    public abstract void querySkuDetailsAsync( SkuDetailsParams params, SkuDetailsResponseListener listener );

    public abstract BillingResult launchBillingFlow( Activity activity, BillingFlowParams params );

    public abstract void consumeAsync( ConsumeParams params, ConsumeResponseListener listener );

    public static final class Builder
    {
        private PurchasesUpdatedListener mListener;

        public Builder setListener( PurchasesUpdatedListener listener )
        {
            mListener = listener;
            return this;
        }

        public Builder enablePendingPurchases()
        {
            return this;
        }

        public BillingClient build()
        {
            if( mListener == null )
                throw new IllegalArgumentException( "Please provide a valid listener for purchases updates." );

            return new UnpaidBillingClient( mListener );
        }
    }

    private static final class UnpaidBillingClient extends BillingClient
    {
        private final PurchasesUpdatedListener mListener;

        UnpaidBillingClient( PurchasesUpdatedListener listener )
        {
            mListener = listener;
        }

        @Override
        public void startConnection( BillingClientStateListener listener )
        {
            listener.onBillingSetupFinished( BillingResult.of( BillingResponseCode.OK ) );
        }

        @Override
        public void querySkuDetailsAsync( SkuDetailsParams params, SkuDetailsResponseListener listener )
        {
            List<SkuDetails> details = new ArrayList<>();
            for( String sku : params.getSkusList() )
                details.add( new SkuDetails( sku, params.getSkuType() ) );

            listener.onSkuDetailsResponse( BillingResult.of( BillingResponseCode.OK ), details );
        }

        @Override
        public BillingResult launchBillingFlow( Activity activity, BillingFlowParams params )
        {
            BillingResult unpaid = BillingResult.of( BillingResponseCode.USER_CANCELED );
            mListener.onPurchasesUpdated( unpaid, null );
            return unpaid;
        }

        @Override
        public void consumeAsync( ConsumeParams params, ConsumeResponseListener listener )
        {
            listener.onConsumeResponse( BillingResult.of( BillingResponseCode.ITEM_NOT_OWNED ), params.getPurchaseToken() );
        }
    }
}

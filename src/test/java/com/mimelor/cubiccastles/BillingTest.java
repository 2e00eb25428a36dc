/*
 * Checks the purchase flags and data that the core polls after Purchase by driving the activity's
 * billing object directly. One test swaps in PaidStore, a BillingClient subclass whose consumption
 * answers OK at once, so a purchase update runs through consumption to the reported data in one
 * call. The other tests keep the activity's own client, whose purchase and consumption fail. Each
 * test builds a fresh GameRun and reads PurchaseData, PurchaseSucceeded and PurchaseComplete back
 * through reflection.
 */
package com.mimelor.cubiccastles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Base64;
import java.util.Collections;

/**
 * A purchase from the activity's Purchase, as the core polls its result.
 */
@RunWith( RobolectricTestRunner.class )
public class BillingTest
{
    /**
     * The purchaseToken here is what consumeAsync receives through ConsumeParams, and the whole
     * string is what PurchaseData must carry after its bar.
     */
    private static final String JSON = "{\"productId\":\"gems_100\",\"purchaseToken\":\"token-1\"}";
    private static final String SIGNATURE = "c2ln+/bmF0dXJl==";

    /**
     * Builds a result that carries only a response code, the one field these tests vary.
     */
    private static BillingResult result( int responseCode )
    {
        return BillingResult.newBuilder().setResponseCode( responseCode ).build();
    }

    /** A store that the tests control: it never answers a query, and a consumption answers OK. */
    private static class PaidStore extends BillingClient
    {
        @Override
        public void startConnection( BillingClientStateListener listener )
        {
        }

        @Override
        public void querySkuDetailsAsync( SkuDetailsParams params, SkuDetailsResponseListener listener )
        {
        }

        /**
         * OK with no later purchase update leaves a purchase launched but not finished, which the
         * first test relies on.
         */
        @Override
        public BillingResult launchBillingFlow( Activity activity, BillingFlowParams params )
        {
            return result( BillingResponseCode.OK );
        }

        /**
         * Answers inside the call, so the consumption has finished before onPurchasesUpdated
         * returns and the next line can read the data without waiting.
         */
        @Override
        public void consumeAsync( ConsumeParams params, ConsumeResponseListener listener )
        {
            listener.onConsumeResponse( result( BillingResponseCode.OK ), params.getPurchaseToken() );
        }
    }

    @Test
    public void purchaseCompletesUnpaidAndTheNextOneClearsCompleteFirst()
    {
        GameRun run = new GameRun();

        // With the activity's own client, the purchase finishes straight away as complete but not
        // succeeded.
        run.call( "Purchase", "gems_100" );
        assertTrue( (Boolean) run.call( "PurchaseComplete" ) );
        assertFalse( (Boolean) run.call( "PurchaseSucceeded" ) );

        // The billing client field is replaced after setup, so only later calls go through
        // PaidStore.
        run.mActivity.mBillingImpl.mBillingClient = new PaidStore();
        run.call( "Purchase", "gems_100" );
        // The flow launches with OK and no update follows, so false here shows that Purchase
        // clears Complete before launching rather than keeping the last purchase's value.
        assertFalse( (Boolean) run.call( "PurchaseComplete" ) );
    }

    @Test
    public void paidPurchaseIsConsumedThenReportsSignatureAndJson() throws Exception
    {
        GameRun run = new GameRun();
        run.mActivity.mBillingImpl.mBillingClient = new PaidStore();

        run.mActivity.mBillingImpl.onPurchasesUpdated( result( BillingClient.BillingResponseCode.OK ),
                                                       Collections.singletonList( new Purchase( JSON, SIGNATURE ) ) );

        String data = (String) run.call( "PurchaseData" );
        // The data is the signature and the JSON, each in URL-safe Base64, joined by '|'; that
        // alphabet has no '|', so the first bar is the separator.
        int bar = data.indexOf( '|' );
        assertEquals( SIGNATURE, new String( Base64.getUrlDecoder().decode( data.substring( 0, bar ) ) ) );
        assertEquals( JSON, new String( Base64.getUrlDecoder().decode( data.substring( bar + 1 ) ) ) );
        assertTrue( (Boolean) run.call( "PurchaseSucceeded" ) );
        assertTrue( (Boolean) run.call( "PurchaseComplete" ) );
    }

    @Test
    public void failedConsumptionSetsNoFlag() throws Exception
    {
        GameRun run = new GameRun();

        // The stand-in store sold nothing, so it answers the consumption with ITEM_NOT_OWNED.
        run.mActivity.mBillingImpl.onPurchasesUpdated( result( BillingClient.BillingResponseCode.OK ),
                                                       Collections.singletonList( new Purchase( JSON, SIGNATURE ) ) );

        assertNull( run.call( "PurchaseData" ) );
        assertFalse( (Boolean) run.call( "PurchaseSucceeded" ) );
        assertFalse( (Boolean) run.call( "PurchaseComplete" ) );
    }
}

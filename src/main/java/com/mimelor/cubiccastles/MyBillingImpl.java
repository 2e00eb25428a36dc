/*
 * Connects to the Google Play Billing Library, buys one in-app product by id, consumes each
 * purchase returned, and reports the outcome through the activity's mTransactionData,
 * mTransactionSucceeded and mTransactionComplete. initialize must be called first: it builds
 * mBillingClient and registers this object for purchase updates. purchaseSKU queries product
 * details and launches the billing flow; onPurchasesUpdated then receives results and hands each
 * purchase to handlePurchase. In every outcome that writes the activity's fields,
 * mTransactionComplete is set last.
 */
package com.mimelor.cubiccastles;

import android.util.Base64;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.List;

class MyBillingImpl implements PurchasesUpdatedListener, ConsumeResponseListener
{
    private CubicCastlesActivity mActivity;
    public BillingClient mBillingClient;

    public void initialize(CubicCastlesActivity activity)
    {
        mActivity = activity;

        mBillingClient = BillingClient.newBuilder(mActivity)
                .setListener(this)
                .enablePendingPurchases()
                .build();

        // Both connection callbacks are empty, so setup results and disconnects are not tracked
        // here and no reconnect is made.
        mBillingClient.startConnection(new BillingClientStateListener() {

            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {

            }

            @Override
            public void onBillingServiceDisconnected() {

            }
        });
    }

    public void purchaseSKU(String id)
    {
        List<String> skuList = new ArrayList<>();
        skuList.add(id);
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
        mBillingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {

                // If the query returns a null or empty list, no flow starts and none of the
                // activity's transaction fields are written; only the first detail is used.
                if (skuDetailsList != null && skuDetailsList.size() > 0)
                {
                    BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                            .setSkuDetails(skuDetailsList.get(0))
                            .build();
                    mBillingClient.launchBillingFlow(mActivity, flowParams);
                }
            }
        });
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {

        // Any non-OK code, such as a user cancel, or OK with a null list, marks the transaction as
        // failed and complete.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK &&
                purchases != null) {
            for (Purchase purchase : purchases) {
                handlePurchase(purchase);
            }
        } else {
            // Handle any other error codes.
            mActivity.mTransactionSucceeded = false;
            mActivity.mTransactionComplete = true;
        }
    }

    /**
     * Consumes the purchase so the product can be bought again. Fields are written only when
     * consumption returns OK, so a failed consume leaves mTransactionComplete unchanged. With
     * several purchases, each success overwrites mTransactionData.
     */
    void handlePurchase(final Purchase purchase)
    {
        ConsumeParams consumeParams =
                ConsumeParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build();
        ConsumeResponseListener listener = new ConsumeResponseListener() {

            @Override
            public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {

                    // Signature and original JSON are both encoded as URL-safe Base64 without
                    // padding or line breaks, then joined as signature|json. '|' is not in that
                    // alphabet, so splitting at the first '|' recovers both parts.
                    byte[] encodedSignature = purchase.getSignature().getBytes();
                    byte[] plain = purchase.getOriginalJson().getBytes();
                    String encoded = Base64.encodeToString(plain, Base64.NO_PADDING | Base64.NO_WRAP | Base64.URL_SAFE);
                    String sigEncoded = Base64.encodeToString(encodedSignature, Base64.NO_PADDING | Base64.NO_WRAP | Base64.URL_SAFE);

                    Log.v(IDS.LOG, "encoded: " + encoded);

                    mActivity.mTransactionData = sigEncoded + "|" + encoded;
                    mActivity.mTransactionSucceeded = true;
                    mActivity.mTransactionComplete = true;
                }
            }
        };
        mBillingClient.consumeAsync(consumeParams, listener);
    }

    @Override
    public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {

    }
}

/*
 * Stand-in for the Play Billing library (not served by any registry reachable here). No store is
 * behind it and nobody pays: see BillingClient.
 */
package com.android.billingclient.api;

public interface BillingClientStateListener
{
    void onBillingSetupFinished( BillingResult billingResult );

    void onBillingServiceDisconnected();
}

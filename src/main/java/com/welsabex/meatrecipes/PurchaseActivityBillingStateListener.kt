/*
 * Runs when the billing client finishes connecting and asks the PurchaseActivity to query
 * purchases.
 */
package com.welsabex.meatrecipes

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult

class PurchaseActivityBillingStateListener(private val activity: PurchaseActivity) : BillingClientStateListener {
    override fun onBillingSetupFinished(billingResult: BillingResult) {
        // Purchases are queried only on an OK setup code; any other code is ignored.
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
            activity.queryPurchases()
        }
    }

    override fun onBillingServiceDisconnected() {
    }
}

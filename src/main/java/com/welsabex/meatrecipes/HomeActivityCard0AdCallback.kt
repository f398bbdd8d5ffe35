/*
 * Handles an interstitial ad's full-screen events so that dismissing the ad and failing to show it
 * both continue to card0.
 */
package com.welsabex.meatrecipes

import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback

class HomeActivityCard0AdCallback(private val activity: HomeActivity) : FullScreenContentCallback() {
    override fun onAdDismissedFullScreenContent() {
        activity.card0()
    }
    override fun onAdFailedToShowFullScreenContent(adError: AdError) {
        activity.card0()
    }
    override fun onAdShowedFullScreenContent() {
        // Clears the ad that was just shown before loading the next one.
        activity.mInterstitialAd = null
        activity.loadAd()
    }
}

/*
 * Sends interstitial ad events back to DetailActivity. When the ad is dismissed or fails to show,
 * favoriteclick runs. When the ad shows, the activity's ad reference is cleared and a new load
 * starts.
 */
package com.welsabex.meatrecipes

import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback

class InterstitialAdCallback(
    private val activity: DetailActivity,
) :
    FullScreenContentCallback() {

    override fun onAdDismissedFullScreenContent() {
        activity.favoriteclick()
    }

    override fun onAdFailedToShowFullScreenContent(
        adError: AdError
    ) {
        activity.favoriteclick()
    }

    override fun onAdShowedFullScreenContent() {
        // An interstitial ad can be shown only once, so the reference is cleared before loadAd
        // fetches a new one.
        activity.mInterstitialAd = null
        activity.loadAd()
    }
}

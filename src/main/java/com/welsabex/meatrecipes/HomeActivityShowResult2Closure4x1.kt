package com.welsabex.meatrecipes

import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback

class HomeActivityShowResult2Closure4x1(private val activity: HomeActivity) : FullScreenContentCallback() {
    override fun onAdDismissedFullScreenContent() {
        activity.story5()
    }
    override fun onAdFailedToShowFullScreenContent(adError: AdError) {
        activity.story5()
    }
    override fun onAdShowedFullScreenContent() {
        activity.mInterstitialAd = null
        activity.loadAd()
    }
}

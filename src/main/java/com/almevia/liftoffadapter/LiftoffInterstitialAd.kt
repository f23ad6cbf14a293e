/*
 * Wraps a loaded Vungle interstitial for the host API; showing it plays it on the given activity.
 */
package com.almevia.liftoffadapter

import android.app.Activity

class LiftoffInterstitialAd(
    adapter: LiftoffAdapter,
    private val interstitialAd: com.vungle.ads.InterstitialAd
) : com.almevia.msp.api.InterstitialAd(adapter) {

    override fun show(activity: Activity) {
        interstitialAd.play(activity)
    }
}

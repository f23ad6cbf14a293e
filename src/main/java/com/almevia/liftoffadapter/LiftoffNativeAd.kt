/*
 * A native ad that hands view binding back to the Liftoff adapter. Its Builder produces this
 * subclass from the fields it collected.
 */
package com.almevia.liftoffadapter

import com.almevia.msp.api.NativeAd

class LiftoffNativeAd(
    liftoffAdapter: LiftoffAdapter,
    nativeAdBuilder: NativeAd.Builder
) : NativeAd(liftoffAdapter, nativeAdBuilder) {

    override fun prepareViewForInteraction(nativeAdView: Any) {
        adNetworkAdapter.prepareViewForInteraction(this, nativeAdView)
    }

    class Builder(private val adNetworkAdapter: LiftoffAdapter) :
        NativeAd.Builder(adNetworkAdapter) {

        /**
         * The builder passes itself in, so the base constructor reads its fields.
         */
        override fun build(): NativeAd = LiftoffNativeAd(adNetworkAdapter, this)
    }
}

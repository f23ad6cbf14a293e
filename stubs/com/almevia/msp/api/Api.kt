// Plain stand-in for the MSP mediation SDK's public API: only what the adapter and its example call.
package com.almevia.msp.api

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.almevia.msp.adapter.AdNetworkAdapter

enum class AdFormat { BANNER, NATIVE, INTERSTITIAL, REWARDED, MULTI_FORMAT }

class AdSize(val width: Int, val height: Int, val isInlineAdaptiveBanner: Boolean = false)

class AdRequest(
    val context: Context,
    val adFormat: AdFormat,
    val adSize: AdSize? = null,
    val adaptiveBannerSize: AdSize? = null
)

interface AdListener {
    fun onAdImpression(adRequest: AdRequest)

    fun onAdClicked(adRequest: AdRequest)

    fun onAdDismissed(adRequest: AdRequest)
}

/** A loaded ad, as the auction hands it to the publisher. */
abstract class Ad(val adNetworkAdapter: AdNetworkAdapter)

class BannerAdView(val view: View, adNetworkAdapter: AdNetworkAdapter) : Ad(adNetworkAdapter)

abstract class InterstitialAd(adNetworkAdapter: AdNetworkAdapter) : Ad(adNetworkAdapter) {
    abstract fun show(activity: Activity)
}

abstract class NativeAd(adNetworkAdapter: AdNetworkAdapter, builder: Builder) : Ad(adNetworkAdapter) {
    val title = builder.title
    val body = builder.body
    val advertiser = builder.advertiser
    val iconUrl = builder.iconUrl
    val callToAction = builder.callToAction
    val mediaView = builder.mediaView
    val adInfo = mutableMapOf<String, Any>()

    abstract fun prepareViewForInteraction(nativeAdView: Any)

    abstract class Builder(adNetworkAdapter: AdNetworkAdapter) {
        var title: String? = null; private set
        var body: String? = null; private set
        var advertiser: String? = null; private set
        var iconUrl: String? = null; private set
        var callToAction: String? = null; private set
        var mediaView: View? = null; private set

        fun setTitle(value: String?) = apply { title = value }
        fun setBody(value: String?) = apply { body = value }
        fun setAdvertiser(value: String?) = apply { advertiser = value }
        fun setIconUrl(value: String?) = apply { iconUrl = value }
        fun setCallToAction(value: String?) = apply { callToAction = value }
        fun setMediaView(value: View?) = apply { mediaView = value }

        abstract fun build(): NativeAd
    }
}

/** The publisher's native layout: a FrameLayout holding the views that the publisher assigns here. */
class NativeAdView(context: Context) : FrameLayout(context) {
    var adIconView: ViewGroup? = null
    var advertiserView: View? = null
    var adTitleView: View? = null
    var adBodyView: View? = null
    var adCallToActionView: View? = null
    var adMediaView: View? = null
}

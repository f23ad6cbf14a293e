// Plain stand-in for the MSP mediation SDK, the host that loads this plug-in: only what the adapter calls.
package com.almevia.msp.adapter

import android.content.Context
import com.almevia.msp.api.Ad
import com.almevia.msp.api.AdListener
import com.almevia.msp.api.AdRequest
import com.almevia.msp.api.NativeAd
import com.almevia.msp.auction.AuctionBidListener
import com.almevia.msp.auction.BidderInfo
import org.prebid.mobile.rendering.bidding.data.bid.BidResponse

enum class AdNetwork { Liftoff }

enum class AdapterInitStatus(val message: String) {
    SUCCESS("Initialization succeeded"),
    FAILURE("Initialization failed")
}

fun interface AdapterInitListener {
    fun onComplete(adNetwork: AdNetwork, status: AdapterInitStatus, message: String)
}

/** The publisher's init parameters and the user's privacy choices. */
class InitializationParameters(
    val parameters: Map<String, Any?>,
    private val userConsent: Boolean = false,
    val consentString: String? = null,
    val isAgeRestrictedUser: Boolean = false,
    val isDoNotSell: Boolean = false
) {
    fun hasUserConsent() = userConsent
}

interface BidTokenProvider {
    fun fetch(adRequest: AdRequest, onComplete: (String) -> Unit)
}

abstract class AdNetworkAdapter {
    abstract fun getAdNetwork(): AdNetwork

    abstract fun getAdNetworkName(): String

    open fun initialize(initParams: InitializationParameters, adapterInitListener: AdapterInitListener, context: Context) = Unit

    open fun loadAdCreative(bidResponse: BidResponse?, auctionBidListener: AuctionBidListener, context: Context, adRequest: AdRequest, adListener: AdListener, bidderPlacementId: String, bidderInfo: BidderInfo) = Unit

    open fun prepareViewForInteraction(nativeAd: NativeAd, nativeAdView: Any) = Unit

    protected fun handleAdLoaded(ad: Ad, listener: AuctionBidListener, bidderPlacementId: String, adUnitId: String, price: Double) =
        listener.onAdLoaded(ad, bidderPlacementId, adUnitId, price)

    protected fun handleAdLoadError(listener: AuctionBidListener, bidderPlacementId: String, message: String) =
        listener.onAdLoadError(bidderPlacementId, message)

    protected fun handleAdImpression(adListener: AdListener, adRequest: AdRequest) = adListener.onAdImpression(adRequest)

    protected fun handleAdClicked(adListener: AdListener, adRequest: AdRequest) = adListener.onAdClicked(adRequest)

    protected fun handleAdDismissed(adListener: AdListener, adRequest: AdRequest) = adListener.onAdDismissed(adRequest)
}

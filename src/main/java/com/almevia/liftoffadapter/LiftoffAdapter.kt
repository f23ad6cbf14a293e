/*
 * Bridges the mediation SDK's auction to the Vungle SDK for banner, native and interstitial ads.
 * Initialization checks for an app id and then hands off to initializeVungle on an IO coroutine.
 * loadAdCreative takes the winning bid, reads the Vungle placement reference id from the bid JSON,
 * and dispatches by format to a loader. Each loader builds the Vungle ad, attaches a listener that
 * turns Vungle callbacks into the base class's handleAd* calls, and loads the bid markup. The last
 * ad of each kind stays in a field, so prepareViewForInteraction can register the native ad's
 * views and destroyAd can release all three.
 */
package com.almevia.liftoffadapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.annotation.Keep

import com.almevia.msp.adapter.AdNetwork
import com.almevia.msp.adapter.AdNetworkAdapter
import com.almevia.msp.adapter.AdapterInitListener
import com.almevia.msp.adapter.AdapterInitStatus
import com.almevia.msp.adapter.InitializationParameters
import com.almevia.msp.api.AdFormat
import com.almevia.msp.api.AdListener
import com.almevia.msp.api.AdRequest
import com.almevia.msp.api.BannerAdView
import com.almevia.msp.api.NativeAdView
import com.almevia.msp.auction.AuctionBidListener
import com.almevia.msp.auction.BidderInfo
import com.almevia.msp.util.Logger
import com.vungle.ads.AdConfig
import com.vungle.ads.BannerAdListener
import com.vungle.ads.BaseAd
import com.vungle.ads.InterstitialAd
import com.vungle.ads.InterstitialAdListener
import com.vungle.ads.NativeAd
import com.vungle.ads.NativeAdListener
import com.vungle.ads.VungleAdSize
import com.vungle.ads.VungleBannerView
import com.vungle.ads.VungleError
import com.vungle.ads.internal.ui.view.MediaView

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import org.json.JSONException
import org.json.JSONObject
import org.prebid.mobile.rendering.bidding.data.bid.Bid
import org.prebid.mobile.rendering.bidding.data.bid.BidResponse

@Keep
class LiftoffAdapter : AdNetworkAdapter() {

    /**
     * Each of these three fields holds the most recent ad object created for its format. A new
     * load of the same format overwrites the reference.
     */
    private var bannerAd: VungleBannerView? = null
    private var nativeAd: com.vungle.ads.NativeAd? = null
    private var interstitialAd: InterstitialAd? = null

    /** The log tag prefix, read by initializeVungle. */
    internal val tagPrefix: String get() = TAG_PREFIX

    override fun getAdNetwork(): AdNetwork = AdNetwork.Liftoff

    override fun getAdNetworkName(): String = "liftoff"

    override fun initialize(
        initParams: InitializationParameters,
        adapterInitListener: AdapterInitListener,
        context: Context
    ) {
        super.initialize(initParams, adapterInitListener, context)
        // A value that is not a String becomes null through the safe cast, so it is handled the
        // same as a missing key.
        val liftOffAppId = initParams.parameters["liftoff_app_id"] as? String
        // A missing or empty id reports FAILURE to the listener at once and never starts the
        // Vungle SDK.
        if (liftOffAppId == null || liftOffAppId.isEmpty()) {
            // should not initialize vungle sdk
            Logger.info("$TAG_PREFIX initialize failed: App Id not found")
            adapterInitListener.onComplete(AdNetwork.Liftoff, AdapterInitStatus.FAILURE, AdapterInitStatus.FAILURE.message)
            return
        }
        // initializeVungle runs in a new IO-dispatcher scope, so this method returns before Vungle
        // setup finishes. The listener is handed on to that call rather than notified here.
        CoroutineScope(Dispatchers.IO).launch {
            initializeVungle(this@LiftoffAdapter, initParams, context, liftOffAppId, adapterInitListener)
        }
    }

    override fun loadAdCreative(bidResponse: BidResponse?, auctionBidListener: AuctionBidListener, context: Context, adRequest: AdRequest, adListener: AdListener, bidderPlacementId: String, bidderInfo: BidderInfo) {
        super.loadAdCreative(bidResponse, auctionBidListener, context, adRequest, adListener, bidderPlacementId, bidderInfo)

        // Every early exit below goes through this lambda, so the auction listener always hears a
        // failure for this placement id.
        val fail = { msg: String ->
            handleAdLoadError(auctionBidListener, bidderPlacementId, msg)
        }

        // get original Ad Unit Id
        val winner = bidResponse?.winningBid
        if (winner == null) {
            fail("Failed to load liftoff vungle Ad: No Winning bid returned")
            return
        }
        // Loaders use the Vungle placement reference id carried inside the bid, not the
        // mediation's bidderPlacementId.
        val originalUnitId = getOriginalAdUnitId(winner)
        if (originalUnitId == null) {
            fail("Failed to load liftoff vungle Ad: failed to parse original ad unit id")
            return
        }

        // branching
        when (adRequest.adFormat) {
            AdFormat.BANNER -> loadBannerAd(context, originalUnitId, winner, adRequest, adListener, auctionBidListener, bidderPlacementId)
            AdFormat.NATIVE -> loadNativeAd(context, originalUnitId, winner, adRequest, adListener, auctionBidListener, bidderPlacementId)
            AdFormat.INTERSTITIAL -> loadInterstitialAd(context, originalUnitId, winner, adRequest, adListener, auctionBidListener, bidderPlacementId)
            // For multi-format requests, the winning bid's prebid type picks the loader. Only
            // banner and native are accepted, so an interstitial bid here fails.
            AdFormat.MULTI_FORMAT -> {
                when (winner.prebid.type) {
                    "banner" -> loadBannerAd(context, originalUnitId, winner, adRequest, adListener, auctionBidListener, bidderPlacementId)
                    "native" -> loadNativeAd(context, originalUnitId, winner, adRequest, adListener, auctionBidListener, bidderPlacementId)
                    else -> fail("Failed to load liftoff vungle Ad: Unsupported Ad type: ${winner.prebid.type}")
                }
            }
            else -> fail ("Failed to load liftoff vungle Ad: Unsupported Ad Format: ${adRequest.adFormat}")
        }
    }

    /**
     * Returns null when the request has no ad size or matches no case below; loadBannerAd treats
     * null as a load failure.
     */
    private fun getAdSize(request: AdRequest): VungleAdSize? {
        val adSize = request.adSize ?: return null
        val requestedAdSize = request.adaptiveBannerSize?.takeIf {
           it.isInlineAdaptiveBanner && it.width > 0
        }
        // Inline adaptive path: the width comes from the adaptive size, and the height keeps the
        // requested aspect ratio. For example, a 320x50 request with adaptive width 360 gives
        // 50*360/320 = 56 after integer division. If the adaptive height is positive, the result
        // is capped at it, so a cap of 40 gives 40.
        return if (requestedAdSize != null && adSize.width > 0) {
            val width = requestedAdSize.width
            val height = (adSize.height * width / adSize.width).let {
                requestedAdSize.height.takeIf { it > 0 }?.let { reqHeight ->
                    it.coerceAtMost(reqHeight)
                } ?: it
            }
            VungleAdSize.getAdSizeWithWidthAndHeight(width, height)
        } else {
            // Without a usable adaptive size, only these four exact pixel sizes map to Vungle
            // sizes.
            when (adSize.width to adSize.height) {
                300 to 50 -> VungleAdSize.BANNER_SHORT
                320 to 50 -> VungleAdSize.BANNER
                300 to 250 -> VungleAdSize.MREC
                728 to 90 -> VungleAdSize.BANNER_LEADERBOARD
                else -> null
            }
        }
    }

    private fun loadBannerAd(
        context: Context,
        originalUnitId: String,
        winner: Bid,
        mspAdRequest: AdRequest,
        adListener: AdListener,
        auctionBidListener: AuctionBidListener,
        bidderPlacementId: String
    ) {
        Logger.info("$TAG_PREFIX start to load banner ads: ${bidderPlacementId}")
        val adSize = getAdSize(mspAdRequest)
        if (adSize == null) {
            handleAdLoadError(auctionBidListener, bidderPlacementId, "Failed to load liftoff vungle banner ad: invalid ad size.")
            return
        }
        // The listener is attached before load is called so the load result reaches it.
        VungleBannerView(context, originalUnitId, adSize).apply {
            this.adListener = object : BannerAdListener {
                override fun onAdEnd(baseAd: BaseAd) = Unit

                override fun onAdFailedToLoad(baseAd: BaseAd, adError: VungleError) {
                    Logger.info("$TAG_PREFIX failed to load banner ads ...${adError.errorMessage}")
                    // The Vungle error text is only logged; the auction always receives the same
                    // generic "not filled" message.
                    handleAdLoadError(auctionBidListener, bidderPlacementId, "Failed to load liftoff vungle banner ad: ad not filled")
                }

                override fun onAdFailedToPlay(baseAd: BaseAd, adError: VungleError) = Unit

                override fun onAdLoaded(baseAd: BaseAd) {
                    Logger.info("$TAG_PREFIX successfully loaded banner ads ...")
                    // The loaded Vungle view itself is wrapped, together with this adapter, as the
                    // mediation banner.
                    val ad = BannerAdView(this@apply, this@LiftoffAdapter)
                    // The bid's price and the Vungle placement id go along with the loaded ad.
                    handleAdLoaded(ad, auctionBidListener, bidderPlacementId, originalUnitId, winner.price)
                }

                override fun onAdStart(baseAd: BaseAd) = Unit

                // Impressions and clicks are forwarded to the publisher's listener together with
                // the original request.
                override fun onAdImpression(baseAd: BaseAd) {
                    handleAdImpression(adListener, mspAdRequest)
                }

                override fun onAdClicked(baseAd: BaseAd) {
                    handleAdClicked(adListener, mspAdRequest)
                }

                override fun onAdLeftApplication(baseAd: BaseAd) = Unit
            }
            // The bid's adm markup is what Vungle loads. The field is set after load starts, and
            // destroyAd relies on it.
            load(winner.adm)
            bannerAd = this
        }
    }

    private fun loadNativeAd(
        context: Context,
        originalUnitId: String,
        winner: Bid,
        mspAdRequest: AdRequest,
        adListener: AdListener,
        auctionBidListener: AuctionBidListener,
        bidderPlacementId: String
    ) {
        Logger.info("$TAG_PREFIX start to load native ads: ${bidderPlacementId}")
        NativeAd(context, originalUnitId).apply {
            this.adListener = object : NativeAdListener {
                override fun onAdStart(baseAd: BaseAd) = Unit

                override fun onAdEnd(baseAd: BaseAd) = Unit

                override fun onAdFailedToLoad(baseAd: BaseAd, adError: VungleError) {
                    Logger.info("$TAG_PREFIX failed to load native ads ...${adError.errorMessage}")
                    handleAdLoadError(auctionBidListener, bidderPlacementId, "Failed to load liftoff vungle native ad: ad not filled")
                }

                override fun onAdFailedToPlay(baseAd: BaseAd, adError: VungleError) = Unit

                override fun onAdImpression(baseAd: BaseAd) {
                    handleAdImpression(adListener, mspAdRequest)
                }

                override fun onAdClicked(baseAd: BaseAd) {
                    handleAdClicked(adListener, mspAdRequest)
                }

                override fun onAdLeftApplication(baseAd: BaseAd) = Unit

                // The mediation native ad is built only once Vungle reports the load, because the
                // title, body, sponsor, icon and call-to-action text are read from the loaded ad.
                override fun onAdLoaded(baseAd: BaseAd) {
                    Logger.info("$TAG_PREFIX successfully loaded native ads ...")
                    val ad = LiftoffNativeAd.Builder(this@LiftoffAdapter).run {
                        setTitle(this@apply.adTitle)
                        setBody(this@apply.adBodyText)
                        setAdvertiser(this@apply.adSponsoredText)
                        setIconUrl(this@apply.appIcon)
                        setCallToAction(this@apply.adCallToActionText)
                        // A fresh Vungle MediaView is stored on the native ad;
                        // prepareViewForInteraction later takes it back from there.
                        setMediaView(MediaView(context))
                        build()
                    }.also {
                        // Records whether the loaded creative has video, so the mediation layer
                        // can see it in adInfo.
                        it.adInfo.put("isVideo", this@apply.hasVideoContent())
                    }
                    handleAdLoaded(ad, auctionBidListener, bidderPlacementId, originalUnitId, winner.price)
                }
            }
            load(winner.adm)
            nativeAd = this
        }
    }

    private fun loadInterstitialAd(
        context: Context,
        originalUnitId: String,
        winner: Bid,
        mspAdRequest: AdRequest,
        adListener: AdListener,
        auctionBidListener: AuctionBidListener,
        bidderPlacementId: String
    ) {
        Logger.info("$TAG_PREFIX start to load interstitial ads: ${bidderPlacementId}")
        InterstitialAd(context, originalUnitId, AdConfig()).apply {
            this.adListener = object : InterstitialAdListener {
                override fun onAdClicked(baseAd: BaseAd) {
                    handleAdClicked(adListener, mspAdRequest)
                }

                // For interstitials, Vungle's end callback means the ad was closed, so it is
                // reported as a dismissal; banner and native ignore it.
                override fun onAdEnd(baseAd: BaseAd) {
                    handleAdDismissed(adListener, mspAdRequest)
                }

                override fun onAdFailedToLoad(baseAd: BaseAd, adError: VungleError) {
                    Logger.info("$TAG_PREFIX failed to load interstitial ads ...${adError.errorMessage}")
                    handleAdLoadError(auctionBidListener, bidderPlacementId, "Failed to load liftoff vungle interstitial ad: ad not filled")
                }

                override fun onAdFailedToPlay(baseAd: BaseAd, adError: VungleError) = Unit

                override fun onAdImpression(baseAd: BaseAd) {
                    handleAdImpression(adListener, mspAdRequest)
                }

                override fun onAdLeftApplication(baseAd: BaseAd) = Unit

                override fun onAdLoaded(baseAd: BaseAd) {
                    Logger.info("$TAG_PREFIX successfully loaded interstitial ads ...")
                    // The loaded interstitial is wrapped with this adapter into the mediation
                    // interstitial object.
                    val ad = LiftoffInterstitialAd(this@LiftoffAdapter, this@apply)
                    handleAdLoaded(ad, auctionBidListener, bidderPlacementId, originalUnitId, winner.price)
                }

                override fun onAdStart(baseAd: BaseAd) = Unit
            }
            load(winner.adm)
            interstitialAd = this
        }
    }

    /**
     * Clearing each listener stops late Vungle callbacks from reaching the handlers. Calling this
     * again with nothing loaded does nothing, because each step is null-checked.
     */
    fun destroyAd() {
        bannerAd?.apply {
            // The banner view is detached from its parent before Vungle finishes the ad.
            removeFromParent()
            finishAd()
            adListener = null
        }
        bannerAd = null
        nativeAd?.apply {
            // Unregistering releases the views attached in prepareViewForInteraction.
            unregisterView()
            adListener = null
        }
        nativeAd = null
        interstitialAd?.apply {
            adListener = null
        }
        interstitialAd = null
    }

    /**
     * The nativeAd parameter is the mediation ad and shadows the field, so this.nativeAd below is
     * the Vungle ad.
     */
    override fun prepareViewForInteraction(nativeAd: com.almevia.msp.api.NativeAd, nativeAdView: Any) {
        // Returns without registering if the view is not a NativeAdView, no Vungle native ad is
        // loaded, or the stored media view is not a Vungle MediaView.
        if (nativeAdView !is NativeAdView) {
            return
        }
        val ad = this.nativeAd ?: return
        // The icon must be the first child of the icon container and an ImageView; otherwise null
        // is passed as the icon.
        val iconView = nativeAdView.adIconView?.getChildAt(0) as? ImageView
        val mediaView = nativeAd.mediaView as? MediaView ?: return
        // Only the asset views that are present become clickable; missing ones are dropped.
        val clickableViews = listOfNotNull(
            nativeAdView.adIconView,
            nativeAdView.advertiserView,
            nativeAdView.adTitleView,
            nativeAdView.adBodyView,
            nativeAdView.adCallToActionView,
            nativeAdView.adMediaView
        )
        ad.registerViewForInteraction(nativeAdView, mediaView, iconView, clickableViews)
    }

    companion object {
        private const val TAG_PREFIX = "[Adapter: Liftoff]"

        /**
         * Does nothing when the view has no parent or the parent is not a ViewGroup.
         */
        fun View.removeFromParent() = (parent as? ViewGroup)?.removeView(this)

        /**
         * Reads ext.vungle.placement_reference_id from the bid's raw JSON. It returns null when
         * the JSON does not parse or either nested object is absent.
         */
        fun getOriginalAdUnitId(winner: Bid): String? {
            try {
                val ext = JSONObject(winner.jsonString).optJSONObject("ext")
                val vungle = ext?.optJSONObject("vungle")
                return if (ext != null && vungle != null) {
                    vungle.optString("placement_reference_id")
                } else {
                    null
                }
            } catch (ignored: JSONException) {
                return null
            }
        }
    }
}

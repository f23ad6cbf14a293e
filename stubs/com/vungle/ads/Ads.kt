// Plain stand-in for the Vungle ads SDK (an ad service, not rebuilt): it computes its answers from its
// input. Only what the adapter calls; callbacks run on the caller's thread.
package com.vungle.ads

import android.content.Context
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import com.vungle.ads.internal.ui.view.MediaView
import org.json.JSONObject

class VungleError(val errorMessage: String)

interface InitializationListener {
    fun onSuccess()

    fun onError(vungleError: VungleError)
}

interface BidTokenCallback {
    fun onBidTokenCollected(bidToken: String)

    fun onBidTokenError(errorMessage: String)
}

object VunglePrivacySettings {
    internal val settings = JSONObject()

    fun setGDPRStatus(optIn: Boolean, consentMessageVersion: String?) {
        settings.put("gdpr", optIn).put("gdpr_consent", consentMessageVersion ?: "")
    }

    fun setCOPPAStatus(isUserCoppa: Boolean) {
        settings.put("coppa", isUserCoppa)
    }

    fun setCCPAStatus(optIn: Boolean) {
        settings.put("ccpa", optIn)
    }
}

object VungleAds {
    @Volatile
    private var appId: String? = null

    /** A blank app id fails and leaves the SDK uninitialized. */
    fun init(context: Context, appId: String, callback: InitializationListener) {
        this.appId = appId.takeIf { it.isNotBlank() }
        if (this.appId == null) callback.onError(VungleError("Invalid app id: '$appId'")) else callback.onSuccess()
    }

    /** The token carries the app id and the privacy settings in force. */
    fun getBiddingToken(context: Context, callback: BidTokenCallback) {
        val id = appId ?: return callback.onBidTokenError("SDK is not initialized")
        callback.onBidTokenCollected(JSONObject(VunglePrivacySettings.settings.toString()).put("app_id", id).toString())
    }
}

class AdConfig

interface BaseAd

interface BaseAdListener {
    fun onAdLoaded(baseAd: BaseAd)

    fun onAdStart(baseAd: BaseAd)

    fun onAdImpression(baseAd: BaseAd)

    fun onAdEnd(baseAd: BaseAd)

    fun onAdClicked(baseAd: BaseAd)

    fun onAdLeftApplication(baseAd: BaseAd)

    fun onAdFailedToLoad(baseAd: BaseAd, adError: VungleError)

    fun onAdFailedToPlay(baseAd: BaseAd, adError: VungleError)
}

interface BannerAdListener : BaseAdListener

interface NativeAdListener : BaseAdListener

interface InterstitialAdListener : BaseAdListener

/** Loads the markup: no fill on a blank placement id or markup, else [read] and onAdLoaded. */
private fun BaseAd.loadMarkup(placementId: String, adm: String?, listener: BaseAdListener?, read: () -> Unit = {}): Boolean {
    if (placementId.isBlank() || adm.isNullOrBlank()) {
        listener?.onAdFailedToLoad(this, VungleError("No fill for placement '$placementId'"))
        return false
    }
    read()
    listener?.onAdLoaded(this)
    return true
}

class VungleAdSize(val width: Int, val height: Int) {
    companion object {
        val BANNER = VungleAdSize(320, 50)
        val BANNER_SHORT = VungleAdSize(300, 50)
        val MREC = VungleAdSize(300, 250)
        val BANNER_LEADERBOARD = VungleAdSize(728, 90)

        fun getAdSizeWithWidthAndHeight(width: Int, height: Int) = VungleAdSize(width, height)
    }
}

/** A banner: its impression when attached to a window, a click when clicked. */
class VungleBannerView(context: Context, private val placementId: String, val adSize: VungleAdSize) :
    FrameLayout(context), BaseAd {
    var adListener: BannerAdListener? = null
    private var loaded = false

    init {
        setOnClickListener { if (loaded) adListener?.onAdClicked(this) }
    }

    fun load(adm: String?) {
        loaded = loadMarkup(placementId, adm, adListener)
    }

    fun finishAd() {
        loaded = false
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (loaded) adListener?.onAdImpression(this)
    }
}

/** A native ad: its markup is a JSON object of the native fields. */
class NativeAd(context: Context, private val placementId: String) : BaseAd {
    var adListener: NativeAdListener? = null
    var adTitle = ""; private set
    var adBodyText = ""; private set
    var adSponsoredText = ""; private set
    var appIcon: String? = null; private set
    var adCallToActionText = ""; private set
    private var video = false
    private var clickableViews = emptyList<View>()

    fun hasVideoContent() = video

    fun load(adm: String?) {
        val json = adm?.let { runCatching { JSONObject(it) }.getOrNull() }
        loadMarkup(placementId, json?.toString(), adListener) {
            adTitle = json!!.optString("title")
            adBodyText = json.optString("body")
            adSponsoredText = json.optString("sponsored")
            appIcon = json.optString("icon").ifEmpty { null }
            adCallToActionText = json.optString("cta")
            video = json.optBoolean("video")
        }
    }

    /** Reports the impression; each clickable view then reports its clicks until unregisterView. */
    fun registerViewForInteraction(rootView: FrameLayout, mediaView: MediaView, iconImageView: ImageView?, clickableViews: Collection<View>) {
        this.clickableViews = clickableViews.toList()
        clickableViews.forEach { view -> view.setOnClickListener { adListener?.onAdClicked(this) } }
        adListener?.onAdImpression(this)
    }

    fun unregisterView() {
        clickableViews.forEach { it.setOnClickListener(null) }
        clickableViews = emptyList()
    }
}

/** An interstitial: play reports start, impression and end once it is loaded. */
class InterstitialAd(context: Context, private val placementId: String, adConfig: AdConfig) : BaseAd {
    var adListener: InterstitialAdListener? = null
    private var loaded = false

    fun load(adm: String?) {
        loaded = loadMarkup(placementId, adm, adListener)
    }

    fun play(context: Context?) {
        val listener = adListener
        if (!loaded) {
            listener?.onAdFailedToPlay(this, VungleError("Ad is not loaded"))
            return
        }
        loaded = false
        listener?.onAdStart(this)
        listener?.onAdImpression(this)
        listener?.onAdEnd(this)
    }
}

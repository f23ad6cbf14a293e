/*
 * Drives LiftoffAdapter under Robolectric against the Vungle and bid stubs, recording each
 * AdListener event in events and the outcome of the last load in loaded or error. The helpers
 * build an OpenRTB response of two bids priced 0.5 and 1.5 whose ext names unit-1, pass it through
 * loadAdCreative and read the result straight back, which works because the stubs call back on the
 * caller's thread. Each test then checks one path: init and the privacy flags carried in the bid
 * token, banner sizing, impression and click reporting that stops after destroyAd, routing of
 * MULTI_FORMAT by bid type, and the exact error texts.
 */
package com.almevia.liftoffadapter

import android.app.Activity
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.almevia.msp.adapter.AdapterInitStatus
import com.almevia.msp.adapter.InitializationParameters
import com.almevia.msp.api.Ad
import com.almevia.msp.api.AdFormat
import com.almevia.msp.api.AdListener
import com.almevia.msp.api.AdRequest
import com.almevia.msp.api.AdSize
import com.almevia.msp.api.BannerAdView
import com.almevia.msp.api.NativeAdView
import com.almevia.msp.auction.AuctionBidListener
import com.almevia.msp.auction.BidderInfo
import com.vungle.ads.VungleBannerView
import com.vungle.ads.internal.ui.view.MediaView
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.prebid.mobile.rendering.bidding.data.bid.BidResponse
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LiftoffAdapterTest {
    private val context = RuntimeEnvironment.getApplication()
    private val adapter = LiftoffAdapter()
    /**
     * Tests compare the whole list, so an extra or reordered event fails them.
     */
    private val events = mutableListOf<String>()
    private var loaded: Ad? = null
    private var error: String? = null

    private val adListener = object : AdListener {
        override fun onAdImpression(adRequest: AdRequest) { events += "impression" }
        override fun onAdClicked(adRequest: AdRequest) { events += "click" }
        override fun onAdDismissed(adRequest: AdRequest) { events += "dismiss" }
    }

    /**
     * Every successful load must report the winning bid: bid() always makes unit-1 the ad unit and
     * 1.5 the highest price, so any other pair fails the assertion inside this callback.
     */
    private val auctionListener = object : AuctionBidListener {
        override fun onAdLoaded(ad: Ad, bidderPlacementId: String, adUnitId: String, price: Double) {
            assertEquals("unit-1" to 1.5, adUnitId to price)
            loaded = ad
        }

        override fun onAdLoadError(bidderPlacementId: String, message: String) { error = message }
    }

    /**
     * Returns the status and message of the single init callback; assertTrue fails the test if
     * none arrives within 5 seconds.
     */
    private fun initialize(params: InitializationParameters): Pair<AdapterInitStatus, String> {
        val latch = CountDownLatch(1)
        var result: Pair<AdapterInitStatus, String>? = null
        adapter.initialize(params, { _, status, message -> result = status to message; latch.countDown() }, context)
        assertTrue(latch.await(5, TimeUnit.SECONDS))
        return result!!
    }

    /**
     * Reads the token right after fetch, so it relies on the callback running before fetch
     * returns; if none came, token!! throws.
     */
    private fun token(): String {
        var token: String? = null
        LiftoffBidTokenProvider().fetch(AdRequest(context, AdFormat.BANNER)) { token = it }
        return token!!
    }

    /**
     * With the defaults this gives seatbid[0].bid = [{price 0.5, adm "<ad/>", ext}, {price 1.5,
     * same}], and the BidResponse stub picks the 1.5 bid as winningBid; vungle = false leaves out
     * ext.vungle and its placement_reference_id.
     */
    private fun bid(adm: String = "<ad/>", type: String = "banner", vungle: Boolean = true): BidResponse {
        val ext = JSONObject().put("prebid", JSONObject().put("type", type))
        if (vungle) ext.put("vungle", JSONObject().put("placement_reference_id", "unit-1"))
        val bids = JSONArray(listOf(0.5, 1.5).map { JSONObject().put("price", it).put("adm", adm).put("ext", ext) })
        return BidResponse(JSONObject().put("seatbid", JSONArray().put(JSONObject().put("bid", bids))).toString())
    }

    /**
     * Clears loaded and error first so that each result belongs to this call alone; the default
     * 320x50 is one of the four accepted banner sizes.
     */
    private fun load(format: AdFormat, bid: BidResponse? = bid(), size: AdSize? = AdSize(320, 50), adaptive: AdSize? = null): Ad? {
        loaded = null
        error = null
        adapter.loadAdCreative(bid, auctionListener, context, AdRequest(context, format, size, adaptive), adListener, "placement", BidderInfo())
        return loaded
    }

    /**
     * Gives the VungleBannerView's size as "WxH", or null when the load produced no ad.
     */
    private fun bannerSize(size: AdSize, adaptive: AdSize? = null) =
        ((load(AdFormat.BANNER, size = size, adaptive = adaptive) as BannerAdView?)?.view as VungleBannerView?)
            ?.adSize?.let { "${it.width}x${it.height}" }

    /**
     * Uses the keys the Vungle NativeAd stub reads: title, body, sponsored, icon, cta and video.
     */
    private val nativeMarkup = JSONObject().put("title", "T").put("body", "B").put("sponsored", "S")
        .put("icon", "https://icon").put("cta", "Install").put("video", true).toString()

    @Test
    fun initializeAppliesPrivacySettingsAndTheTokenCarriesThem() {
        // In order: app id, consent true, consent string, age restricted true, do-not-sell true.
        val params = InitializationParameters(mapOf("liftoff_app_id" to "app-1"), true, "consent-1", true, true)
        assertEquals(AdapterInitStatus.SUCCESS to AdapterInitStatus.SUCCESS.message, initialize(params))
        val token = JSONObject(token())
        // ccpa is expected false for doNotSell true, so the CCPA opt-in is the negation of
        // do-not-sell, while gdpr follows the consent flag and gdpr_consent carries the consent
        // string.
        assertEquals("app-1 true consent-1 true false", listOf("app_id", "gdpr", "gdpr_consent", "coppa", "ccpa").joinToString(" ") { token.getString(it) })
    }

    @Test
    fun initializeFailsWithoutAppIdOrOnTheSdkErrorAndTheTokenIsThenEmpty() {
        val failure = AdapterInitStatus.FAILURE
        // With no liftoff_app_id key the generic FAILURE message is expected; with a blank id the
        // Vungle stub's own error text is expected as the message.
        assertEquals(failure to failure.message, initialize(InitializationParameters(emptyMap())))
        assertEquals(failure to "Invalid app id: ' '", initialize(InitializationParameters(mapOf("liftoff_app_id" to " "))))
        // After the blank-id init the VungleAds stub holds no app id, so getBiddingToken reports
        // an error and the provider is expected to hand back an empty token.
        assertEquals("", token())
    }

    @Test
    fun bannerTakesTheFourFixedSizesAndFailsOnAnyOther() {
        // These are the four fixed VungleAdSize constants: BANNER_SHORT, BANNER, MREC and
        // BANNER_LEADERBOARD.
        for (size in listOf("300x50", "320x50", "300x250", "728x90")) {
            val (width, height) = size.split("x").map(String::toInt)
            assertEquals(size, bannerSize(AdSize(width, height)))
        }
        assertNull(bannerSize(AdSize(320, 100)))
        assertEquals("Failed to load liftoff vungle banner ad: invalid ad size.", error)
        // An adaptive size whose isInlineAdaptiveBanner is false does not rescue an unsupported
        // fixed size.
        assertNull(bannerSize(AdSize(320, 100), AdSize(360, 0, isInlineAdaptiveBanner = false)))
    }

    @Test
    fun adaptiveBannerKeepsTheAspectRatioCappedAtTheAdaptiveHeight() {
        // The height keeps the 320x50 ratio at the adaptive width: 360 × 50 / 320 = 56.25, shown
        // as 56; an adaptive height of 0 puts no cap on it.
        assertEquals("360x56", bannerSize(AdSize(320, 50), AdSize(360, 0, isInlineAdaptiveBanner = true)))
        // With a cap of 40, the 56 from the ratio is cut to 40 while the width stays 360.
        assertEquals("360x40", bannerSize(AdSize(320, 50), AdSize(360, 40, isInlineAdaptiveBanner = true)))
    }

    @Test
    fun bannerReportsImpressionAndClickUntilDestroyed() {
        val banner = (load(AdFormat.BANNER) as BannerAdView).view
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // In the VungleBannerView stub, attaching a loaded banner to a window is what reports the
        // impression.
        activity.setContentView(banner)
        banner.performClick()
        assertEquals(listOf("impression", "click"), events)
        // After destroyAd the banner is expected to be detached from its parent and its clicks to
        // report nothing.
        adapter.destroyAd()
        banner.performClick()
        assertNull(banner.parent)
        assertEquals(listOf("impression", "click"), events)
    }

    @Test
    fun nativeCopiesTheAdFieldsAndItsBoundViewsTakeClicksUntilDestroyed() {
        // Loaded from nativeMarkup, so each field should come straight from that JSON.
        val ad = load(AdFormat.NATIVE, bid(nativeMarkup)) as LiftoffNativeAd
        assertEquals("T B S https://icon Install true",
            listOf(ad.title, ad.body, ad.advertiser, ad.iconUrl, ad.callToAction, ad.adInfo["isVideo"]).joinToString(" "))
        // The ad's mediaView is expected to be the Vungle MediaView, not the FrameLayout the
        // publisher puts in adMediaView.
        assertTrue(ad.mediaView is MediaView)
        val title = TextView(context)
        // The views are only assigned, not added as children; binding through
        // prepareViewForInteraction is expected to be enough for the title to take clicks.
        val view = NativeAdView(context).apply {
            adIconView = FrameLayout(context).apply { addView(ImageView(context)) }
            adTitleView = title
            adMediaView = FrameLayout(context)
        }
        // In the Vungle NativeAd stub, registration reports the impression at once, which is why
        // impression comes first in the list.
        ad.prepareViewForInteraction(view)
        title.performClick()
        assertEquals(listOf("impression", "click"), events)
        // After destroyAd the title's click is expected to report nothing.
        adapter.destroyAd()
        title.performClick()
        assertEquals(listOf("impression", "click"), events)
    }

    @Test
    fun interstitialShowEndsInADismissalAndIsSilentAfterDestroy() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        (load(AdFormat.INTERSTITIAL) as LiftoffInterstitialAd).show(activity)
        // The Vungle stub's play reports start, impression and end; the test expects only an
        // impression and a dismissal to reach the listener.
        assertEquals(listOf("impression", "dismiss"), events)
        // A second ad is loaded but shown only after destroyAd, which must keep it silent.
        val second = load(AdFormat.INTERSTITIAL) as LiftoffInterstitialAd
        adapter.destroyAd()
        second.show(activity)
        assertEquals(listOf("impression", "dismiss"), events)
    }

    @Test
    fun multiFormatIsRoutedByTheWinningBidType() {
        // The format is expected to follow the winning bid's ext.prebid.type, so the same request
        // with type banner or native gives a different Ad.
        assertTrue(load(AdFormat.MULTI_FORMAT, bid(type = "banner")) is BannerAdView)
        assertTrue(load(AdFormat.MULTI_FORMAT, bid(nativeMarkup, type = "native")) is LiftoffNativeAd)
        assertNull(load(AdFormat.MULTI_FORMAT, bid(type = "interstitial")))
        // An interstitial type is not taken for MULTI_FORMAT and fails with this message.
        assertEquals("Failed to load liftoff vungle Ad: Unsupported Ad type: interstitial", error)
    }

    @Test
    fun loadFailuresReachTheAuctionListener() {
        val prefix = "Failed to load liftoff vungle"
        // Each attempt pairs with the exact message expected in error; the blank markup " " counts
        // as no fill in the Vungle stubs, and for native it is not valid JSON either.
        val failures = listOf(
            "$prefix Ad: No Winning bid returned" to { load(AdFormat.BANNER, null) },
            "$prefix Ad: failed to parse original ad unit id" to { load(AdFormat.BANNER, bid(vungle = false)) },
            "$prefix Ad: Unsupported Ad Format: REWARDED" to { load(AdFormat.REWARDED) },
            "$prefix banner ad: ad not filled" to { load(AdFormat.BANNER, bid(" ")) },
            "$prefix native ad: ad not filled" to { load(AdFormat.NATIVE, bid(" ")) },
            "$prefix interstitial ad: ad not filled" to { load(AdFormat.INTERSTITIAL, bid(" ")) }
        )
        for ((message, attempt) in failures) {
            // Each failing load must also deliver no ad.
            assertNull(attempt())
            assertEquals(message, error)
        }
    }
}

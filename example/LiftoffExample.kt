// The start: plays the MSP host's part for one run of the adapter under Robolectric. It reads its input
// from system properties (see README.md), prints each step's result and asserts nothing.
package com.almevia.liftoffadapter

import android.app.Activity
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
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
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Test
import org.junit.runner.RunWith
import org.prebid.mobile.rendering.bidding.data.bid.BidResponse
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LiftoffExample {
    /**
     * Gives null both for an unset property and for one set to nothing, so the defaults further
     * down (BANNER, example/bid.json) and toBoolean's false apply to either.
     */
    private fun property(name: String): String? = System.getProperty(name)?.takeIf { it.isNotEmpty() }

    /**
     * Parses a "WxH" property, so "320x50" gives AdSize(320, 50, adaptive); an unset property
     * gives null, while a value without an "x" or with non-numeric parts throws.
     */
    private fun size(name: String, adaptive: Boolean) =
        property(name)?.split("x")?.let { (width, height) -> AdSize(width.toInt(), height.toInt(), adaptive) }

    @Test
    fun run() {
        val context = RuntimeEnvironment.getApplication()
        val adapter = LiftoffAdapter()

        // 1. Initialize, and stop on FAILURE as a host would.
        val params = InitializationParameters(
            mapOf("liftoff_app_id" to property("appId")), property("gdpr").toBoolean(), property("consentString"),
            property("coppa").toBoolean(), property("doNotSell").toBoolean()
        )
        // The init callback may come on another thread, so the run waits on this latch for at most
        // 10 seconds.
        val initDone = CountDownLatch(1)
        // Starts at FAILURE so that a callback that never arrives within the wait still stops the
        // run at the check below.
        var status = AdapterInitStatus.FAILURE
        adapter.initialize(params, { _, initStatus, message ->
            println("init: $initStatus ($message)")
            status = initStatus
            initDone.countDown()
        }, context)
        // The await result is dropped; a timeout shows only as status still being FAILURE.
        initDone.await(10, TimeUnit.SECONDS)
        if (status != AdapterInitStatus.SUCCESS) return

        // 2. The bid token.
        val request = AdRequest(context, AdFormat.valueOf(property("format") ?: "BANNER"), size("size", false), size("adaptive", true))
        // Nothing waits for this callback, so the token is printed only if it arrives while the
        // run is still going.
        LiftoffBidTokenProvider().fetch(request) { println("bid token: $it") }

        // 3. The auction's winning bid is loaded.
        val bidResponse = BidResponse(File(property("bid") ?: "example/bid.json").readText())
        // Prints each event the adapter reports; step 5 relies on these lines to show whether
        // anything is still heard after destroyAd.
        val adListener = object : AdListener {
            override fun onAdImpression(adRequest: AdRequest) = println("event: impression")
            override fun onAdClicked(adRequest: AdRequest) = println("event: click")
            override fun onAdDismissed(adRequest: AdRequest) = println("event: dismissed")
        }
        // Set only by onAdLoaded; it stays null after a load error, and the run then ends at the
        // when below.
        var loadedAd: Ad? = null
        val auctionListener = object : AuctionBidListener {
            override fun onAdLoaded(ad: Ad, bidderPlacementId: String, adUnitId: String, price: Double) {
                println("loaded: ${ad.javaClass.simpleName}, unit id $adUnitId, price $price")
                loadedAd = ad
            }

            override fun onAdLoadError(bidderPlacementId: String, message: String) = println("auction error: $message")
        }
        // The ad comes back only through auctionListener, and loadedAd is read right after this
        // call, so only an ad delivered before the call returns is shown.
        adapter.loadAdCreative(bidResponse, auctionListener, context, request, adListener, "example-placement", BidderInfo())

        // 4. The publisher shows the ad; `again` is its click (or show) once more after destroyAd.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // A no-op until a branch below replaces it, so an ad type that no branch matches gets no
        // second attempt.
        var again: () -> Unit = {}
        when (val loaded = loadedAd ?: return) {
            is BannerAdView -> {
                // Assumes the banner's view is a VungleBannerView; its adSize is the size chosen
                // for the request, such as 320x50.
                val size = (loaded.view as VungleBannerView).adSize
                println("banner size: ${size.width}x${size.height}")
                // In the Vungle stub, a loaded VungleBannerView reports its impression when
                // attached to a window, which setContentView does here.
                activity.setContentView(loaded.view)
                // The stub's own click listener reports a click only while the banner is loaded.
                loaded.view.performClick()
                again = { loaded.view.performClick() }
            }
            is LiftoffNativeAd -> {
                // adInfo["isVideo"] prints as null if no such key was put.
                println("native: title '${loaded.title}', body '${loaded.body}', advertiser '${loaded.advertiser}', " +
                    "icon ${loaded.iconUrl}, call to action '${loaded.callToAction}', isVideo ${loaded.adInfo["isVideo"]}")
                // Kept in its own val so that the click below targets the same view that is bound
                // as adTitleView.
                val title = TextView(context).apply { text = loaded.title }
                val view = NativeAdView(context).apply {
                    // adIconView is typed as a ViewGroup, so the icon image sits inside a
                    // FrameLayout.
                    adIconView = FrameLayout(context).apply { addView(ImageView(context)) }
                    adTitleView = title
                    adBodyView = TextView(context).apply { text = loaded.body }
                    adCallToActionView = TextView(context).apply { text = loaded.callToAction }
                    adMediaView = loaded.mediaView
                    // The views are also added to a LinearLayout so they are on screen; the
                    // NativeAdView properties alone only name them.
                    addView(LinearLayout(context).apply {
                        listOf(adIconView, title, adBodyView, adCallToActionView, adMediaView).forEach { addView(it) }
                    })
                }
                activity.setContentView(view)
                // Binding happens after the view is in the activity; the tests expect it to report
                // the impression and make the title report clicks.
                loaded.prepareViewForInteraction(view)
                title.performClick()
                again = { title.performClick() }
            }
            is LiftoffInterstitialAd -> {
                // The tests expect one show to report an impression and then a dismissal.
                loaded.show(activity)
                again = { loaded.show(activity) }
            }
        }

        // 5. destroyAd: nothing more is heard.
        adapter.destroyAd()
        (loadedAd as? BannerAdView)?.let { println("banner has a parent after destroyAd: ${it.view.parent != null}") }
        // The tests expect no event line between this one and "done".
        println("once more after destroyAd:")
        // Repeats the last click or show with the same views and ad as before destroyAd.
        again()
        println("done")
    }
}

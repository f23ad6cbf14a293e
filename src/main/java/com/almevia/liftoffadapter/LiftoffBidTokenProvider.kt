/*
 * Fetches a Vungle bidding token for an ad request and passes it to the caller's onComplete
 * callback.
 */
package com.almevia.liftoffadapter

import androidx.annotation.Keep

import com.almevia.msp.adapter.BidTokenProvider
import com.almevia.msp.api.AdRequest
import com.almevia.msp.util.Logger
import com.vungle.ads.BidTokenCallback
import com.vungle.ads.VungleAds

@Keep
class LiftoffBidTokenProvider : BidTokenProvider {
    override fun fetch(adRequest: AdRequest, onComplete: (String) -> Unit) {
        VungleAds.getBiddingToken(adRequest.context, object : BidTokenCallback {
            override fun onBidTokenCollected(bidToken: String) {
                onComplete(bidToken)
            }

            // The error path still calls onComplete, with an empty string, so callers must treat
            // an empty token as none.
            override fun onBidTokenError(errorMessage: String) {
                Logger.info("[Liftoff: BidTokenProvider] Failed to load liftoff bid token: " + errorMessage)
                onComplete("")
            }
        })
    }
}

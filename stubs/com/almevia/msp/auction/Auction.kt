// Plain stand-in for the MSP mediation SDK's auction types: only what the adapter calls.
package com.almevia.msp.auction

import com.almevia.msp.api.Ad

interface AuctionBidListener {
    fun onAdLoaded(ad: Ad, bidderPlacementId: String, adUnitId: String, price: Double)

    fun onAdLoadError(bidderPlacementId: String, message: String)
}

class BidderInfo

/*
 * Passes the host's consent flags to the Vungle SDK, then starts the SDK and reports the outcome
 * to the adapter init listener. Privacy is set before VungleAds.init so the SDK starts with it.
 * CCPA gets the inverse of isDoNotSell, so a do-not-sell user passes false.
 */
package com.almevia.liftoffadapter

import android.content.Context

import com.almevia.msp.adapter.AdNetwork
import com.almevia.msp.adapter.AdapterInitListener
import com.almevia.msp.adapter.AdapterInitStatus
import com.almevia.msp.adapter.InitializationParameters
import com.almevia.msp.util.Logger
import com.vungle.ads.InitializationListener
import com.vungle.ads.VungleAds
import com.vungle.ads.VungleError
import com.vungle.ads.VunglePrivacySettings

fun initializeVungle(
    adapter: LiftoffAdapter,
    initParams: InitializationParameters,
    context: Context,
    appId: String,
    adapterInitListener: AdapterInitListener
) {
    // set GDPR
    VunglePrivacySettings.setGDPRStatus(
        initParams.hasUserConsent(),
        initParams.consentString
    )
    // set COPPA
    VunglePrivacySettings.setCOPPAStatus(initParams.isAgeRestrictedUser)
    // set CCPA
    VunglePrivacySettings.setCCPAStatus(!initParams.isDoNotSell)

    // The outcome reaches adapterInitListener only through this listener object, not through a
    // return value.
    VungleAds.init(
        context, appId,
        object : InitializationListener {
            override fun onSuccess() {
                adapterInitListener.onComplete(
                    AdNetwork.Liftoff,
                    AdapterInitStatus.SUCCESS,
                    AdapterInitStatus.SUCCESS.message
                )
            }

            // Failure is logged, and the SDK's error message becomes the status text. Success
            // instead reuses the status's own message. Both paths tag the result as Liftoff.
            override fun onError(vungleError: VungleError) {
                Logger.info(adapter.tagPrefix + " initialize failed: " + vungleError.errorMessage)
                adapterInitListener.onComplete(
                    AdNetwork.Liftoff,
                    AdapterInitStatus.FAILURE,
                    vungleError.errorMessage
                )
            }
        })
}

/*
 * Holds a loaded Pubmatic interstitial, rewarded ad or banner view, and serves it as both a screen
 * ad and a banner ad. showScreen shows only interstitial and rewarded objects and reports a show
 * failure for anything else. destroy runs the base cleanup, then releases whichever of the three
 * it holds on the main thread.
 */
package com.velvovik.adapters.pubmatic

import android.view.View
import com.velvovik.mediation.api.MediationAdListener
import com.velvovik.mediation.core.MediationAdBase
import com.velvovik.mediation.core.MediationBannerAd
import com.velvovik.mediation.core.MediationBannerAdRequest
import com.velvovik.mediation.core.MediationScreenAd
import com.velvovik.sdk.base.CASHandler
import com.cleversolutions.ads.AdError
import com.pubmatic.sdk.openwrap.banner.POBBannerView
import com.pubmatic.sdk.openwrap.core.POBBidEvent
import com.pubmatic.sdk.openwrap.interstitial.POBInterstitial
import com.pubmatic.sdk.rewardedad.POBRewardedAd

class PubmaticScreenAd(
    private val bidEvent: POBBidEvent
) : MediationAdBase(), MediationScreenAd, MediationBannerAd {

    override fun createView(
        request: MediationBannerAdRequest,
        listener: MediationAdListener
    ): View? {
        // The held object itself is returned as the banner view.
        return bidEvent as View
    }

    override fun showScreen(listener: MediationAdListener) {
        when (bidEvent) {
            is POBInterstitial -> bidEvent.show()
            is POBRewardedAd -> bidEvent.show()
            else -> listener.onAdFailedToShow(
                this,
                AdError("Not implemented ${bidEvent.javaClass.simpleName}")
            )
        }
    }

    override fun destroy() {
        super.destroy()
        // The Pubmatic destroy is posted through CASHandler.main, after the base cleanup has
        // already run on the calling thread.
        CASHandler.main {
            when (bidEvent) {
                is POBInterstitial -> bidEvent.destroy()
                is POBRewardedAd -> bidEvent.destroy()
                is POBBannerView -> bidEvent.destroy()
            }
        }
    }

}

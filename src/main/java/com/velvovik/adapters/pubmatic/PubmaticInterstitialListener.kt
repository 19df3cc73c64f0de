/*
 * Bridges Pubmatic interstitial events to the mediation layer. Load results go to the bid ad, and
 * a successful load answers its pending request with a new screen ad and then drops the bid ad.
 * Show-time events are forwarded to that screen ad's listener, so any of them arriving before a
 * successful load are ignored.
 */
package com.velvovik.adapters.pubmatic

import com.velvovik.mediation.core.MediationAd
import com.pubmatic.sdk.common.POBError
import com.pubmatic.sdk.openwrap.interstitial.POBInterstitial

class PubmaticInterstitialListener(
    private var bidAd: PubmaticBidAd?
) : POBInterstitial.POBInterstitialListener() {

    private var mediationAd: MediationAd? = null

    override fun onAdClicked(ad: POBInterstitial) {
        mediationAd?.let {
            it.listener?.onAdClicked(it)
        }
    }

    override fun onAdClosed(ad: POBInterstitial) {
        mediationAd?.let {
            it.listener?.onAdDismissed(it)
        }
    }

    override fun onAdExpired(ad: POBInterstitial) {
        mediationAd?.let {
            it.listener?.onAdExpired(it)
        }
    }

    override fun onAdFailedToLoad(ad: POBInterstitial, error: POBError) {
        bidAd?.onBidFailed(ad, error)
        bidAd = null
    }

    override fun onAdFailedToShow(ad: POBInterstitial, error: POBError) {
        mediationAd?.let {
            it.listener?.onAdFailedToShow(it, PubmaticErrorConverter.toAdError(error))
        }
    }

    override fun onAdImpression(ad: POBInterstitial) {
        // Impression is reported in onAdOpened()
    }

    /**
     * Opening is reported as the impression, which is why onAdImpression above stays empty.
     */
    override fun onAdOpened(ad: POBInterstitial) {
        mediationAd?.let {
            it.listener?.onAdImpression(it)
        }
    }

    override fun onAdReceived(ad: POBInterstitial) {
        val bidAd = bidAd ?: return

        this.bidAd = null

        // Returns without answering if the bid ad has already answered and cleared its request.
        val mediationRequest = bidAd.request ?: return
        val request = mediationRequest.forScreenAd() ?: return

        val mediationAd = PubmaticScreenAd(ad)
        bidAd.applyBidInfo(mediationAd)
        // Kept so that later click, close, expiry and show events reach this ad's listener.
        this.mediationAd = mediationAd
        request.onSuccess(mediationAd)
    }

}

/*
 * Bridges PubMatic banner callbacks to a mediation request and then to the loaded ad's listener.
 * The first onAdReceived or onAdFailed consumes the bid handler, so the request gets only one load
 * outcome. Later events reach only the loaded ad's listener.
 */
package com.velvovik.adapters.pubmatic

import com.velvovik.mediation.core.MediationAd
import com.cleversolutions.ads.AdError
import com.pubmatic.sdk.common.POBError
import com.pubmatic.sdk.openwrap.banner.POBBannerView

internal class PubMaticBannerListener(bidAd: PubmaticBidAd?) : POBBannerView.POBBannerViewListener() {

    private var loadedAd: MediationAd? = null
    private var bidHandler: PubmaticBidAd? = bidAd

    override fun onAdReceived(view: POBBannerView) {
        val bid = bidHandler ?: return
        // Cleared before any check, so repeated receive callbacks are ignored even when the size
        // check fails.
        bidHandler = null
        val request = bid.request?.forBannerAd() ?: return
        val pobSize = view.creativeSize
        if (pobSize != null) {
            val width = pobSize.adWidth
            val height = pobSize.adHeight
            val needSize = request.adSize
            // Reject creatives larger than the requested banner size
            if (width > needSize.width || height > needSize.height) {
                bid.request = null
                request.onFailure(AdError(10, "Loaded ad size mismatch"))
                return
            }
            // The creative size is scaled by density to get pixels, e.g. 320x50 at density 2.0
            // becomes 640x100.
            val density = view.context.resources.displayMetrics.density
            view.layoutParams.width = (width * density).toInt()
            view.layoutParams.height = (height * density).toInt()
        }
        val ad = PubmaticScreenAd(view)
        bid.applyBidInfo(ad)
        loadedAd = ad
        request.onSuccess(ad)
    }

    override fun onAdFailed(view: POBBannerView, error: POBError) {
        bidHandler?.onBidFailed(view, error)
        bidHandler = null

        // Before a load succeeds, loadedAd is null and only the bid handler hears the failure;
        // after one, it is reported as a show failure.
        loadedAd?.listener?.onAdFailedToShow(loadedAd!!, PubmaticErrorConverter.toAdError(error))
    }

    override fun onAdClicked(view: POBBannerView) {
        loadedAd?.listener?.onAdClicked(loadedAd!!)
    }

    override fun onAdOpened(view: POBBannerView) {
        loadedAd?.listener?.onAdShowed(loadedAd!!)
    }

    override fun onAdClosed(view: POBBannerView) {
        loadedAd?.listener?.onAdDismissed(loadedAd!!)
    }

    override fun onAdImpression(view: POBBannerView) {
        loadedAd?.listener?.onAdImpression(loadedAd!!)
    }

}

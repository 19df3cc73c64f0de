/*
 * Wraps a Pubmatic bid event as a mediation bid, and then acts as the loader that turns a won bid
 * into a native ad. The bid-event callbacks answer the pending bid request. After that, the
 * mediation core calls either loadAdContent, to proceed with the bid, or noticeLoss, to report a
 * loss. Each of those takes the stored bid event and clears it, so only the first one acts. The
 * request field is swapped from the bid request to the content request, and every callback clears
 * it after answering.
 */
package com.velvovik.adapters.pubmatic

import com.velvovik.mediation.core.MediationAd
import com.velvovik.mediation.core.MediationAdBase
import com.velvovik.mediation.core.MediationAdBid
import com.velvovik.mediation.core.MediationAdBidRequest
import com.velvovik.mediation.core.MediationAdContentRequest
import com.velvovik.mediation.core.MediationAdLoader
import com.velvovik.mediation.core.MediationAdUnitRequest
import com.velvovik.sdk.base.CASHandler
import com.cleversolutions.ads.AdError
import com.pubmatic.sdk.common.POBError
import com.pubmatic.sdk.nativead.POBNativeAd
import com.pubmatic.sdk.nativead.POBNativeAdLoader
import com.pubmatic.sdk.nativead.POBNativeAdLoaderListener
import com.pubmatic.sdk.openwrap.core.POBBid
import com.pubmatic.sdk.openwrap.core.POBBidEvent
import com.pubmatic.sdk.openwrap.core.POBBidEventListener

class PubmaticBidAd(request: MediationAdUnitRequest, bidEvent: POBBidEvent?) :
    MediationAdBase(), MediationAdBid, MediationAdLoader, POBBidEventListener,
    POBNativeAdLoaderListener {

    private var bidEvent: POBBidEvent? = bidEvent
    var request: MediationAdUnitRequest? = request

    init {
        // Until a bid arrives, the price is the request floor; onBidReceived replaces it with the
        // bid price.
        costPerMille = request.floor
        revenuePrecision = 1
    }

    private fun reportLoss(bidEvent: POBBidEvent) {
        bidEvent.proceedOnError(
            POBBidEvent.BidEventError.CLIENT_SIDE_AUCTION_LOSS,
            "loss"
        )
    }

    private fun proceedToLoad(bidEvent: POBBidEvent) {
        bidEvent.proceedToLoadAd()
    }

    override fun isExpired(): Boolean {
        // Once the bid event has been handed off and cleared, only the base expiry check counts.
        return super.isExpired() || bidEvent?.bid?.isExpired == true
    }

    override fun loadAdContent(
        request: MediationAdContentRequest,
        price: Double,
        precision: Int
    ) {
        val bid = bidEvent
        if (bid == null) {
            request.onFailure(AdError("Bid not found for load content"))
            return
        }
        // Cleared before the main-thread post, so a repeated load or a later noticeLoss finds no
        // bid and does nothing.
        bidEvent = null
        // Later native or screen callbacks answer this content request instead of the bid request.
        this.request = request
        CASHandler.main {
            proceedToLoad(bid)
        }
    }

    override fun noticeLoss(status: Int, price: Double, reason: Int) {
        val bid = bidEvent ?: return
        bidEvent = null
        CASHandler.main {
            reportLoss(bid)
        }
    }

    override fun getBidResponse(): String? {
        return "Not used"
    }

    override fun onFailedToLoad(ad: POBNativeAdLoader, error: POBError) {
        this.request?.onFailure(PubmaticErrorConverter.toAdError(error))
        this.request = null
    }

    // POBBidEventListener callbacks
    override fun onBidFailed(ad: POBBidEvent, error: POBError) {
        this.request?.onFailure(PubmaticErrorConverter.toAdError(error))
        this.request = null
    }

    override fun onBidReceived(ad: POBBidEvent, bid: POBBid) {
        // A null request means the bid was already answered, so repeat callbacks are ignored.
        val request = request ?: return
        this.request = null
        bidEvent = ad
        creativeId = bid.creativeId
        costPerMille = bid.price
        // Only a bid request can accept the bid; any other request type gets a failure, although
        // the bid event is still kept.
        if (request is MediationAdBidRequest) {
            request.onSuccess(this)
            return
        }
        request.onFailure(AdError("Invalid request. Required MediationAdBidRequest only"))
    }

    // POBNativeAdLoaderListener callbacks
    override fun onAdReceived(loader: POBNativeAdLoader, ad: POBNativeAd) {
        val request = request ?: return
        this.request = null
        val nativeAd = PubmaticNativeAd(ad)
        // Copies the creative id and the bid price onto the new ad, so the revenue it reports
        // matches the winning bid.
        applyBidInfo(nativeAd)
        request.forNativeAd().onSuccess(nativeAd)
    }

    fun applyBidInfo(ad: MediationAd) {
        ad.creativeId = creativeId
        ad.costPerMille = costPerMille
        ad.revenuePrecision = 1
    }

}

/*
 * Bridges Pubmatic rewarded-ad events to the mediation layer, in the same way as the interstitial
 * listener but also forwarding rewards. A successful load answers the bid ad's pending request
 * with a new screen ad and drops the bid ad. From then on, each show-time event, including the
 * earned reward, goes to that ad's listener, and events arriving before the load are ignored.
 */
package com.velvovik.adapters.pubmatic

import com.velvovik.mediation.core.MediationAd
import com.pubmatic.sdk.common.POBError
import com.pubmatic.sdk.openwrap.core.POBReward
import com.pubmatic.sdk.rewardedad.POBRewardedAd

class PubmaticRewardedAdListener(
    private var bidAd: PubmaticBidAd?
) : POBRewardedAd.POBRewardedAdListener() {

    private var mediationAd: MediationAd? = null

    override fun onAdClicked(ad: POBRewardedAd) {
        mediationAd?.let {
            it.listener?.onAdClicked(it)
        }
    }

    override fun onAdClosed(ad: POBRewardedAd) {
        mediationAd?.let {
            it.listener?.onAdDismissed(it)
        }
    }

    override fun onAdExpired(ad: POBRewardedAd) {
        mediationAd?.let {
            it.listener?.onAdExpired(it)
        }
    }

    override fun onAdFailedToLoad(ad: POBRewardedAd, error: POBError) {
        // The load failure passes through the bid ad so its pending request gets the converted
        // error; clearing the reference turns any later failure into a no-op.
        bidAd?.onBidFailed(ad, error)
        bidAd = null
    }

    override fun onAdFailedToShow(ad: POBRewardedAd, error: POBError) {
        mediationAd?.let {
            it.listener?.onAdFailedToShow(it, PubmaticErrorConverter.toAdError(error))
        }
    }

    override fun onAdImpression(ad: POBRewardedAd) {
        // Unlike the interstitial, the impression here comes from the Pubmatic impression event,
        // and opening is reported as shown.
        mediationAd?.let {
            it.listener?.onAdImpression(it)
        }
    }

    override fun onAdOpened(ad: POBRewardedAd) {
        mediationAd?.let {
            it.listener?.onAdShowed(it)
        }
    }

    override fun onAdReceived(ad: POBRewardedAd) {
        val bidAd = bidAd ?: return

        this.bidAd = null

        // Returns without answering if the bid ad has already answered and cleared its request.
        val mediationRequest = bidAd.request ?: return
        val request = mediationRequest.forScreenAd() ?: return

        val mediationAd = PubmaticScreenAd(ad)
        bidAd.applyBidInfo(mediationAd)
        this.mediationAd = mediationAd
        request.onSuccess(mediationAd)
    }

    override fun onReceiveReward(ad: POBRewardedAd, reward: POBReward) {
        mediationAd?.let {
            it.listener?.onUserEarnedReward(it)
        }
    }

}

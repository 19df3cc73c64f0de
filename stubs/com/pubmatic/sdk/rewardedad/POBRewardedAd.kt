// Stand-in for the PubMatic OpenWrap SDK's rewarded ad.
package com.pubmatic.sdk.rewardedad

import android.content.Context
import com.pubmatic.sdk.common.POBError
import com.pubmatic.sdk.openwrap.core.POBFullScreenAd
import com.pubmatic.sdk.openwrap.core.POBReward

class POBRewardedAd private constructor(adUnitId: String?) : POBFullScreenAd(adUnitId) {
    private var listener: POBRewardedAdListener? = null

    fun setListener(listener: POBRewardedAdListener) {
        this.listener = listener
    }

    override fun onReceived() {
        listener?.onAdReceived(this)
    }

    override fun onFailedToLoad(error: POBError) {
        listener?.onAdFailedToLoad(this, error)
    }

    override fun onFailedToShow(error: POBError) {
        listener?.onAdFailedToShow(this, error)
    }

    override fun onExpired() {
        listener?.onAdExpired(this)
    }

    /**
     * Every event is reported at once with nothing displayed and an empty POBReward; the SDK shows
     * the ad, grants a reward with a currency and amount once it is earned, and reports closed on
     * dismissal.
     */
    override fun onShown() {
        listener?.run {
            onAdOpened(this@POBRewardedAd)
            onAdImpression(this@POBRewardedAd)
            onReceiveReward(this@POBRewardedAd, POBReward())
            onAdClosed(this@POBRewardedAd)
        }
    }

    abstract class POBRewardedAdListener {
        open fun onAdReceived(ad: POBRewardedAd) {}
        open fun onAdFailedToLoad(ad: POBRewardedAd, error: POBError) {}
        open fun onAdFailedToShow(ad: POBRewardedAd, error: POBError) {}
        open fun onAdOpened(ad: POBRewardedAd) {}
        open fun onAdImpression(ad: POBRewardedAd) {}
        open fun onReceiveReward(ad: POBRewardedAd, reward: POBReward) {}
        open fun onAdClicked(ad: POBRewardedAd) {}
        open fun onAdClosed(ad: POBRewardedAd) {}
        open fun onAdExpired(ad: POBRewardedAd) {}
    }

    companion object {
        /** Gives null for a blank publisher or ad unit ID, or a profile ID that is not positive. */
        fun getRewardedAd(context: Context, publisherId: String, profileId: Int, adUnitId: String): POBRewardedAd? =
            if (publisherId.isBlank() || adUnitId.isBlank() || profileId <= 0) null else POBRewardedAd(adUnitId)

        fun getRewardedAd(context: Context) = POBRewardedAd(null)
    }
}

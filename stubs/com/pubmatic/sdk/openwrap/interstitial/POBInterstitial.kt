// Stand-in for the PubMatic OpenWrap SDK's interstitial ad.
package com.pubmatic.sdk.openwrap.interstitial

import android.content.Context
import com.pubmatic.sdk.common.POBError
import com.pubmatic.sdk.openwrap.core.POBFullScreenAd

class POBInterstitial(context: Context, adUnitId: String? = null) : POBFullScreenAd(adUnitId) {
    constructor(context: Context, publisherId: String, profileId: Int, adUnitId: String) : this(context, adUnitId)

    private var listener: POBInterstitialListener? = null

    fun setListener(listener: POBInterstitialListener) {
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
     * Opened, impression and closed are reported together with nothing displayed, unlike the SDK,
     * which shows a full-screen ad and reports closed only when the user dismisses it.
     */
    override fun onShown() {
        listener?.run {
            onAdOpened(this@POBInterstitial)
            onAdImpression(this@POBInterstitial)
            onAdClosed(this@POBInterstitial)
        }
    }

    abstract class POBInterstitialListener {
        open fun onAdReceived(ad: POBInterstitial) {}
        open fun onAdFailedToLoad(ad: POBInterstitial, error: POBError) {}
        open fun onAdFailedToShow(ad: POBInterstitial, error: POBError) {}
        open fun onAdOpened(ad: POBInterstitial) {}
        open fun onAdImpression(ad: POBInterstitial) {}
        open fun onAdClicked(ad: POBInterstitial) {}
        open fun onAdClosed(ad: POBInterstitial) {}
        open fun onAdExpired(ad: POBInterstitial) {}
    }
}

// Stand-in for the PubMatic OpenWrap SDK's banner view. It shows no creative; once rendered it
// reports its impression when attached to a window, and a click on it reports clicked.
package com.pubmatic.sdk.openwrap.banner

import android.content.Context
import android.widget.FrameLayout
import com.pubmatic.sdk.common.POBAdSize
import com.pubmatic.sdk.common.POBError
import com.pubmatic.sdk.openwrap.core.POBAdLoad
import com.pubmatic.sdk.openwrap.core.POBAdServer
import com.pubmatic.sdk.openwrap.core.POBBid
import com.pubmatic.sdk.openwrap.core.POBBidEvent
import com.pubmatic.sdk.openwrap.core.POBBidEventListener
import com.pubmatic.sdk.openwrap.core.signal.POBBiddingHost
import org.json.JSONObject

class POBBannerView(context: Context, private val adUnitId: String? = null) : FrameLayout(context), POBBidEvent {
    /**
     * The publisher ID, profile ID and ad size are ignored in this stub, which looks up its ad
     * server table by the ad unit ID alone; the SDK sends all of them with its ad request.
     */
    constructor(context: Context, publisherId: String, profileId: Int, adUnitId: String, adSize: POBAdSize) :
        this(context, adUnitId)

    private var listener: POBBannerViewListener? = null
    private val load = POBAdLoad(this, ::render) { listener?.onAdFailed(this, it) }
    private var rendered = false

    /** The rendered creative's size, when the ad server gave one. */
    var creativeSize: POBAdSize? = null
        private set

    override val bid get() = load.bid

    override fun proceedToLoadAd() = load.proceed()

    override fun proceedOnError(error: POBBidEvent.BidEventError, description: String) = load.drop()

    fun setBidEventListener(listener: POBBidEventListener) {
        load.bidListener = listener
    }

    fun setListener(listener: POBBannerViewListener) {
        this.listener = listener
    }

    /** This stand-in never refreshes on its own. */
    fun pauseAutoRefresh() {}

    fun loadAd() = load.load(POBAdServer.request(adUnitId))

    fun loadAd(response: String, biddingHost: POBBiddingHost) = load.load(JSONObject(response))

    private fun render(bid: POBBid) {
        val response = bid.response
        creativeSize = if (response.has("w")) POBAdSize(response.getInt("w"), response.getInt("h")) else null
        rendered = true
        setOnClickListener { listener?.onAdClicked(this) }
        listener?.onAdReceived(this)
        if (isAttachedToWindow) listener?.onAdImpression(this)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (rendered) listener?.onAdImpression(this)
    }

    fun destroy() {
        rendered = false
        listener = null
        setOnClickListener(null)
    }

    abstract class POBBannerViewListener {
        open fun onAdReceived(view: POBBannerView) {}
        open fun onAdFailed(view: POBBannerView, error: POBError) {}
        open fun onAdImpression(view: POBBannerView) {}
        open fun onAdClicked(view: POBBannerView) {}
        open fun onAdOpened(view: POBBannerView) {}
        open fun onAdClosed(view: POBBannerView) {}
    }
}

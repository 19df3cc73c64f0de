// Stand-in for PubMatic's ad server and the SDK's load flow. The server is an in-memory table from
// ad unit ID to one JSON ad response: bid "price", creative "crid", creative "w"/"h", "expired",
// native assets, or an "error" code with a "message". A unit with no entry answers no fill. The
// server keeps the creative IDs of the bids it was told lost the app's auction.
package com.pubmatic.sdk.openwrap.core

import com.pubmatic.sdk.common.POBError
import com.pubmatic.sdk.openwrap.core.signal.POBBiddingHost
import org.json.JSONObject

object POBAdServer {
    val responses = mutableMapOf<String, String>()
    val lostBids = mutableListOf<String?>()

    internal fun request(adUnitId: String?): JSONObject =
        responses[adUnitId]?.let { JSONObject(it) }
            ?: JSONObject().put("error", 1002).put("message", "No ads available")
}

/**
 * One ad object's load: a bid goes to the bid event listener, when there is one, and waits for
 * proceed (render) or drop; without one, the bid is rendered at once.
 */
internal class POBAdLoad(
    private val ad: POBBidEvent,
    private val render: (POBBid) -> Unit,
    private val fail: (POBError) -> Unit
) {
    var bidListener: POBBidEventListener? = null
    var bid: POBBid? = null
        private set
    private var pending: POBBid? = null

    fun load(response: JSONObject) {
        val listener = bidListener
        if (response.has("error")) {
            val error = POBError(response.getInt("error"), response.optString("message"))
            if (listener == null) fail(error) else listener.onBidFailed(ad, error)
            return
        }
        val bid = POBBid(response)
        this.bid = bid
        pending = bid
        if (listener == null) proceed() else listener.onBidReceived(ad, bid)
    }

    fun proceed() {
        val bid = pending ?: return
        pending = null
        render(bid)
    }

    fun drop() {
        pending?.let { POBAdServer.lostBids += it.creativeId }
        pending = null
    }
}

/** What the interstitial and rewarded ads share: bid, load, and show a loaded ad once. */
abstract class POBFullScreenAd(private val adUnitId: String?) : POBBidEvent {
    private var loaded: POBBid? = null
    private val load = POBAdLoad(this, { loaded = it; onReceived() }, ::onFailedToLoad)

    override val bid get() = load.bid

    override fun proceedToLoadAd() = load.proceed()

    override fun proceedOnError(error: POBBidEvent.BidEventError, description: String) = load.drop()

    fun setBidEventListener(listener: POBBidEventListener) {
        load.bidListener = listener
    }

    fun loadAd() = load.load(POBAdServer.request(adUnitId))

    fun loadAd(response: String, biddingHost: POBBiddingHost) = load.load(JSONObject(response))

    fun show() {
        val shown = loaded
        loaded = null
        when {
            shown == null -> onFailedToShow(POBError(2002, "Ad is not ready to show"))
            shown.isExpired -> onExpired()
            else -> onShown()
        }
    }

    fun destroy() {
        loaded = null
    }

    protected abstract fun onReceived()
    protected abstract fun onFailedToLoad(error: POBError)
    protected abstract fun onFailedToShow(error: POBError)
    protected abstract fun onExpired()

    /** Reports opened, impression, (reward), closed. */
    protected abstract fun onShown()
}

// Stand-in for the PubMatic OpenWrap SDK's bid types: a bid read from the ad server's response,
// and the bid event that holds it until the app's auction loads or drops it.
package com.pubmatic.sdk.openwrap.core

import com.pubmatic.sdk.common.POBError
import org.json.JSONObject

class POBBid internal constructor(internal val response: JSONObject) {
    val price = response.optDouble("price", 0.0)
    val creativeId: String? = response.optString("crid").ifEmpty { null }
    val isExpired = response.optBoolean("expired")
}

interface POBBidEvent {
    enum class BidEventError { CLIENT_SIDE_AUCTION_LOSS }

    val bid: POBBid?

    fun proceedToLoadAd()

    fun proceedOnError(error: BidEventError, description: String)
}

interface POBBidEventListener {
    fun onBidReceived(ad: POBBidEvent, bid: POBBid)
    fun onBidFailed(ad: POBBidEvent, error: POBError)
}

class POBReward

// Stand-in for the PubMatic OpenWrap SDK's native ads. A loader asks the ad server for its unit and
// keeps the assets it asked for (all the response holds when it asked for none). Registered views
// report clicked when clicked, and rendered and impression when registered.
package com.pubmatic.sdk.nativead

import android.content.Context
import android.view.View
import com.pubmatic.sdk.common.POBError
import com.pubmatic.sdk.nativead.datatype.POBNativeTemplateType
import com.pubmatic.sdk.nativead.request.POBBaseNativeRequestAsset
import com.pubmatic.sdk.nativead.request.POBNativeRequestDataAsset
import com.pubmatic.sdk.nativead.request.POBNativeRequestImageAsset
import com.pubmatic.sdk.nativead.request.POBNativeRequestTitleAsset
import com.pubmatic.sdk.openwrap.core.POBAdLoad
import com.pubmatic.sdk.openwrap.core.POBAdServer
import com.pubmatic.sdk.openwrap.core.POBBidEvent
import com.pubmatic.sdk.openwrap.core.POBBidEventListener
import com.pubmatic.sdk.openwrap.core.nativead.POBNativeDataAssetType
import com.pubmatic.sdk.openwrap.core.nativead.POBNativeImageAssetType
import com.pubmatic.sdk.openwrap.core.signal.POBBiddingHost
import org.json.JSONObject

class POBNativeAdLoader(private val context: Context, private val adUnitId: String? = null) : POBBidEvent {
    /**
     * This stub ignores publisherId, profileId and templateType and loads by unit id alone,
     * whereas the SDK's loader uses them to build its request.
     */
    constructor(
        context: Context,
        publisherId: String,
        profileId: Int,
        adUnitId: String,
        templateType: POBNativeTemplateType
    ) : this(context, adUnitId)

    private var assets = emptyList<POBBaseNativeRequestAsset>()
    private var listener: POBNativeAdLoaderListener? = null
    private val load = POBAdLoad(this, { bid ->
        val native = bid.response.optJSONObject("native") ?: JSONObject()
        listener?.onAdReceived(this, POBNativeAd(context, native, assets))
    }) { listener?.onFailedToLoad(this, it) }

    override val bid get() = load.bid

    override fun proceedToLoadAd() = load.proceed()

    override fun proceedOnError(error: POBBidEvent.BidEventError, description: String) = load.drop()

    fun setNativeCustomAssets(assets: List<POBBaseNativeRequestAsset>) {
        this.assets = assets
    }

    fun setBidEventListener(listener: POBBidEventListener) {
        load.bidListener = listener
    }

    fun setAdLoaderListener(listener: POBNativeAdLoaderListener) {
        this.listener = listener
    }

    fun loadAd() = load.load(POBAdServer.request(adUnitId))

    fun loadAd(response: String, biddingHost: POBBiddingHost) = load.load(JSONObject(response))
}

interface POBNativeAdLoaderListener {
    fun onAdReceived(loader: POBNativeAdLoader, ad: POBNativeAd)
    fun onFailedToLoad(ad: POBNativeAdLoader, error: POBError)
}

class POBNativeAdTitleResponseAsset(val title: String)

class POBNativeAdDataResponseAsset(val value: String)

class POBNativeAdImageResponseAsset(val imageURL: String, val width: Int, val height: Int)

/**
 * A native ad from the response's "native" object, such as {"title": "…", "cta_text": "…",
 * "rating": "4.5", "icon": {"url": "…", "w": 50, "h": 50}, "main": {…}, "aspect": 1.5}.
 */
class POBNativeAd internal constructor(
    context: Context,
    private val response: JSONObject,
    private val assets: List<POBBaseNativeRequestAsset>
) {
    private var views = emptyList<View>()

    private val titleAsset = assets.filterIsInstance<POBNativeRequestTitleAsset>().firstOrNull()

    val title = response.optString("title").ifEmpty { null }
        ?.takeIf { asked { it is POBNativeRequestTitleAsset } }
        ?.let { POBNativeAdTitleResponseAsset(it.take(titleAsset?.length ?: it.length)) }
    val callToAction = data(POBNativeDataAssetType.CTA_TEXT)
    val advertiser = data(POBNativeDataAssetType.SPONSORED)
    val description = data(POBNativeDataAssetType.DESCRIPTION)
    val rating = data(POBNativeDataAssetType.RATING)
    val price = data(POBNativeDataAssetType.PRICE)
    val icon = image(POBNativeImageAssetType.ICON)
    val mainImage = image(POBNativeImageAssetType.MAIN)
    val mediaAspectRatio = response.optDouble("aspect", 0.0).toFloat()
    val adInfoIcon: View = View(context)
    val mediaView: View = View(context)

    private fun asked(match: (POBBaseNativeRequestAsset) -> Boolean) = assets.isEmpty() || assets.any(match)

    private fun data(type: POBNativeDataAssetType) =
        response.optString(type.name.lowercase()).ifEmpty { null }
            ?.takeIf { asked { it is POBNativeRequestDataAsset && it.type == type } }
            ?.let { POBNativeAdDataResponseAsset(it) }

    private fun image(type: POBNativeImageAssetType) =
        response.optJSONObject(type.name.lowercase())
            ?.takeIf { asked { it is POBNativeRequestImageAsset && it.type == type } }
            ?.let { POBNativeAdImageResponseAsset(it.getString("url"), it.optInt("w"), it.optInt("h")) }

    /**
     * This stub ignores the view argument and fires rendered and impression at once on
     * registration, whereas the SDK renders into that view and tracks it before reporting an
     * impression.
     */
    fun registerViewForInteraction(view: View, clickableViews: List<View>, listener: POBNativeAdListener) {
        views = clickableViews
        views.forEach { it.setOnClickListener { listener.onNativeAdClicked(this) } }
        listener.onNativeAdRendered(this)
        listener.onNativeAdImpression(this)
    }

    fun destroy() {
        views.forEach { it.setOnClickListener(null) }
        views = emptyList()
    }
}

interface POBNativeAdListener {
    fun onNativeAdRendered(ad: POBNativeAd)
    fun onNativeAdRenderingFailed(ad: POBNativeAd, error: POBError)
    fun onNativeAdImpression(ad: POBNativeAd)
    fun onNativeAdClicked(ad: POBNativeAd)
    fun onNativeAdClicked(ad: POBNativeAd, assetId: String)
    fun onNativeAdLeavingApplication(ad: POBNativeAd)
    fun onNativeAdOpened(ad: POBNativeAd)
    fun onNativeAdClosed(ad: POBNativeAd)
}

// Stand-in for the mediation host's adapter API: the base adapter, the ad types it answers with,
// and the host's plain request classes, which hand a request in and keep the adapter's answer
// (result or error) for the host to read.
package com.velvovik.mediation.core

import android.content.Context
import android.util.Size
import android.view.View
import android.view.ViewGroup
import com.cleversolutions.ads.AdError
import com.velvovik.mediation.MediationUserPrivacy
import com.velvovik.mediation.api.MediationAdListener

abstract class MediationRtbAdapter {
    lateinit var initRequest: MediationInitAdRequest
    lateinit var contextService: MediationContextService

    abstract fun getSDKVersion(): String
    abstract fun getAdapterVersion(): String
    abstract fun getMinSDKVersion(): String
    abstract fun getActivityClass(): Class<*>
    abstract fun supportBidding(): Int
    abstract fun initAds(request: MediationInitAdRequest)
    abstract fun onUserPrivacyChanged(privacy: MediationUserPrivacy)
    abstract fun collectSignals(request: MediationAdSignalRequest)

    open fun fetchAdBid(request: MediationAdBidRequest): MediationAdLoader? = notSupported(request)
    open fun loadAd(request: MediationBannerAdRequest): MediationAdLoader? = notSupported(request)
    open fun loadAd(request: MediationInterstitialAdRequest): MediationAdLoader? = notSupported(request)
    open fun loadAd(request: MediationRewardedAdRequest): MediationAdLoader? = notSupported(request)
    open fun loadAd(request: MediationNativeAdRequest): MediationAdLoader? = notSupported(request)

    private fun notSupported(request: MediationRequest): MediationAdLoader? {
        request.onFailure(AdError("Not supported by ${javaClass.simpleName}"))
        return null
    }
}

class MediationContextService(val context: Context)

interface MediationAd {
    var listener: MediationAdListener?
    var creativeId: String?
    var costPerMille: Double
    var revenuePrecision: Int
}

open class MediationAdBase : MediationAd {
    override var listener: MediationAdListener? = null
    override var creativeId: String? = null
    override var costPerMille = 0.0
    override var revenuePrecision = 0

    open fun isExpired() = false

    open fun destroy() {}
}

interface MediationAdLoader

interface MediationAdBid {
    fun loadAdContent(request: MediationAdContentRequest, price: Double, precision: Int)
    fun noticeLoss(status: Int, price: Double, reason: Int)
    fun getBidResponse(): String?
}

interface MediationScreenAd {
    fun showScreen(listener: MediationAdListener)
}

interface MediationBannerAd {
    fun createView(request: MediationBannerAdRequest, listener: MediationAdListener): View?
}

enum class MediationAdFormat(val value: Int, val field: String, val isAdView: Boolean = false) {
    BANNER(0, "banner", true),
    INTERSTITIAL(1, "inter"),
    REWARDED(2, "reward"),
    APP_OPEN(3, "appopen"),
    NATIVE(4, "native"),
    MREC(5, "mrec", true),
    INLINE_BANNER(6, "inline", true)
}

open class MediationConfig(private val parameters: Map<String, String> = emptyMap()) {
    val parameterKeys: Set<String> get() = parameters.keys

    fun getIntParameter(key: String, default: Int) = parameters[key]?.toIntOrNull() ?: default
}

open class MediationRequest(parameters: Map<String, String> = emptyMap()) : MediationConfig(parameters) {
    // A request seen as another kind (forBannerAd, forScreenAd, forNativeAd) answers for its origin.
    internal var owner: MediationRequest = this
    var result: Any? = null
        private set
    var error: AdError? = null
        private set

    fun onSuccess(value: Any = true) {
        owner.result = value
    }

    fun onFailure(error: AdError) {
        owner.error = error
    }
}

class MediationTargeting(val appStoreUrl: String? = null)

class MediationInitAdRequest(
    val context: Context,
    private val appId: String?,
    val configurations: List<MediationConfig>,
    val privacy: MediationUserPrivacy = MediationUserPrivacy(),
    val isDebugLogsEnabled: Boolean = false,
    val targeting: MediationTargeting = MediationTargeting()
) : MediationRequest() {
    fun requireAppID(): String? {
        if (appId.isNullOrBlank()) onFailure(AdError(10, "App Id not configured"))
        return appId?.ifBlank { null }
    }
}

class MediationAdSignalRequest(val format: MediationAdFormat, val unitId: String) : MediationRequest()

open class MediationAdUnitRequest(
    val context: Context,
    val format: MediationAdFormat,
    val unitId: String,
    parameters: Map<String, String> = emptyMap(),
    val bidResponse: String? = null,
    val adSizeId: Int = 0,
    val floor: Double = 0.0
) : MediationRequest(parameters) {
    fun forBannerAd(): MediationBannerAdRequest =
        this as? MediationBannerAdRequest ?: answering(MediationBannerAdRequest(context, unitId, adSizeId))

    fun forScreenAd(): MediationScreenAdRequest? = this as? MediationScreenAdRequest
        ?: if (format == MediationAdFormat.INTERSTITIAL || format == MediationAdFormat.REWARDED)
            answering(MediationScreenAdRequest(context, format, unitId)) else null

    fun forNativeAd(): MediationNativeAdRequest =
        this as? MediationNativeAdRequest ?: answering(MediationNativeAdRequest(context, unitId))

    private fun <T : MediationRequest> answering(request: T) = request.also { it.owner = owner }
}

class MediationAdBidRequest(
    context: Context,
    format: MediationAdFormat,
    unitId: String,
    parameters: Map<String, String> = emptyMap(),
    adSizeId: Int = 0,
    floor: Double = 0.0
) : MediationAdUnitRequest(context, format, unitId, parameters, null, adSizeId, floor)

/** Made by the host for the bid that won its auction. */
class MediationAdContentRequest(bid: MediationAdBidRequest) :
    MediationAdUnitRequest(bid.context, bid.format, bid.unitId, adSizeId = bid.adSizeId, floor = bid.floor)

class MediationBannerAdRequest(context: Context, unitId: String, adSizeId: Int, bidResponse: String? = null) :
    MediationAdUnitRequest(context, MediationAdFormat.BANNER, unitId, bidResponse = bidResponse, adSizeId = adSizeId) {
    /** Size IDs: 0 banner, 1 leaderboard, 2 MREC; any other (such as 3, adaptive) falls back to banner. */
    val adSize: Size
        get() = when (adSizeId) {
            1 -> Size(728, 90)
            2 -> Size(300, 250)
            else -> Size(320, 50)
        }

    fun createAdLayout(): ViewGroup.LayoutParams {
        val density = context.resources.displayMetrics.density
        return ViewGroup.LayoutParams((adSize.width * density).toInt(), (adSize.height * density).toInt())
    }
}

open class MediationScreenAdRequest(
    context: Context,
    format: MediationAdFormat,
    unitId: String,
    bidResponse: String? = null
) : MediationAdUnitRequest(context, format, unitId, bidResponse = bidResponse)

class MediationInterstitialAdRequest(context: Context, unitId: String, bidResponse: String?) :
    MediationScreenAdRequest(context, MediationAdFormat.INTERSTITIAL, unitId, bidResponse)

class MediationRewardedAdRequest(context: Context, unitId: String, bidResponse: String?) :
    MediationScreenAdRequest(context, MediationAdFormat.REWARDED, unitId, bidResponse)

class MediationNativeAdRequest(context: Context, unitId: String, bidResponse: String? = null) :
    MediationAdUnitRequest(context, MediationAdFormat.NATIVE, unitId, bidResponse = bidResponse)

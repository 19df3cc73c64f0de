/*
 * Plugs the PubMatic OpenWrap SDK into the mediation layer as a real-time-bidding adapter. initAds
 * reads the app ID and profile IDs, applies privacy and app info, and starts the SDK; the SDK
 * reports back through onSuccess and onFailure, which resolve the stored init request. Later calls
 * either build a signal for an auction (collectSignals), run a PubMatic-side bid per format
 * (fetchAdBid), or render a bid response already won (the loadAd overloads). Each path wraps the
 * SDK object in a PubmaticBidAd, which receives bid and load events, and returns it as the loader.
 */
package com.velvovik.adapters

import com.velvovik.adapters.pubmatic.PubMaticBannerListener
import com.velvovik.adapters.pubmatic.PubmaticBidAd
import com.velvovik.adapters.pubmatic.PubmaticErrorConverter
import com.velvovik.adapters.pubmatic.PubmaticInterstitialListener
import com.velvovik.adapters.pubmatic.PubmaticRewardedAdListener
import com.velvovik.mediation.MediationUserPrivacy
import com.velvovik.mediation.core.MediationAdBidRequest
import com.velvovik.mediation.core.MediationAdLoader
import com.velvovik.mediation.core.MediationAdSignalRequest
import com.velvovik.mediation.core.MediationAdUnitRequest
import com.velvovik.mediation.core.MediationBannerAdRequest
import com.velvovik.mediation.core.MediationInitAdRequest
import com.velvovik.mediation.core.MediationInterstitialAdRequest
import com.velvovik.mediation.core.MediationNativeAdRequest
import com.velvovik.mediation.core.MediationRewardedAdRequest
import com.velvovik.mediation.core.MediationRtbAdapter
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.android.CAS
import com.pubmatic.sdk.common.OpenWrapSDK
import com.pubmatic.sdk.common.OpenWrapSDKConfig
import com.pubmatic.sdk.common.OpenWrapSDKInitializer
import com.pubmatic.sdk.common.POBAdFormat
import com.pubmatic.sdk.common.POBAdSize
import com.pubmatic.sdk.common.POBError
import com.pubmatic.sdk.common.models.POBApplicationInfo
import com.pubmatic.sdk.nativead.POBNativeAdLoader
import com.pubmatic.sdk.nativead.datatype.POBNativeTemplateType
import com.pubmatic.sdk.nativead.request.POBBaseNativeRequestAsset
import com.pubmatic.sdk.nativead.request.POBNativeRequestDataAsset
import com.pubmatic.sdk.nativead.request.POBNativeRequestImageAsset
import com.pubmatic.sdk.nativead.request.POBNativeRequestTitleAsset
import com.pubmatic.sdk.openwrap.banner.POBBannerView
import com.pubmatic.sdk.openwrap.core.nativead.POBNativeDataAssetType
import com.pubmatic.sdk.openwrap.core.nativead.POBNativeImageAssetType
import com.pubmatic.sdk.openwrap.core.signal.POBBiddingHost
import com.pubmatic.sdk.openwrap.core.signal.POBSignalConfig
import com.pubmatic.sdk.openwrap.core.signal.POBSignalGenerator
import com.pubmatic.sdk.openwrap.interstitial.POBInterstitial
import com.pubmatic.sdk.rewardedad.POBRewardedAd
import com.pubmatic.sdk.webrendering.ui.POBFullScreenActivity

import java.net.URL

class PubMaticAdapter : MediationRtbAdapter(), OpenWrapSDKInitializer.Listener {

    /**
     * Set in initAds and passed to every SDK ad object built in fetchAdBid.
     */
    private var appId: String = ""
    /**
     * Fallback profile for fetchAdBid; holds the first non-zero ID found in initAds.
     */
    private var profileId: Int = 0
    /**
     * Same host value goes into signal generation and every loadAd of a bid response; nothing in
     * this class changes it.
     */
    private var biddingHost  = POBBiddingHost.UNKNOWN

    override fun getSDKVersion(): String {
        return OpenWrapSDK.getVersion()
    }

    /**
     * An elvis return leaves profileId at 0 and the SDK uninitialized.
     */
    override fun initAds(request: MediationInitAdRequest) {
        appId = request.requireAppID() ?: return

        val profileIDs = mutableListOf<Int>()
        // Every configuration key containing "profileid" counts, so "banner_profileid"=7 and
        // "profileid"=7 give [7, 7]. Duplicates are kept, and a 0 value is skipped as unset.
        request.configurations.forEach {
            for (key in it.parameterKeys) {
                if (key.contains("profileid")) {
                    val profileID = it.getIntParameter(key, 0)
                    if (profileID != 0) profileIDs += profileID
                }
            }
        }
        if (profileIDs.isEmpty()) {
            request.onFailure(AdError(10, "Profile Id not configured"))
            return
        }
        // Only the first ID is kept as the default, but the whole list is passed to the SDK config
        // below.
        profileId = profileIDs.first()

        if (request.isDebugLogsEnabled) OpenWrapSDK.setLogLevel(OpenWrapSDK.LogLevel.All)
        // Privacy is applied before initialize, so the SDK starts with the current COPPA and
        // location settings.
        onUserPrivacyChanged(request.privacy)
        val appInfo = POBApplicationInfo()
        // A malformed store URL becomes null instead of throwing out of initAds.
        appInfo.storeURL = runCatching { URL(request.targeting.appStoreUrl) }.getOrNull()
        // Keywords are joined with the default ", " separator. If no keywords are set, this gives
        // null.
        appInfo.keywords = CAS.targetingOptions.keywords?.joinToString()
        OpenWrapSDK.setApplicationInfo(appInfo)

        val sdkConfig = OpenWrapSDKConfig.Builder(appId, profileIDs).build()
        // Passing this makes the adapter the init listener, so onSuccess or onFailure below ends
        // the init request.
        OpenWrapSDK.initialize(request.context, sdkConfig, this)
    }

    override fun onFailure(error: POBError) {
        initRequest.onFailure(PubmaticErrorConverter.toAdError(error))
    }

    override fun onSuccess() {
        initRequest.onSuccess()
    }

    /**
     * Location access follows the global CAS targeting flag on every call. COPPA is touched only
     * when known: true turns COPPA on and disables the advertising ID, false does the reverse, and
     * null leaves both unchanged.
     */
    override fun onUserPrivacyChanged(privacy: MediationUserPrivacy) {
        OpenWrapSDK.allowLocationAccess(CAS.targetingOptions.locationCollectionEnabled)
        privacy.isAppliesCOPPA?.let {
            OpenWrapSDK.setCoppa(it)
            OpenWrapSDK.allowAdvertisingId(!it)
        }
    }

    override fun collectSignals(request: MediationAdSignalRequest) {
        val adFormat: POBAdFormat
        // Format values not listed fail the request and return before any signal is built. Values
        // 0 and 6 both map to BANNER.
        when(request.format.value) {
            0 -> adFormat = POBAdFormat.BANNER
            5 -> adFormat = POBAdFormat.MREC
            1 -> adFormat = POBAdFormat.INTERSTITIAL
            4 -> adFormat = POBAdFormat.NATIVE
            2 -> adFormat = POBAdFormat.REWARDEDAD
            6 -> adFormat = POBAdFormat.BANNER
            else -> {
                request.onFailure(AdError("Unsupported format"))
                return
            }
        }
        // The unit ID is sent as the GPID, so the signal is tied to this placement.
        val config = POBSignalConfig.Builder(adFormat)
            .setGpid(request.unitId)
            .build()

        val signal = POBSignalGenerator.generateSignal(
            contextService.context, biddingHost, config
        )
        request.onSuccess(signal)
    }

    override fun fetchAdBid(request: MediationAdBidRequest): MediationAdLoader? {
        // Profile lookup order: "<field>_profileid", then "profileid", then the init default. With
        // field "banner" and no banner_profileid (read as 0), "profileid"=12 gives 12; if that is
        // also absent, profileId from initAds is used. An explicit 0 counts as absent.
        var requestProfileId = request.getIntParameter(request.format.field + "_profileid", 0)
        if (requestProfileId == 0) requestProfileId =
            request.getIntParameter("profileid", profileId)

        if (request.format.isAdView) {
            val bannerRequest = request.forBannerAd()
            // Only size IDs 0 to 2 map to SDK sizes. Any other ID skips bidding here and goes to
            // the base loadAd.
            val adSize = when(bannerRequest.adSizeId) {
                0 -> POBAdSize.BANNER_SIZE_320x50
                1 -> POBAdSize.BANNER_SIZE_728x90
                2 -> POBAdSize.BANNER_SIZE_300x250
                else -> return super.loadAd(bannerRequest)
            }
            val bannerView = POBBannerView(
                request.context,
                appId,
                requestProfileId,
                request.unitId,
                adSize
            )
            val bidAd = PubmaticBidAd(request, bannerView)
            // Layout is set before loading so the view is sized for the requested slot.
            bannerView.layoutParams = bannerRequest.createAdLayout()
            // Auto refresh is paused so the banner does not reload itself on the SDK timer.
            bannerView.pauseAutoRefresh()
            // The same PubmaticBidAd gets both bid events and view events, through
            // PubMaticBannerListener.
            bannerView.setBidEventListener(bidAd)
            bannerView.setListener(PubMaticBannerListener(bidAd))
            bannerView.loadAd()
            return bidAd
        }

        when(request.format.value) {
            1 -> {
                val interstitialAd = POBInterstitial(
                    request.context,
                    appId,
                    requestProfileId,
                    request.unitId
                )
                val bidAd = PubmaticBidAd(request, interstitialAd)
                interstitialAd.setBidEventListener(bidAd)
                interstitialAd.setListener(PubmaticInterstitialListener(bidAd))
                interstitialAd.loadAd()
                return bidAd
            }

            2 -> {
                // The SDK may return null for these arguments. That case fails the request with
                // code 10 and returns no loader.
                val rewardedAd = POBRewardedAd.getRewardedAd(
                    request.context,
                    appId,
                    requestProfileId,
                    request.unitId
                )
                if (rewardedAd == null) {
                    request.onFailure(AdError(10, "Invalid load parameters"))
                    return null
                }
                val bidAd = PubmaticBidAd(request, rewardedAd)
                rewardedAd.setBidEventListener(bidAd)
                rewardedAd.setListener(PubmaticRewardedAdListener(bidAd))
                rewardedAd.loadAd()
                return bidAd
            }

            4 -> {
                // CUSTOM template means the asset list below defines what the native bid asks for.
                // The title takes 25, and the images are 50x50 (icon) and 284x144 (main).
                val nativeLoader = POBNativeAdLoader(
                    request.context,
                    appId,
                    requestProfileId,
                    request.unitId,
                    POBNativeTemplateType.CUSTOM
                )
                nativeLoader.setNativeCustomAssets(
                    listOf<POBBaseNativeRequestAsset>(
                        POBNativeRequestDataAsset(POBNativeDataAssetType.CTA_TEXT, false),
                        POBNativeRequestDataAsset(POBNativeDataAssetType.SPONSORED, false),
                        POBNativeRequestDataAsset(POBNativeDataAssetType.DESCRIPTION, false),
                        POBNativeRequestDataAsset(POBNativeDataAssetType.RATING, false),
                        POBNativeRequestDataAsset(POBNativeDataAssetType.PRICE, false),
                        POBNativeRequestTitleAsset(25, false),
                        POBNativeRequestImageAsset(POBNativeImageAssetType.ICON, false, 50, 50),
                        POBNativeRequestImageAsset(POBNativeImageAssetType.MAIN, false, 284, 144)
                    )
                )
                // No SDK view is held; PubmaticBidAd itself is the bid and loader listener, so it
                // gets the native ad from the loader callbacks.
                val bidAd = PubmaticBidAd(request, null)
                nativeLoader.setBidEventListener(bidAd)
                nativeLoader.setAdLoaderListener(bidAd)
                nativeLoader.loadAd()
                return bidAd
            }
        }
        // Formats not handled above fall back to the base implementation.
        return super.fetchAdBid(request)
    }

    /**
     * Gives the bid response, or reports the failure and returns null. Callers then return null
     * through the elvis operator, with the failure already sent.
     */
    private fun MediationAdUnitRequest.requireBidResponse(): String? {
        bidResponse?.let {
            return it
        }
        onFailure(AdError(10, "Supported Biding only"))
        return null
    }

    override fun loadAd(request: MediationBannerAdRequest): MediationAdLoader? {
        // Size ID 3 skips PubMatic and uses the base banner load.
        if (request.adSizeId == 3) {
            return super.loadAd(request)
        }
        val bidResponse = request.requireBidResponse() ?: return null
        // Built from context only. Placement details come from the bid response passed to loadAd
        // below.
        val bannerView = POBBannerView(request.context)
        val bidAd = PubmaticBidAd(request, bannerView)
        bannerView.layoutParams = request.createAdLayout()
        bannerView.pauseAutoRefresh()
        bannerView.setListener(PubMaticBannerListener(bidAd))
        // Unlike fetchAdBid, no bid event listener is attached, since the bid was already decided.
        bannerView.loadAd(bidResponse, biddingHost)
        return bidAd
    }

    override fun loadAd(request: MediationInterstitialAdRequest): MediationAdLoader? {
        val bidResponse = request.requireBidResponse() ?: return null
        val interstitialAd = POBInterstitial(request.context)
        val bidAd = PubmaticBidAd(request, interstitialAd)
        interstitialAd.setListener(PubmaticInterstitialListener(bidAd))
        interstitialAd.loadAd(bidResponse, biddingHost)
        return bidAd
    }

    override fun loadAd(request: MediationRewardedAdRequest): MediationAdLoader? {
        val bidResponse = request.requireBidResponse() ?: return null
        // Unlike the fetchAdBid path, the result of this overload is used without a null check.
        val rewardedAd = POBRewardedAd.getRewardedAd(request.context)
        val bidAd = PubmaticBidAd(request, rewardedAd)
        rewardedAd.setListener(PubmaticRewardedAdListener(bidAd))
        rewardedAd.loadAd(bidResponse, biddingHost)
        return bidAd
    }

    override fun loadAd(request: MediationNativeAdRequest): MediationAdLoader? {
        val bidResponse = request.requireBidResponse() ?: return null
        val nativeLoader = POBNativeAdLoader(request.context)
        // The native ad reaches PubmaticBidAd through the loader listener, as in the fetchAdBid
        // native path.
        val bidAd = PubmaticBidAd(request, null)
        nativeLoader.setAdLoaderListener(bidAd)
        nativeLoader.loadAd(bidResponse, biddingHost)
        return bidAd
    }

    override fun getActivityClass(): Class<*> {
        // The SDK full-screen activity, used to show interstitial and rewarded content.
        return POBFullScreenActivity::class.java
    }

    override fun getAdapterVersion(): String {
        return "5.1.2.0"
    }

    override fun getMinSDKVersion(): String {
        return "5.1.2"
    }

    override fun supportBidding(): Int {
        // A fixed value returned to the mediation core as-is.
        return 9263
    }
}

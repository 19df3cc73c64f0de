/*
 * Drives PubMaticAdapter through the host's calls (init, signal collection, bid, content load,
 * direct load and show) and checks the results, error codes and listener events each step
 * produces. setUp resets the global ad-server state, adds canned bid responses keyed by unit id
 * and initializes the adapter with profile id 7. The helpers follow the host's order: bid, then
 * loadAdContent on the bid's result, then idle the main looper so posted callbacks run, then show.
 * The recorder turns each callback into a short string in events, so one assert checks both which
 * callbacks came and their order.
 */
package com.velvovik.adapters

import android.app.Activity
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.android.CAS
import com.pubmatic.sdk.common.POBError
import com.pubmatic.sdk.nativead.POBNativeAd
import com.pubmatic.sdk.openwrap.banner.POBBannerView
import com.pubmatic.sdk.openwrap.core.POBAdServer
import com.pubmatic.sdk.openwrap.interstitial.POBInterstitial
import com.pubmatic.sdk.webrendering.ui.POBFullScreenActivity
import com.velvovik.adapters.pubmatic.PubMaticBannerListener
import com.velvovik.adapters.pubmatic.PubmaticBidAd
import com.velvovik.adapters.pubmatic.PubmaticErrorConverter
import com.velvovik.adapters.pubmatic.PubmaticInterstitialListener
import com.velvovik.adapters.pubmatic.PubmaticNativeAd
import com.velvovik.adapters.pubmatic.PubmaticScreenAd
import com.velvovik.mediation.MediationUserPrivacy
import com.velvovik.mediation.api.MediationAdListener
import com.velvovik.mediation.core.MediationAd
import com.velvovik.mediation.core.MediationAdBase
import com.velvovik.mediation.core.MediationAdBid
import com.velvovik.mediation.core.MediationAdBidRequest
import com.velvovik.mediation.core.MediationAdContentRequest
import com.velvovik.mediation.core.MediationAdFormat
import com.velvovik.mediation.core.MediationAdFormat.BANNER
import com.velvovik.mediation.core.MediationAdFormat.INTERSTITIAL
import com.velvovik.mediation.core.MediationAdFormat.NATIVE
import com.velvovik.mediation.core.MediationAdFormat.REWARDED
import com.velvovik.mediation.core.MediationAdSignalRequest
import com.velvovik.mediation.core.MediationBannerAd
import com.velvovik.mediation.core.MediationBannerAdRequest
import com.velvovik.mediation.core.MediationConfig
import com.velvovik.mediation.core.MediationContextService
import com.velvovik.mediation.core.MediationInitAdRequest
import com.velvovik.mediation.core.MediationInterstitialAdRequest
import com.velvovik.mediation.core.MediationNativeAdRequest
import com.velvovik.mediation.core.MediationRequest
import com.velvovik.mediation.core.MediationRewardedAdRequest
import com.velvovik.mediation.core.MediationScreenAd
import com.velvovik.mediation.core.MediationTargeting
import com.velvovik.sdk.nativead.NativeAdAssetViews
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class PubMaticAdapterTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * JUnit builds a new instance for each test, so adapter, events and recorder start fresh each
     * time. Only the global POBAdServer and CAS state carries over, and setUp resets it.
     */
    private val adapter = PubMaticAdapter()
    private val events = mutableListOf<String>()
    /**
     * Records each callback as a word, and each failure as "failed <code>" with the converted
     * AdError code.
     */
    private val recorder = object : MediationAdListener {
        override fun onAdShowed(ad: MediationAd) { events += "showed" }
        override fun onAdImpression(ad: MediationAd) { events += "impression" }
        override fun onAdClicked(ad: MediationAd) { events += "clicked" }
        override fun onAdFailedToShow(ad: MediationAd, error: AdError) { events += "failed ${error.code}" }
        override fun onAdExpired(ad: MediationAd) { events += "expired" }
        override fun onAdDismissed(ad: MediationAd) { events += "dismissed" }
        override fun onUserEarnedReward(ad: MediationAd) { events += "reward" }
    }

    @Before
    fun setUp() {
        // These lists are global, so losses and responses from an earlier test are cleared before
        // the new responses are added.
        POBAdServer.lostBids.clear()
        POBAdServer.responses.clear()
        // Responses keyed by unit id. "big" has a size but no price, "old" is marked expired, and
        // "video" has an aspect but no price. A unit missing from this map, such as "none", gets
        // no fill (code 3).
        POBAdServer.responses += mapOf(
            "banner" to """{"price": 1.5, "crid": "b1", "w": 300, "h": 50}""",
            "big" to """{"w": 970, "h": 90}""",
            "inter" to """{"price": 2.5, "crid": "i1"}""",
            "old" to """{"price": 1, "expired": true}""",
            "native" to """{"price": 0.5, "crid": "n1", "native": {"title": "A title of more than 25 letters",
                "description": "Body", "sponsored": "Acme", "cta_text": "Install", "price": "Free", "rating": "4.5",
                "icon": {"url": "https://a.test/i.png"}, "main": {"url": "https://a.test/m.png", "w": 300, "h": 150}}}""",
            "video" to """{"native": {"aspect": 1.5, "main": {"url": "https://a.test/m.png", "w": 300, "h": 150}}}"""
        )
        // CAS targeting is global as well. These keywords reach the signal as "a, b", and location
        // collection starts off.
        CAS.targetingOptions.keywords = setOf("a", "b")
        CAS.targetingOptions.locationCollectionEnabled = false
        adapter.contextService = MediationContextService(context)
        // Default init with profile id 7 succeeds, so tests that do not re-init can bid straight
        // away.
        init(mapOf("profileid" to "7"))
    }

    /**
     * Runs everything queued on Robolectric's main looper. Results and loss reports posted there
     * are not seen until this runs.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Plays the host's init. It builds one MediationConfig per map, with COPPA off, debug logs on
     * and an optional store URL, stores the request as initRequest and then calls initAds. The
     * request is returned so a test can read its result or error.
     */
    private fun init(vararg configs: Map<String, String>, storeUrl: String? = null) =
        MediationInitAdRequest(
            context, "pub", configs.map(::MediationConfig), MediationUserPrivacy(false), true,
            MediationTargeting(storeUrl)
        ).also {
            adapter.initRequest = it
            adapter.initAds(it)
        }

    /**
     * Returns the error message String when collection fails, otherwise the signal parsed as JSON,
     * so callers cast to JSONObject only for formats they expect to work.
     */
    private fun signal(format: MediationAdFormat = BANNER) = MediationAdSignalRequest(format, "unit").let {
        adapter.collectSignals(it)
        it.error?.message ?: JSONObject(it.result as String)
    }

    private fun bid(format: MediationAdFormat, unitId: String, adSizeId: Int = 0, params: Map<String, String> = mapOf()) =
        MediationAdBidRequest(context, format, unitId, params, adSizeId).also { adapter.fetchAdBid(it) }

    /**
     * Loads content for a bid that succeeded, paying 1.0. The cast throws if the bid has no
     * result. idle() lets the load's posted callbacks finish before the caller reads result or
     * error.
     */
    private fun load(bid: MediationAdBidRequest) = MediationAdContentRequest(bid).also {
        (bid.result as MediationAdBid).loadAdContent(it, 1.0, 1)
        idle()
    }

    /**
     * Attaches the recorder both as the ad's listener and as the show callback, then shows. Used
     * for interstitial and rewarded content.
     */
    private fun show(request: MediationRequest) {
        val ad = request.result as MediationScreenAd
        (ad as MediationAd).listener = recorder
        ad.showScreen(recorder)
    }

    private fun code(request: MediationRequest) = request.error?.code

    @Test
    fun describesAdapter() {
        // The SDK version matches OpenWrapSDK.getVersion().
        assertEquals("5.1.2", adapter.getSDKVersion())
        assertEquals("5.1.2.0", adapter.getAdapterVersion())
        assertEquals("5.1.2", adapter.getMinSDKVersion())
        assertEquals(9263, adapter.supportBidding())
        assertEquals(POBFullScreenActivity::class.java, adapter.getActivityClass())
    }

    @Test
    fun initPassesProfileIdsAndSettingsToSdk() {
        // Profile ids are gathered across all configs: 11 from "profileid" and 22 from
        // "inter_profileid" give [11,22]. The zero "banner_profileid" and the unknown key "other"
        // add nothing.
        val request = init(
            mapOf("banner_profileid" to "0", "profileid" to "11", "other" to "5"), mapOf("inter_profileid" to "22"),
            storeUrl = "https://store.test/app"
        )
        assertEquals(true, request.result)
        // Init settings are checked through the signal JSON, which carries the SDK state set
        // during init. Debug logs on give logLevel All.
        val signal = signal() as JSONObject
        assertEquals("[11,22]", signal.getJSONArray("profileIds").toString())
        assertEquals("pub", signal.getString("pubId"))
        assertEquals("All", signal.getString("logLevel"))
        assertEquals("https://store.test/app", signal.getString("storeURL"))
        assertEquals("a, b", signal.getString("keywords"))
    }

    @Test
    fun initFailuresAndBadStoreUrl() {
        // A config whose only id is a zero banner profile id fails init with code 10.
        assertEquals(10, code(init(mapOf("banner_profileid" to "0"))))
        // The message is the one OpenWrapSDK.initialize gives for a non-positive id, error 1001,
        // which the converter maps to 10.
        val failed = init(mapOf("profileid" to "-3"))
        assertEquals("10 Invalid publisher or profile ID", "${failed.error?.code} ${failed.error?.message}")
        // Null keywords and a store URL that does not parse leave both keys out of the signal.
        CAS.targetingOptions.keywords = null
        init(mapOf("profileid" to "7"), storeUrl = "not a url")
        assertFalse((signal() as JSONObject).has("storeURL"))
        assertFalse((signal() as JSONObject).has("keywords"))
    }

    @Test
    fun privacyChangeSetsLocationCoppaAndAdvertisingId() {
        // With location collection enabled before the privacy changes, the signal reports location
        // true.
        CAS.targetingOptions.locationCollectionEnabled = true
        adapter.onUserPrivacyChanged(MediationUserPrivacy(true))
        // A null COPPA flag after true leaves coppa set. The signal still shows coppa true, and
        // advertisingId false.
        adapter.onUserPrivacyChanged(MediationUserPrivacy(null))
        val signal = signal() as JSONObject
        assertTrue(signal.getBoolean("location"))
        assertTrue(signal.getBoolean("coppa"))
        assertFalse(signal.getBoolean("advertisingId"))
    }

    @Test
    fun signalsMapFormatsAndGpid() {
        // Maps each format's value to "<format> <gpid>", or to the error message when collection
        // fails. gpid is the unit id given in signal().
        val formats = MediationAdFormat.values().associate {
            it.value to signal(it).let { s -> if (s is JSONObject) s.getString("format") + " " + s["gpid"] else s }
        }
        // Value 3 fails with "Unsupported format"; 2 signals as REWARDEDAD, 5 as MREC, and 6 as
        // BANNER again.
        val expected = mapOf(
            0 to "BANNER unit", 1 to "INTERSTITIAL unit", 2 to "REWARDEDAD unit", 3 to "Unsupported format",
            4 to "NATIVE unit", 5 to "MREC unit", 6 to "BANNER unit"
        )
        assertEquals(expected, formats)
    }

    @Test
    @Config(qualifiers = "xhdpi")
    fun bannerBidsLoadsAndReportsEvents() {
        // Price 1.5 and crid b1 come straight from the "banner" response.
        val bid = bid(BANNER, "banner")
        val bidAd = bid.result as MediationAdBase
        assertEquals("1.5 b1", "${bidAd.costPerMille} ${bidAd.creativeId}")
        val content = load(bid)
        val ad = content.result as MediationBannerAd
        (ad as MediationAd).listener = recorder
        val view = ad.createView(content.forBannerAd(), recorder)!!
        // The 300x50 creative is sized in dp, so at xhdpi (2x density, set by @Config) the layout
        // params are 600x100.
        assertEquals("600x100", "${view.layoutParams.width}x${view.layoutParams.height}")
        // The view is attached to a real activity before the click. The expected events are
        // impression, then clicked.
        Robolectric.buildActivity(Activity::class.java).setup().get().setContentView(view)
        view.performClick()
        assertEquals(listOf("impression", "clicked"), events)
        assertEquals(3, code(bid(BANNER, "none")))
    }

    @Test
    fun bannerSizeRules() {
        // Size id 1 bids, but the 970x90 "big" creative is rejected when its content loads.
        assertEquals("Loaded ad size mismatch", load(bid(BANNER, "big", adSizeId = 1)).error?.message)
        // Size id 3 is refused at bid time with code 0, the internal error code.
        assertEquals(0, code(bid(BANNER, "banner", adSizeId = 3)))
    }

    @Test
    fun bannerListenerReportsOpenCloseAndLateFailure() {
        val view = POBBannerView(context)
        val request = MediationBannerAdRequest(context, "banner", 0)
        val listener = PubMaticBannerListener(PubmaticBidAd(request, view))
        // onAdReceived comes first because it fills request.result. Only after that can the
        // recorder be attached.
        listener.onAdReceived(view)
        (request.result as MediationAd).listener = recorder
        listener.onAdOpened(view)
        listener.onAdClosed(view)
        // A failure after the ad was received comes out as a failed show, with SDK 1002 converted
        // to no fill, 3.
        listener.onAdFailed(view, POBError(1002, "No ads"))
        assertEquals(listOf("showed", "dismissed", "failed 3"), events)
    }

    @Test
    fun interstitialShowsOnceAndExpires() {
        // The first show gives impression then dismissed. A second show of the same ad fails with
        // 1, not ready. An ad from "old", marked expired, reports expired instead of showing.
        val content = load(bid(INTERSTITIAL, "inter"))
        show(content)
        show(content)
        show(load(bid(INTERSTITIAL, "old")))
        assertEquals(listOf("impression", "dismissed", "failed 1", "expired"), events)
    }

    @Test
    fun interstitialListenerReportsClicks() {
        val ad = POBInterstitial(context)
        val request = MediationInterstitialAdRequest(context, "inter", null)
        val listener = PubmaticInterstitialListener(PubmaticBidAd(request, ad))
        listener.onAdReceived(ad)
        (request.result as MediationAd).listener = recorder
        // The click is forwarded, but onAdImpression on this listener is expected to add nothing.
        listener.onAdClicked(ad)
        listener.onAdImpression(ad)
        assertEquals(listOf("clicked"), events)
    }

    @Test
    fun rewardedShowsWithReward() {
        // Expected order for a rewarded show: showed, impression, reward, dismissed.
        POBAdServer.responses["reward"] = """{"price": 3}"""
        show(load(bid(REWARDED, "reward")))
        assertEquals(listOf("showed", "impression", "reward", "dismissed"), events)
        // An empty unit id fails the bid with code 10.
        assertEquals(10, code(bid(REWARDED, "")))
    }

    @Test
    fun profileIdLookupOrder() {
        POBAdServer.responses["reward"] = """{"price": 3}"""
        // The general profile id is made invalid, so each result shows which key the bid used.
        val bad = "-1"
        // A valid "reward_profileid" of 5 is used ahead of the bad general id, and the bid
        // succeeds.
        assertNull(code(bid(REWARDED, "reward", params = mapOf("reward_profileid" to "5", "profileid" to bad))))
        // With "reward_profileid" set to 0, the bid fails with 10.
        assertEquals(10, code(bid(REWARDED, "reward", params = mapOf("reward_profileid" to "0", "profileid" to bad))))
        // Without params, the ids come from init. After an init with profile id -1, the bid fails
        // with 10.
        init(mapOf("profileid" to "-1"))
        assertEquals(10, code(bid(REWARDED, "reward")))
    }

    @Test
    fun nativeMapsAssetsAndReportsEvents() {
        val ad = load(bid(NATIVE, "native")).result as PubmaticNativeAd
        // The 31-letter title is cut to its first 25 letters, as POBNativeAd.title cuts to the
        // requested title asset's length. Rating "4.5" becomes the number 4.5, and price 0.5 and
        // crid n1 come from the bid.
        assertEquals(
            listOf("A title of more than 25 l", "Body", "Acme", "Install", "Free", 4.5, 0.5, "n1"),
            listOf(ad.headline, ad.body, ad.advertiser, ad.callToAction, ad.price, ad.starRating, ad.costPerMille, ad.creativeId)
        )
        assertEquals(Uri.parse("https://a.test/i.png"), ad.iconUri)
        assertEquals(Uri.parse("https://a.test/m.png"), ad.mediaImageUri)
        // There is no "aspect" in the response, so the ratio comes from the main image: 300 / 150
        // = 2.
        assertEquals(2f, ad.mediaContentAspectRatio)
        assertFalse(ad.hasVideoContent)
        val button = View(context)
        ad.listener = recorder
        // Registering the button makes POBNativeAd fire rendered and impression. Only impression
        // reaches the recorder.
        ad.onRenderedInView(FrameLayout(context), FrameLayout(context), NativeAdAssetViews(listOf(button)), recorder)
        button.performClick()
        val pobAd = POBNativeAd(context, JSONObject(), listOf())
        // Opened, closed and a rendering failure map to showed, dismissed and failed 1, with 2002
        // converted to not ready.
        ad.onNativeAdOpened(pobAd)
        ad.onNativeAdClosed(pobAd)
        ad.onNativeAdRenderingFailed(pobAd, POBError(2002, "Not ready"))
        assertEquals(listOf("impression", "clicked", "showed", "dismissed", "failed 1"), events)
    }

    @Test
    fun lossIsToldOnceAndNeverAfterLoad() {
        val lost = bid(INTERSTITIAL, "inter")
        val lostBid = lost.result as MediationAdBid
        // A second loss notice must not report again, so lostBids holds "i1" only once.
        lostBid.noticeLoss(0, 3.0, 1)
        lostBid.noticeLoss(0, 3.0, 1)
        idle()
        assertEquals(listOf("i1"), POBAdServer.lostBids)
        // A bid that was lost can no longer load its content.
        assertEquals("Bid not found for load content", load(lost).error?.message)
        val won = bid(INTERSTITIAL, "inter")
        val content = load(won)
        (won.result as MediationAdBid).noticeLoss(0, 3.0, 1)
        idle()
        assertTrue(content.result is PubmaticScreenAd)
        assertEquals(listOf("i1"), POBAdServer.lostBids)
    }

    @Test
    fun loadsFromBidResponse() {
        // Reads the canned JSON as the bid response string that is passed to the request and
        // loaded with loadAd.
        val response = POBAdServer.responses::get
        // Direct loads skip bidding. Banner, interstitial and rewarded give PubmaticScreenAd, and
        // native gives PubmaticNativeAd. Rewarded reuses the "inter" response.
        val requests = listOf(
            MediationBannerAdRequest(context, "banner", 0, response("banner")).also { adapter.loadAd(it) },
            MediationInterstitialAdRequest(context, "inter", response("inter")).also { adapter.loadAd(it) },
            MediationRewardedAdRequest(context, "inter", response("inter")).also { adapter.loadAd(it) },
            MediationNativeAdRequest(context, "video", response("video")).also { adapter.loadAd(it) }
        )
        assertEquals(
            listOf("PubmaticScreenAd", "PubmaticScreenAd", "PubmaticScreenAd", "PubmaticNativeAd"),
            requests.map { it.result?.javaClass?.simpleName }
        )
        // Unlike "native", the "video" response has "aspect" 1.5. The ad reports video content,
        // and that ratio rather than 300 / 150.
        val video = requests[3].result as PubmaticNativeAd
        assertTrue(video.hasVideoContent)
        assertEquals(1.5f, video.mediaContentAspectRatio)
        // Size id 3 is refused on direct load too, this time with a message.
        val adaptive = MediationBannerAdRequest(context, "banner", 3, response("banner"))
        adapter.loadAd(adaptive)
        assertEquals("Not supported by PubMaticAdapter", adaptive.error?.message)
        // A native request with no response string fails with 10.
        val noResponse = MediationNativeAdRequest(context, "native")
        adapter.loadAd(noResponse)
        assertEquals(10, code(noResponse))
    }

    @Test
    fun expiryAndDestroy() {
        // isExpired follows the response's "expired" flag as soon as the bid exists.
        assertTrue((bid(INTERSTITIAL, "old").result as MediationAdBase).isExpired())
        assertFalse((bid(INTERSTITIAL, "inter").result as MediationAdBase).isExpired())
        val content = load(bid(INTERSTITIAL, "inter"))
        (content.result as MediationAdBase).destroy()
        idle()
        show(content)
        val native = load(bid(NATIVE, "native")).result as PubmaticNativeAd
        val button = View(context)
        native.listener = recorder
        native.onRenderedInView(FrameLayout(context), FrameLayout(context), NativeAdAssetViews(listOf(button)), recorder)
        // POBNativeAd.destroy clears the button's click listener, so the click after it records
        // nothing. The impression in events comes from rendering.
        native.destroy()
        button.performClick()
        assertEquals(listOf("failed 1", "impression"), events)
    }

    @Test
    fun secondLoadContentFails() {
        val bid = bid(INTERSTITIAL, "inter")
        // The first load uses up the bid, so a second load of the same bid fails.
        assertTrue(load(bid).result is PubmaticScreenAd)
        assertEquals("Bid not found for load content", load(bid).error?.message)
    }

    @Test
    fun errorConverterMapsSdkCodes() {
        // The pairs expected here: 1002 to no fill 3, 1003 to no connection 2, 1011 to expired 6,
        // 2001 to 12, and 2002 to not ready 1. 1001, 1012, 1013, 5001 and 5002 all go to 10, and
        // 4000 to 0, the internal error code.
        val codes = listOf(1002, 1003, 1011, 2001, 2002, 1001, 1012, 1013, 5001, 5002, 4000)
        assertEquals(
            listOf(3, 2, 6, 12, 1, 10, 10, 10, 10, 10, 0),
            codes.map { PubmaticErrorConverter.toAdError(POBError(it, "m")).code }
        )
        // The SDK's message is kept as the AdError message.
        assertEquals("m", PubmaticErrorConverter.toAdError(POBError(5001, "m")).message)
    }
}

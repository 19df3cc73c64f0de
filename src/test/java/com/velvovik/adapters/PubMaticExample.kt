/*
 * Runs the adapter end to end as a host would, printing each step's result instead of asserting
 * it. The steps are: describe, init, privacy changes, signals for every format, bid-and-load per
 * format, a lost bid, loads from bid responses, then expiry and destroy. run() starts by adding
 * canned responses to POBAdServer.responses by unit id. answer() turns any request into its error,
 * or into the ad's class, price and creative id. All steps share one adapter and the init from
 * step 2, and step 11 reuses the interstitial loaded in step 10 and the native ad from step 8.
 */
package com.velvovik.adapters

import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import com.cleversolutions.ads.android.CAS
import com.pubmatic.sdk.openwrap.core.POBAdServer
import com.velvovik.adapters.pubmatic.PubmaticNativeAd
import com.velvovik.mediation.MediationUserPrivacy
import com.velvovik.mediation.api.MediationAdListener
import com.velvovik.mediation.core.MediationAd
import com.velvovik.mediation.core.MediationAdBase
import com.velvovik.mediation.core.MediationAdBid
import com.velvovik.mediation.core.MediationAdBidRequest
import com.velvovik.mediation.core.MediationAdContentRequest
import com.velvovik.mediation.core.MediationAdFormat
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
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Example host: does the mediation host's part for PubMaticAdapter and prints what each job gives.
 * Not a test: start it with `mvn -B -ntp test -Dtest=PubMaticExample` (Robolectric gives it Android).
 */
@RunWith(RobolectricTestRunner::class)
class PubMaticExample {
    private val context = RuntimeEnvironment.getApplication()
    private val adapter = PubMaticAdapter()
    /**
     * Prints each callback, indented under the step that caused it.
     */
    private val printer = object : MediationAdListener {
        override fun onAdShowed(ad: MediationAd) = println("    event: showed")
        override fun onAdImpression(ad: MediationAd) = println("    event: impression")
        override fun onAdClicked(ad: MediationAd) = println("    event: clicked")
        override fun onAdFailedToShow(ad: MediationAd, error: com.cleversolutions.ads.AdError) =
            println("    event: failed to show, $error")
        override fun onAdExpired(ad: MediationAd) = println("    event: expired")
        override fun onAdDismissed(ad: MediationAd) = println("    event: dismissed")
        override fun onUserEarnedReward(ad: MediationAd) = println("    event: reward earned")
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * A request with an error prints only that error. Otherwise an ad prints its class, price and
     * creative id, and any other result prints as itself.
     */
    private fun answer(request: MediationRequest): String {
        request.error?.let { return "$it" }
        return when (val ad = request.result) {
            is MediationAdBase -> "${ad.javaClass.simpleName}, price ${ad.costPerMille}, creative ${ad.creativeId}"
            else -> "$ad"
        }
    }

    private fun signal(format: MediationAdFormat) {
        // Each format gets its own unit id, the format's field with "-unit" appended. The signal
        // reports that id as gpid.
        val request = MediationAdSignalRequest(format, "${format.field}-unit")
        adapter.collectSignals(request)
        println("  signal $format: ${answer(request)}")
    }

    /** Bids, then loads the winning bid's content, as the host's auction does. */
    private fun bidAndLoad(format: MediationAdFormat, unitId: String, adSizeId: Int = 0): MediationRequest {
        // A floor of 0.1 goes with each bid. The canned prices in run() are all above it.
        val bid = MediationAdBidRequest(context, format, unitId, adSizeId = adSizeId, floor = 0.1)
        adapter.fetchAdBid(bid)
        println("  bid $format on $unitId: ${answer(bid)}")
        // A failed bid has no MediationAdBid result, so its request is returned and nothing is
        // loaded.
        val loader = bid.result as? MediationAdBid ?: return bid
        val content = MediationAdContentRequest(bid)
        // The bid is loaded at its own price.
        loader.loadAdContent(content, (loader as MediationAd).costPerMille, 1)
        // Content loads finish through posts to the main looper, so the looper is idled before
        // printing.
        idle()
        println("  content: ${answer(content)}")
        return content
    }

    /**
     * Shows twice. Content shows only once, so the second call should print failed to show with
     * code 1.
     */
    private fun show(request: MediationRequest) {
        val ad = request.result as? MediationScreenAd ?: return
        (ad as MediationAd).listener = printer
        ad.showScreen(printer)
        println("  show again:")
        ad.showScreen(printer)
    }

    @Test
    fun run() {
        // "old-unit" is marked expired, and "leaderboard-unit" carries a 970x90 creative that size
        // id 1 rejects.
        POBAdServer.responses += mapOf(
            "banner-unit" to """{"price": 1.5, "crid": "banner-1", "w": 300, "h": 50}""",
            "leaderboard-unit" to """{"price": 1.2, "crid": "board-1", "w": 970, "h": 90}""",
            "inter-unit" to """{"price": 2.25, "crid": "inter-1"}""",
            "reward-unit" to """{"price": 3.0, "crid": "reward-1"}""",
            "old-unit" to """{"price": 0.5, "crid": "old-1", "expired": true}""",
            "native-unit" to """{"price": 0.8, "crid": "native-1", "native": {"title": "Sunny Farm: grow, harvest, trade",
                "description": "A calm farming game", "sponsored": "Acme Games", "cta_text": "Install",
                "price": "Free", "rating": "4.5", "icon": {"url": "https://cdn.example.com/icon.png", "w": 50, "h": 50},
                "main": {"url": "https://cdn.example.com/main.png", "w": 1200, "h": 628}}}"""
        )

        println("1. Describe: SDK ${adapter.getSDKVersion()}, adapter ${adapter.getAdapterVersion()}, " +
            "min SDK ${adapter.getMinSDKVersion()}, bidding ${adapter.supportBidding()}, " +
            "activity ${adapter.getActivityClass().simpleName}")

        println("2. Initialize")
        adapter.contextService = MediationContextService(context)
        CAS.targetingOptions.keywords = setOf("farming", "casual")
        CAS.targetingOptions.locationCollectionEnabled = true
        // Only a zero banner profile id, so init fails with code 10.
        val noProfile = MediationInitAdRequest(context, "156276", listOf(MediationConfig(mapOf("banner_profileid" to "0"))))
        adapter.initRequest = noProfile
        adapter.initAds(noProfile)
        println("  no profile ID: ${answer(noProfile)}")
        // Profile ids 1165 and 1302 come from two configs, with COPPA off, debug logs on and a
        // store URL. The signal right after shows these settings.
        val init = MediationInitAdRequest(
            context, "156276",
            listOf(MediationConfig(mapOf("profileid" to "1165")), MediationConfig(mapOf("inter_profileid" to "1302"))),
            MediationUserPrivacy(isAppliesCOPPA = false), isDebugLogsEnabled = true,
            MediationTargeting("https://play.example.com/store/apps/details?id=com.example.farm")
        )
        adapter.initRequest = init
        adapter.initAds(init)
        println("  init: ${answer(init)}")
        signal(MediationAdFormat.BANNER)

        println("3. Privacy change")
        // COPPA true, then null. The null leaves coppa set, so both signals show coppa true.
        adapter.onUserPrivacyChanged(MediationUserPrivacy(isAppliesCOPPA = true))
        signal(MediationAdFormat.BANNER)
        adapter.onUserPrivacyChanged(MediationUserPrivacy(isAppliesCOPPA = null))
        signal(MediationAdFormat.BANNER)

        println("4. Signals")
        // One signal per format value. The value with no PubMatic format prints its error message.
        MediationAdFormat.values().forEach(::signal)

        println("5. Banner")
        val banner = bidAndLoad(MediationAdFormat.BANNER, "banner-unit")
        val bannerAd = banner.result as MediationBannerAd
        (bannerAd as MediationAd).listener = printer
        // The content request also supplies the banner's size, through forBannerAd().
        val view = bannerAd.createView((banner as MediationAdContentRequest).forBannerAd(), printer)!!
        println("  view ${view.javaClass.simpleName}, layout ${view.layoutParams.width}x${view.layoutParams.height}")
        Robolectric.buildActivity(Activity::class.java).setup().get().setContentView(view)
        // Clicking the attached view prints clicked after the impression.
        view.performClick()
        // Size id 1 fails at content load with "Loaded ad size mismatch". Size id 3 fails at bid
        // time with code 0. "no-fill-unit" has no response and gets no fill, 3.
        bidAndLoad(MediationAdFormat.BANNER, "leaderboard-unit", adSizeId = 1)
        bidAndLoad(MediationAdFormat.BANNER, "banner-unit", adSizeId = 3)
        bidAndLoad(MediationAdFormat.BANNER, "no-fill-unit")

        println("6. Interstitial")
        show(bidAndLoad(MediationAdFormat.INTERSTITIAL, "inter-unit"))

        println("7. Rewarded")
        // Expected: showed, impression, reward earned, dismissed, then the failed second show. The
        // empty unit id below fails its bid with 10.
        show(bidAndLoad(MediationAdFormat.REWARDED, "reward-unit"))
        bidAndLoad(MediationAdFormat.REWARDED, "")

        println("8. Native")
        val native = bidAndLoad(MediationAdFormat.NATIVE, "native-unit").result as PubmaticNativeAd
        // The 32-letter title is cut to 25 letters, "Sunny Farm: grow, harvest". With no "aspect",
        // the ratio is 1200 / 628, about 1.91.
        with(native) {
            println("  headline '$headline', body '$body', advertiser '$advertiser', action '$callToAction', " +
                "price '$price', rating $starRating, icon $iconUri, media $mediaImageUri, " +
                "aspect $mediaContentAspectRatio, video $hasVideoContent")
        }
        val container = FrameLayout(context)
        val button = View(context)
        native.listener = printer
        // One container is used for both view arguments. Registering prints impression at once,
        // and the button click prints clicked.
        native.onRenderedInView(container, container, NativeAdAssetViews(listOf(button)), printer)
        button.performClick()

        println("9. Lost bid")
        val lost = MediationAdBidRequest(context, MediationAdFormat.INTERSTITIAL, "inter-unit")
        // Here the bid is taken from fetchAdBid's return value rather than from the request's
        // result.
        val lostBid = adapter.fetchAdBid(lost) as MediationAdBid
        lostBid.noticeLoss(0, 3.5, 1)
        idle()
        val late = MediationAdContentRequest(lost)
        lostBid.loadAdContent(late, 2.25, 1)
        // lostBids should list inter-1 once, and the late load should fail with "Bid not found for
        // load content".
        println("  losses the ad server was told of: ${POBAdServer.lostBids}; a load after it: ${answer(late)}")

        println("10. Load from a bid response")
        // getValue throws for a unit with no canned response, unlike the test's responses::get,
        // which gives null.
        val response = { unitId: String -> POBAdServer.responses.getValue(unitId) }
        val fromBanner = MediationBannerAdRequest(context, "banner-unit", 0, response("banner-unit"))
        adapter.loadAd(fromBanner)
        println("  banner: ${answer(fromBanner)}")
        // Size id 3 is refused on direct load with "Not supported by PubMaticAdapter".
        val adaptive = MediationBannerAdRequest(context, "banner-unit", 3, response("banner-unit"))
        adapter.loadAd(adaptive)
        println("  banner size 3: ${answer(adaptive)}")
        val fromInter = MediationInterstitialAdRequest(context, "inter-unit", response("inter-unit"))
        adapter.loadAd(fromInter)
        println("  interstitial: ${answer(fromInter)}")
        val fromReward = MediationRewardedAdRequest(context, "reward-unit", response("reward-unit"))
        adapter.loadAd(fromReward)
        println("  rewarded: ${answer(fromReward)}")
        val fromNative = MediationNativeAdRequest(context, "native-unit", response("native-unit"))
        adapter.loadAd(fromNative)
        println("  native: ${answer(fromNative)}")
        // With no response string there is nothing to load. The test's native case fails with code
        // 10 this way.
        val noResponse = MediationInterstitialAdRequest(context, "inter-unit", null)
        adapter.loadAd(noResponse)
        println("  interstitial without a bid response: ${answer(noResponse)}")

        println("11. Lifecycle")
        // isExpired reads true for old-unit, whose response is marked expired, and false for
        // inter-unit.
        for (unitId in listOf("old-unit", "inter-unit")) {
            val bid = adapter.fetchAdBid(MediationAdBidRequest(context, MediationAdFormat.INTERSTITIAL, unitId))
            println("  bid on $unitId: isExpired ${(bid as MediationAdBase).isExpired()}")
        }
        // The interstitial loaded in step 10 is destroyed and then shown, which prints failed to
        // show with code 1. native.destroy() removes the click listener from the step 8 button.
        val inter = fromInter.result as MediationAdBase
        inter.listener = printer
        inter.destroy()
        idle()
        native.destroy()
        println("  destroyed; showing the destroyed interstitial:")
        (inter as MediationScreenAd).showScreen(printer)
    }
}

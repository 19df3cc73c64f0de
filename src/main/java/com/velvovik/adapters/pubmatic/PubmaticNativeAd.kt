/*
 * Adapts a loaded Pubmatic native ad to mediation native content. The constructor copies the text,
 * rating, icon and media fields once. The media and ad-choices views are taken from the Pubmatic
 * ad when the renderer asks for them. onRenderedInView registers this object as the Pubmatic
 * listener, so click, impression, open, close and render-failure events reach the mediation
 * listener only after rendering.
 */
package com.velvovik.adapters.pubmatic

import android.content.Context
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import com.velvovik.mediation.MediationNativeAdContent
import com.velvovik.mediation.api.MediationAdListener
import com.velvovik.sdk.nativead.NativeAdAssetViews
import com.pubmatic.sdk.common.POBError
import com.pubmatic.sdk.nativead.POBNativeAd
import com.pubmatic.sdk.nativead.POBNativeAdListener

class PubmaticNativeAd(
    private val nativeAd: POBNativeAd
) : MediationNativeAdContent(), POBNativeAdListener {

    init {
        headline = nativeAd.title?.title
        body = nativeAd.description?.value
        advertiser = nativeAd.advertiser?.value
        callToAction = nativeAd.callToAction?.value
        price = nativeAd.price?.value
        // Rating text that does not parse as a number leaves starRating null.
        starRating = nativeAd.rating?.value?.toDoubleOrNull()
        iconUri = nativeAd.icon?.imageURL?.let { Uri.parse(it) }
        hasAdChoices = null
        mediaContentAspectRatio = nativeAd.mediaAspectRatio
        // A positive media aspect ratio is treated as video content; zero or a negative value
        // means none.
        hasVideoContent = mediaContentAspectRatio > 0.0
        nativeAd.mainImage?.let { image ->
            mediaImageUri = Uri.parse(image.imageURL)
            if (!hasVideoContent) {
                // Without video, the ratio comes from the main image; for example, a 1200 by 628
                // image gives about 1.91.
                mediaContentAspectRatio = image.width / image.height.toFloat()
            }
        }
    }

    override fun createAdChoicesContentView(context: Context): View? {
        return nativeAd.adInfoIcon
    }

    override fun createMediaContentView(context: Context): View? {
        return nativeAd.mediaView
    }

    // MediationAdBase and MediationNativeAd callbacks
    override fun destroy() {
        super.destroy()
        // The base cleanup runs before the Pubmatic ad is destroyed.
        nativeAd.destroy()
    }

    override fun onRenderedInView(
        view: ViewGroup,
        container: ViewGroup,
        assets: NativeAdAssetViews,
        listener: MediationAdListener
    ) {
        // Only the asset views marked clickable are registered, against the container rather than
        // the rendered view.
        nativeAd.registerViewForInteraction(container, assets.clickableViews, this)
    }

    // POBNativeAdListener callbacks
    override fun onNativeAdClicked(ad: POBNativeAd) {
        listener?.onAdClicked(this)
    }

    override fun onNativeAdClicked(ad: POBNativeAd, assetId: String) {
        // Same behavior as onNativeAdClicked(ad: POBNativeAd)
        listener?.onAdClicked(this)
    }

    override fun onNativeAdClosed(ad: POBNativeAd) {
        listener?.onAdDismissed(this)
    }

    override fun onNativeAdImpression(ad: POBNativeAd) {
        listener?.onAdImpression(this)
    }

    override fun onNativeAdLeavingApplication(ad: POBNativeAd) {
        // Not implemented
    }

    override fun onNativeAdRendered(ad: POBNativeAd) {
        // Not implemented
    }

    override fun onNativeAdOpened(ad: POBNativeAd) {
        // Opening maps to the shown event, while the impression comes separately from
        // onNativeAdImpression.
        listener?.onAdShowed(this)
    }

    override fun onNativeAdRenderingFailed(ad: POBNativeAd, error: POBError) {
        listener?.onAdFailedToShow(this, PubmaticErrorConverter.toAdError(error))
    }

}

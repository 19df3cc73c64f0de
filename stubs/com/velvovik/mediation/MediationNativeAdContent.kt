// Stand-in for the mediation host's native ad model: the assets an adapter maps and the views it renders into.
package com.velvovik.mediation

import android.content.Context
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import com.velvovik.mediation.api.MediationAdListener
import com.velvovik.mediation.core.MediationAdBase
import com.velvovik.sdk.nativead.NativeAdAssetViews

class MediationUserPrivacy(val isAppliesCOPPA: Boolean? = null)

abstract class MediationNativeAdContent : MediationAdBase() {
    var headline: String? = null
    var body: String? = null
    var advertiser: String? = null
    var callToAction: String? = null
    var price: String? = null
    var starRating: Double? = null
    var iconUri: Uri? = null
    var mediaImageUri: Uri? = null
    var hasAdChoices: Boolean? = null
    var hasVideoContent = false
    var mediaContentAspectRatio = 0f

    abstract fun createAdChoicesContentView(context: Context): View?

    abstract fun createMediaContentView(context: Context): View?

    abstract fun onRenderedInView(
        view: ViewGroup,
        container: ViewGroup,
        assets: NativeAdAssetViews,
        listener: MediationAdListener
    )
}

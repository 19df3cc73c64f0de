// Stand-in for the mediation host's native ad template: the asset views a rendered ad is bound to.
package com.velvovik.sdk.nativead

import android.view.View

class NativeAdAssetViews(val clickableViews: List<View>)

// Stand-in for the mediation host's ad event listener.
package com.velvovik.mediation.api

import com.cleversolutions.ads.AdError
import com.velvovik.mediation.core.MediationAd

interface MediationAdListener {
    fun onAdShowed(ad: MediationAd)
    fun onAdImpression(ad: MediationAd)
    fun onAdClicked(ad: MediationAd)
    fun onAdFailedToShow(ad: MediationAd, error: AdError)
    fun onAdExpired(ad: MediationAd)
    fun onAdDismissed(ad: MediationAd)
    fun onUserEarnedReward(ad: MediationAd)
}

// Stand-in for the PubMatic OpenWrap SDK's bidding signal: a JSON object of the ad format, the
// GPID and what the SDK was told (init, log level, app info, COPPA, location, advertising ID).
package com.pubmatic.sdk.openwrap.core.signal

import android.content.Context
import com.pubmatic.sdk.common.OpenWrapSDK
import com.pubmatic.sdk.common.POBAdFormat
import org.json.JSONArray
import org.json.JSONObject

enum class POBBiddingHost { UNKNOWN }

class POBSignalConfig private constructor(val adFormat: POBAdFormat, val gpid: String?) {
    class Builder(private val adFormat: POBAdFormat) {
        private var gpid: String? = null

        fun setGpid(gpid: String) = apply { this.gpid = gpid }

        fun build() = POBSignalConfig(adFormat, gpid)
    }
}

object POBSignalGenerator {
    fun generateSignal(context: Context, biddingHost: POBBiddingHost, config: POBSignalConfig): String {
        val sdk = OpenWrapSDK
        return JSONObject()
            .put("format", config.adFormat.name)
            .put("gpid", config.gpid)
            .put("host", biddingHost.name)
            .put("pubId", sdk.config?.publisherId)
            .put("profileIds", sdk.config?.let { JSONArray(it.profileIds) })
            .put("logLevel", sdk.logLevel.name)
            .put("storeURL", sdk.applicationInfo?.storeURL?.toString())
            .put("keywords", sdk.applicationInfo?.keywords)
            .put("coppa", sdk.coppa)
            .put("location", sdk.locationAccess)
            .put("advertisingId", sdk.advertisingId)
            .toString()
    }
}

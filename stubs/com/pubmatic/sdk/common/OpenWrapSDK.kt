// Stand-in for the PubMatic OpenWrap SDK's entry point: it keeps what the app tells it, and the
// signals it generates carry that state (see POBSignalGenerator).
package com.pubmatic.sdk.common

import android.content.Context
import com.pubmatic.sdk.common.models.POBApplicationInfo

object OpenWrapSDK {
    enum class LogLevel { All, Warn }

    internal var logLevel = LogLevel.Warn
    internal var applicationInfo: POBApplicationInfo? = null
    internal var coppa = false
    internal var locationAccess = true
    internal var advertisingId = true
    internal var config: OpenWrapSDKConfig? = null

    /**
     * This stub always returns "5.1.2", while the real SDK reports the version of its own build.
     */
    fun getVersion() = "5.1.2"

    fun setLogLevel(level: LogLevel) {
        logLevel = level
    }

    fun setApplicationInfo(info: POBApplicationInfo) {
        applicationInfo = info
    }

    fun setCoppa(enable: Boolean) {
        coppa = enable
    }

    fun allowLocationAccess(allow: Boolean) {
        locationAccess = allow
    }

    fun allowAdvertisingId(allow: Boolean) {
        advertisingId = allow
    }

    fun initialize(context: Context, config: OpenWrapSDKConfig, listener: OpenWrapSDKInitializer.Listener) {
        if (config.publisherId.isBlank() || config.profileIds.any { it <= 0 }) {
            listener.onFailure(POBError(1001, "Invalid publisher or profile ID"))
            return
        }
        this.config = config
        listener.onSuccess()
    }
}

class OpenWrapSDKConfig private constructor(val publisherId: String, val profileIds: List<Int>) {
    class Builder(private val publisherId: String, private val profileIds: List<Int>) {
        fun build() = OpenWrapSDKConfig(publisherId, profileIds)
    }
}

interface OpenWrapSDKInitializer {
    interface Listener {
        fun onSuccess()
        fun onFailure(error: POBError)
    }
}

enum class POBAdFormat { BANNER, MREC, INTERSTITIAL, REWARDEDAD, NATIVE }

class POBAdSize(val adWidth: Int, val adHeight: Int) {
    companion object {
        val BANNER_SIZE_320x50 = POBAdSize(320, 50)
        val BANNER_SIZE_728x90 = POBAdSize(728, 90)
        val BANNER_SIZE_300x250 = POBAdSize(300, 250)
    }
}

class POBError(val errorCode: Int, val errorMessage: String)

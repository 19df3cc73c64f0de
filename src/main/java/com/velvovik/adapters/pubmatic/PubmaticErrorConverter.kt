/*
 * Maps a Pubmatic error code to a mediation AdError. Some codes map to shared AdError constants,
 * one listed group maps to code 10 and one code maps to 12, both keeping the Pubmatic message, and
 * any unlisted code maps to code 0.
 */
package com.velvovik.adapters.pubmatic

import com.cleversolutions.ads.AdError
import com.pubmatic.sdk.common.POBError

abstract class PubmaticErrorConverter {
    companion object {
        fun toAdError(e: POBError): AdError {
            return when (e.errorCode){
                1002 -> AdError.NO_FILL
                1003 -> AdError.NO_CONNECTION
                1011 -> AdError.EXPIRED
                2001 -> AdError(12, e.errorMessage)
                2002 -> AdError.NOT_READY
                1001,
                1012,
                1013,
                5001,
                5002 -> {
                    AdError(10, e.errorMessage)
                }
                else -> AdError(0, e.errorMessage)
            }
        }
    }
}

// Stand-in for the mediation host's error type: the code and message that an adapter answers with.
package com.cleversolutions.ads

class AdError(val code: Int, val message: String?) {
    constructor(message: String) : this(INTERNAL_ERROR, message)

    override fun toString() = "AdError($code, $message)"

    companion object {
        const val INTERNAL_ERROR = 0
        val NOT_READY = AdError(1, "Ad not ready")
        val NO_CONNECTION = AdError(2, "No internet connection")
        val NO_FILL = AdError(3, "No fill")
        val EXPIRED = AdError(6, "Ad expired")
    }
}

// Stand-in for the mediation host's thread helper.
package com.velvovik.sdk.base

import android.os.Handler
import android.os.Looper

object CASHandler {
    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

    fun main(action: () -> Unit) {
        mainHandler.post(action)
    }
}

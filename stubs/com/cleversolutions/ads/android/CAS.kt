// Stand-in for the mediation host's global settings: the targeting options that adapters read.
package com.cleversolutions.ads.android

object CAS {
    val targetingOptions = TargetingOptions()
}

class TargetingOptions {
    var keywords: Set<String>? = null
    var locationCollectionEnabled = false
}

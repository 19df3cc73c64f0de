// Stand-in for the PubMatic OpenWrap SDK's application info.
package com.pubmatic.sdk.common.models

import java.net.URL

class POBApplicationInfo {
    var storeURL: URL? = null
    var keywords: String? = null
}

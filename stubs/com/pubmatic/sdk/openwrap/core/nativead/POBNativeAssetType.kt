// Stand-in for the PubMatic OpenWrap SDK's native asset types.
package com.pubmatic.sdk.openwrap.core.nativead

enum class POBNativeDataAssetType { SPONSORED, DESCRIPTION, RATING, PRICE, CTA_TEXT }

enum class POBNativeImageAssetType { ICON, MAIN }

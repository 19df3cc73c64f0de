// Stand-in for the PubMatic OpenWrap SDK's native asset requests.
package com.pubmatic.sdk.nativead.request

import com.pubmatic.sdk.openwrap.core.nativead.POBNativeDataAssetType
import com.pubmatic.sdk.openwrap.core.nativead.POBNativeImageAssetType

abstract class POBBaseNativeRequestAsset(val isRequired: Boolean)

class POBNativeRequestTitleAsset(val length: Int, required: Boolean) : POBBaseNativeRequestAsset(required)

class POBNativeRequestDataAsset(val type: POBNativeDataAssetType, required: Boolean) :
    POBBaseNativeRequestAsset(required)

class POBNativeRequestImageAsset(val type: POBNativeImageAssetType, required: Boolean, val width: Int, val height: Int) :
    POBBaseNativeRequestAsset(required)

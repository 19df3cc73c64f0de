// Stand-in for the PubMatic OpenWrap SDK's native template types.
package com.pubmatic.sdk.nativead.datatype

enum class POBNativeTemplateType { CUSTOM }

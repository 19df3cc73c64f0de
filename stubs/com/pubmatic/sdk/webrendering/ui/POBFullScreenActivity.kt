// Stand-in for the PubMatic OpenWrap SDK's full-screen ad activity; this stand-in renders nothing.
package com.pubmatic.sdk.webrendering.ui

import android.app.Activity

class POBFullScreenActivity : Activity()

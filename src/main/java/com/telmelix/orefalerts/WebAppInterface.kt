package com.telmelix.orefalerts

import android.content.Context
import android.webkit.JavascriptInterface
import kotlin.system.exitProcess

// Custom class to connect the web view with the Kotlin code, see webview settings (JavaScriptInterface)
class WebAppInterface  (context: Context) {

    var mContext: Context? = null

    init {
        mContext = context
    }

    /**
     * The annotation lets page script call this as DroidApp.exitApp(); it ends the whole process.
     */
    @JavascriptInterface
    fun exitApp()
    {
        exitProcess(-1)
    }

}

/*
 * Hosts a WebView that loads a remote update page once a messaging token is available, and manages
 * two wake locks around the activity lifecycle. onCreate builds both locks, sets up the action bar
 * and the WebView with JavaScript and a DroidApp bridge, then schedules ShowWeb after 200 ms.
 * ShowWeb polls the token that MyFirebaseMessagingService stores in shared preferences, reposting
 * itself every 100 ms behind a loading page until a real token appears or too many tries pass. The
 * partial lock is taken in onPause and dropped in onResume or onDestroy, while wakeDevice takes
 * the full lock and disables the keyguard.
 */
package com.telmelix.orefalerts

import android.annotation.SuppressLint
import android.app.KeyguardManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.os.PowerManager
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import java.net.URLEncoder

class MainActivity : AppCompatActivity() {
    var webview: WebView? = null
    var fullWakeLock: PowerManager.WakeLock? = null
    var partialWakeLock: PowerManager.WakeLock? = null
    /**
     * Starts as the same "empty" sentinel that getToken returns when nothing is stored, so ShowWeb
     * can compare against one value.
     */
    var token: String? = "empty"
    /**
     * Counts ShowWeb calls: the first runs at 200 ms and each retry adds 100 ms, so the error page
     * appears on call 41, roughly 4.2 s after onCreate.
     */
    var tokenCounter = 0

    /**
     * Builds both locks once; every other lock method only null-checks them, so no lock is ever
     * taken unless this has run first, as onCreate does.
     */
    @SuppressLint("InvalidWakeLockTag")

    fun createWakeLocks() {
        // Full means if the locks will wake the screen, partial won't:
        val pm = getSystemService(Context.POWER_SERVICE) as PowerManager

        // will wake the screen when acquired:
        fullWakeLock = pm.newWakeLock((PowerManager.FULL_WAKE_LOCK or
                PowerManager.ACQUIRE_CAUSES_WAKEUP),
                "FULL_WAKE_LOCK")
        // will NOT wake the screen when acquired:
        partialWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "PARTIAL_WAKE_LOCK")
    }

    /**
     * This has no timeout, so onResume or onDestroy is what releases it. Wake locks count
     * references by default, so each acquire here needs its own release.
     */
    override fun onPause() {
        super.onPause()
        if (partialWakeLock != null) {
            partialWakeLock?.acquire()
        }
    }

    override fun onResume() {
        super.onResume()
        // isHeld guards each release because releasing a wake lock that is not held throws.
        if (fullWakeLock != null && fullWakeLock!!.isHeld()) {
            fullWakeLock?.release()
        }
        if (partialWakeLock != null && partialWakeLock!!.isHeld()) {
            partialWakeLock?.release()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        if (partialWakeLock != null && partialWakeLock!!.isHeld()) {
            partialWakeLock?.release()
        }
    }

    /**
     * The full lock has ACQUIRE_CAUSES_WAKEUP, so acquiring it turns the screen on; it has no
     * timeout and only onResume releases it.
     */
    fun wakeDevice() {
        if (fullWakeLock != null) {
            fullWakeLock?.acquire()
            val keyguardManager = getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
            val keyguardLock = keyguardManager.newKeyguardLock("KEYGUARD")
            keyguardLock.disableKeyguard()        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        createWakeLocks()

        // The !! throws if the theme provides no action bar.
        supportActionBar!!.setDisplayShowHomeEnabled(true)
        supportActionBar!!.setLogo(R.mipmap.ic_launcher_oref)
        supportActionBar!!.setDisplayUseLogoEnabled(true)

        // initialize the actual layout:
        setContentView(R.layout.activity_main)

        webview = findViewById<WebView>(R.id.webview)

        // An empty WebViewClient keeps page navigation inside this WebView instead of handing URLs
        // to an external browser.
        webview!!.webViewClient = object : WebViewClient() {
        }
        webview!!.webChromeClient = WebChromeClient()
        val settings = webview!!.getSettings()
        settings.setJavaScriptEnabled(true)
        // Exposes WebAppInterface to page scripts as DroidApp; the error page's exit button calls
        // DroidApp.exitApp() through it.
        webview!!.addJavascriptInterface(WebAppInterface(this), "DroidApp")

        // Handler() binds to the main looper here, so ShowWeb and all its retries run on the UI
        // thread the WebView requires.
        Handler().postDelayed({
            ShowWeb()
        }, 200)
    }

    fun ShowWeb() {
        tokenCounter++
        token = MyFirebaseMessagingService.getToken(this)
        if (token == "empty") {
            if (tokenCounter > 40) {
                val htmlString = "<center>" +
                        "<h3 dir='rtl'><br>" +
                        "תקלה בשירותי גוגל!<br>" +
                        "אנא נסו מאוחר יותר." +
                        "</h3>" +
                        "<br>" +
                        "<br>" +
                        "<input type='button' style='font-size:18px;padding:10px;' value=' יציאה מהאפליקציה ' onclick='DroidApp.exitApp();'>" +
                        "</center>"
                webview!!.loadDataWithBaseURL(null, htmlString, "text/html", "utf-8", null);
            } else {
                val htmlString = "<center><h3 dir='rtl'><br>טוען, אנא המתן...</h3></center>"
                webview!!.loadDataWithBaseURL(null, htmlString, "text/html", "utf-8", null);
                Log.i("orefLog", "waiting for token...")
                Handler().postDelayed({
                    ShowWeb()
                }, 100)
            }

        } else {
            Log.i("orefLog", "got new token")
            val versionName = packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES).versionName
            // A random value in 0..10000 inclusive goes into flush so repeated loads get distinct
            // URLs and caches do not serve a stale page.
            val randomNum = (0..10000).random()
            // Version and token are URL-encoded since either may hold reserved characters such as
            // & or = that would split the query string.
            val url ="https://updates.example/alerts/oref-app-update.html?type=a" +
                    "&version=${URLEncoder.encode(versionName!!,"UTF-8")}" +
                    "&token=${URLEncoder.encode(token!!,"UTF-8")}" +
                    "&flush=$randomNum"
            webview!!.loadUrl(url)
        }
    }
}

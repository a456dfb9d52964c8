/*
 * Shows an incoming alert over the lock screen. Window flags and a full wake lock turn the screen
 * on, and the "message" intent extra is shown HTML-escaped in a WebView. A button in that page
 * calls back through the JavaScript bridge to end the process. A message containing either Hebrew
 * keyword closes after 10 seconds with no siren, while any other message also plays the siren
 * twice and closes after 45 seconds. createWakeLocks must run before wakeDevice, which does
 * nothing while fullWakeLock is null.
 */
package com.telmelix.orefalerts

import android.annotation.SuppressLint
import android.app.KeyguardManager
import android.content.Context
import android.media.MediaPlayer
import android.os.Bundle
import android.os.Handler
import android.os.PowerManager
import android.text.TextUtils
import android.support.v7.app.AppCompatActivity
import android.view.WindowManager
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import kotlin.system.exitProcess

class WakeActivity : AppCompatActivity()
{

    /**
     * PlayAlarm only schedules a repeat while this is 0, so each activity plays the siren exactly
     * twice: at 250 ms and again 1500 ms later.
     */
    var playCount: Int = 0                 // Number of times the alarm played
    var webview : WebView? = null              // Local web view to display the html

    var fullWakeLock   : PowerManager.WakeLock? = null   // To wake the device when the activity starts
    var partialWakeLock: PowerManager.WakeLock? = null


    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        // Set the windows state to turn on the display
        this.window.addFlags(
            WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                or WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                or WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                or WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON )

        // Create the wake locks
        createWakeLocks()

        // Set the action bar
        val actionBar = supportActionBar
        actionBar!!.setDisplayShowHomeEnabled(true)
        actionBar.setLogo(R.mipmap.ic_launcher_oref)
        actionBar.setDisplayUseLogoEnabled(true)


        // Set the content to activity_main.xml
        setContentView(R.layout.activity_main)

        // get the web view to display the html of the message
        webview = findViewById<WebView>(R.id.webview)
        webview!!.webViewClient = object : WebViewClient() {}
        webview!!.webChromeClient = WebChromeClient()
        webview!!.settings.javaScriptEnabled = true
        // The page's button calls DroidApp.exitApp(), which reaches WebAppInterface.exitApp
        // through this bridge.
        webview!!.addJavascriptInterface( WebAppInterface( this ), "DroidApp" )

        // Wake the device
        wakeDevice()
        val msg: String? = intent.getStringExtra("message")

        when (msg) {

            // With no message extra the device is still woken, but nothing is shown and no exit
            // timer is set.
            null -> {
            }

            else -> {
                // indexOf returns -1 when the keyword is absent, so either keyword anywhere in the
                // text selects the quiet 10-second branch.
                if (msg.indexOf("הודעה") > -1 || msg.indexOf("ניסוי") > -1) {
                    ShowWebMessage(msg, "הבנתי, תודה")
                    Handler().postDelayed({ exitApp() }, 10000)
                }
                else {
                    ShowWebMessage(msg, "אוקיי, נכנסתי לממד!")
                    Handler().postDelayed({ PlayAlarm() }, 250)
                    // The 45-second exit runs whether or not the siren has finished.
                    Handler().postDelayed({ exitApp() }, 45000)  // close the app after 45 seconds
                }
            }
        }


    }

    fun ShowWebMessage( message: String, btnCap : String  ) {

        // Both strings are HTML-encoded, so characters like < or & in the alert show as text
        // rather than markup.
        webview!!.loadDataWithBaseURL(null, "<center><h3 dir='rtl'><br>" + TextUtils.htmlEncode(message) + "</h3>" +
                                                "<br><br><input type='button' style='font-size:18px;padding:10px;' " +
                                                "value=' " + TextUtils.htmlEncode(btnCap) + " ' onclick='DroidApp.exitApp();'></center>",
                                                "text/html", "utf-8", null )
    }



    fun PlayAlarm() {

        val mp : MediaPlayer = MediaPlayer.create(this, R.raw.siren)!!
        // Each play gets its own MediaPlayer, which releases itself when that play completes.
        mp.setOnCompletionListener { it.release() }
        mp.start()

        if (playCount == 0) {
            playCount++
            Handler().postDelayed({ PlayAlarm() }, 1500)
        }
    }

    fun exitApp() {

        // exitProcess ends the whole process, not just the activity, so any pending handler
        // callbacks never run.
        exitProcess(-1)
    }

    @SuppressLint("InvalidWakeLockTag")
    fun createWakeLocks() {
        val powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager
        fullWakeLock = powerManager.newWakeLock(
            PowerManager.ACQUIRE_CAUSES_WAKEUP or
                PowerManager.FULL_WAKE_LOCK,
            "FULL_WAKE_LOCK"
        )
        partialWakeLock = powerManager.newWakeLock(
            PowerManager.PARTIAL_WAKE_LOCK,
            "PARTIAL_WAKE_LOCK"
        )
    }

    override fun onPause() {
        super.onPause()
        // Keeps the CPU running while the activity is in the background.
        partialWakeLock?.acquire()
    }

    override fun onResume() {
        super.onResume()
        // onResume also runs right after onCreate, so the full lock taken in wakeDevice is
        // released once the activity is visible. After that, FLAG_KEEP_SCREEN_ON keeps the display
        // on.
        if (fullWakeLock != null) {
            if (fullWakeLock!!.isHeld) {
                fullWakeLock!!.release()
            }
        }
        if (partialWakeLock != null) {
            if (partialWakeLock!!.isHeld) {
                partialWakeLock!!.release()
            }
        }
    }

    fun wakeDevice() {
        if (fullWakeLock != null) {
            fullWakeLock?.acquire()
            val manager = getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
            // Disables the keyguard through a keyguard lock from KeyguardManager, alongside the
            // window flags set in onCreate.
            val lock = manager.newKeyguardLock("KEYGUARD")
            lock.disableKeyguard()
        }
    }



}

package com.telmelix.orefalerts

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import android.webkit.WebView
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.time.Duration

/**
 * The start, not a test: runs the app with Robolectric as the phone and plays FCM's part, handing the
 * service the token -Dtoken and, given -Dbody, a push with that body. Run as in README.md; the normal
 * test run leaves it out. It stops before the app's own timed exit, which would end the JVM.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val main = Robolectric.buildActivity(activityClass(launcher), launcher).setup().get()
        val serviceName = app.packageManager.queryIntentServices(
            Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.packageName), 0)[0].serviceInfo.name
        @Suppress("UNCHECKED_CAST")
        val fcm = Robolectric.buildService(Class.forName(serviceName) as Class<FirebaseMessagingService>).create().get()
        System.getProperty("token")?.let { fcm.onNewToken(it) }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        println("MainActivity shows: " + page(main))

        val body = System.getProperty("body") ?: return
        // The phone's part: MediaPlayer.create finds the siren only once its data source is known.
        var sirens = 0
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://${app.packageName}/${R.raw.siren}"),
            ShadowMediaPlayer.MediaInfo(500, 0))
        ShadowMediaPlayer.setCreateListener { _, _ -> sirens++ }
        fcm.onMessageReceived(RemoteMessage.Builder("fcm").addData("body", body).build())
        val manager = app.getSystemService(NotificationManager::class.java)
        for (n in shadowOf(manager).allNotifications) {
            println("Notification: \"${n.extras.getCharSequence(Notification.EXTRA_TEXT)}\" on channel ${n.channelId}")
        }
        val started = shadowOf(app).nextStartedActivity
        if (started == null) {
            println("No activity started")
            return
        }
        println("Started ${started.component!!.className} with message \"${started.getStringExtra("message")}\"")
        val wake = Robolectric.buildActivity(activityClass(started), started).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000))
        println("${wake.javaClass.simpleName} shows: " + page(wake))
        println("Siren played: " + (if (sirens > 0) "yes, $sirens times" else "no"))
    }

    @Suppress("UNCHECKED_CAST")
    private fun activityClass(intent: Intent) = Class.forName(intent.component!!.className) as Class<Activity>

    private fun page(activity: Activity): String {
        val web = shadowOf(activity.findViewById<WebView>(R.id.webview))
        return web.lastLoadedUrl ?: web.lastLoadDataWithBaseURL?.data ?: "(nothing)"
    }
}

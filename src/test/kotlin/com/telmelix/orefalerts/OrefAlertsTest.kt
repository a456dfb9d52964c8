/*
 * Robolectric tests that drive MainActivity, WakeActivity and MyFirebaseMessagingService the way a
 * phone would. A push goes straight into the service, and the activity it starts is then built by
 * hand from the intent Robolectric recorded. Each check on timing goes through t0 and idleTo, so
 * delays count from when an activity was built, not from the shared looper clock. JUnit builds a
 * fresh instance for each test, so sirens and t0 start at zero every time.
 */
package com.telmelix.orefalerts

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.WindowManager
import android.webkit.WebView
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.security.Permission
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class OrefAlertsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val looper get() = shadowOf(Looper.getMainLooper())
    /**
     * Lazy, so a test that never pushes or stores a token never creates the service.
     */
    private val service by lazy { Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get() }
    private val manager get() = app.getSystemService(NotificationManager::class.java)!!
    /**
     * Every notification posted through manager during this test, in posting order.
     */
    private val notifications get() = shadowOf(manager).allNotifications
    /**
     * Counts MediaPlayer creations reported by the listener set in registerSiren.
     */
    private var sirens = 0
    /** When the last activity was built: showing it advances the clock, its posted tasks count from here. */
    private var t0 = 0L

    @Before
    fun registerSiren() {
        // MediaInfo(500, 0) gives the siren a 500 ms duration and no preparation delay, so
        // MediaPlayer.create can find and open it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://${app.packageName}/${R.raw.siren}"),
            ShadowMediaPlayer.MediaInfo(500, 0))
        ShadowMediaPlayer.setCreateListener { _, _ -> sirens++ }
    }

    private fun launchMain(): MainActivity {
        // Set before setup() runs, because tasks posted during onCreate and onResume must count
        // from this moment.
        t0 = SystemClock.uptimeMillis()
        return Robolectric.buildActivity(MainActivity::class.java,
            app.packageManager.getLaunchIntentForPackage(app.packageName)).setup().get()
    }

    private fun showWake(intent: Intent?): WakeActivity {
        t0 = SystemClock.uptimeMillis()
        return Robolectric.buildActivity(WakeActivity::class.java, intent).setup().get()
    }

    /**
     * Runs every main-looper task due by t0 + millis; for example, with t0 = 100 and the clock at
     * 350, idleTo(300) idles 50 ms.
     */
    private fun idleTo(millis: Long) = looper.idleFor(Duration.ofMillis(t0 + millis - SystemClock.uptimeMillis()))

    private fun page(activity: Activity): String? {
        val web = shadowOf(activity.findViewById<WebView>(R.id.webview))
        // Prefers a loaded URL and falls back to HTML passed to loadDataWithBaseURL; returns null
        // when the WebView was given neither.
        return web.lastLoadedUrl ?: web.lastLoadDataWithBaseURL?.data
    }

    /**
     * With a null body the message carries no data at all, which is how the empty-push case is
     * produced.
     */
    private fun push(body: String?): Intent? {
        val message = RemoteMessage.Builder("fcm")
        if (body != null) message.addData("body", body)
        service.onMessageReceived(message.build())
        // Takes the next started activity off Robolectric's queue, so each started intent is
        // returned only once; returns null if nothing was started.
        return shadowOf(app).nextStartedActivity
    }

    /**
     * Delay of the next pending main-looper task, measured from t0.
     */
    private fun nextTaskAt(): Long = looper.nextScheduledTaskTime.toMillis() - t0

    @Test
    fun mainActivityShowsLoadingThenAlertsPageOnceTokenIsStored() {
        val main = launchMain()
        assertNotNull(main.supportActionBar)
        idleTo(200)
        assertTrue(page(main)!!.contains("טוען, אנא המתן..."))
        // A slash and a plus in the token check that both come out percent-encoded in the URL.
        service.onNewToken("a/b+c")
        idleTo(300)
        val url = Regex("""https://updates\.example/alerts/oref-app-update\.html\?type=a&version=1\.0&token=a%2Fb%2Bc&flush=(\d+)""")
            .matchEntire(page(main)!!)
        assertNotNull(page(main), url)
        // Only the range of flush is checked, so any number from 0 to 10000 passes.
        assertTrue(url!!.groupValues[1].toInt() in 0..10000)
    }

    @Test
    fun withoutTokenTheErrorPageComesOnThe41stPoll() {
        val main = launchMain()
        // 40 polls have run by 4199 ms and the 41st lands exactly at 4200 ms.
        idleTo(4199)
        assertEquals(40, main.tokenCounter)
        assertTrue(page(main)!!.contains("טוען"))
        idleTo(4200)
        assertEquals(41, main.tokenCounter)
        assertTrue(page(main)!!.contains("תקלה בשירותי גוגל!") && page(main)!!.contains("onclick='DroidApp.exitApp();'"))
        // Ten more seconds with the counter still at 41 shows polling stops once the error page is
        // up.
        looper.idleFor(Duration.ofSeconds(10))
        assertEquals(41, main.tokenCounter)
    }

    @Test
    fun newTokenIsStoredForGetToken() {
        // Before any token is stored, getToken returns the text "empty".
        assertEquals("empty", MyFirebaseMessagingService.getToken(app))
        service.onNewToken("token-1")
        assertEquals("token-1", MyFirebaseMessagingService.getToken(app))
    }

    @Test
    fun messageBodyNotifiesAndShowsWakeActivityForTenSeconds() {
        val started = push("הודעה: תרגיל")!!
        assertEquals(1, notifications.size)
        assertEquals("הודעה: תרגיל", notifications[0].extras.getCharSequence(Notification.EXTRA_TEXT))
        assertEquals("orefNotif", notifications[0].channelId)
        // A plain message gives the channel white light; the alarm test expects red.
        assertEquals(0xFFFFFFFF.toInt(), manager.getNotificationChannel("orefNotif").lightColor)
        assertEquals(WakeActivity::class.java.name, started.component!!.className)
        val wake = showWake(started)
        assertTrue(page(wake)!!.contains("הודעה: תרגיל") && page(wake)!!.contains("value=' הבנתי, תודה '"))
        // The only pending task is the close at 10000 ms, and no siren runs before it.
        assertEquals(10000, nextTaskAt())
        idleTo(9999)
        assertEquals(0, sirens)
    }

    @Test
    fun alarmBodyEncodesTheBodyPlaysTheSirenTwiceAndClosesAfter45Seconds() {
        // Angle brackets and an ampersand check that the notification keeps the raw text while the
        // page escapes it.
        val body = "צבע אדום <b>שדרות</b> & עוטף"
        val started = push(body)!!
        assertEquals(body, notifications.single().extras.getCharSequence(Notification.EXTRA_TEXT))
        assertEquals(0xFFFF0000.toInt(), manager.getNotificationChannel("orefNotif").lightColor)
        val wake = showWake(started)
        assertTrue(page(wake)!!.contains("<br>צבע אדום &lt;b&gt;שדרות&lt;/b&gt; &amp; עוטף</h3>"))
        assertTrue(page(wake)!!.contains("value=' אוקיי, נכנסתי לממד! '"))
        // The siren starts at 250 ms and again at 1750 ms, 1500 ms apart; the
        // one-millisecond-early checks pin both edges.
        idleTo(249)
        assertEquals(0, sirens)
        idleTo(250)
        assertEquals(1, sirens)
        idleTo(1749)
        assertEquals(1, sirens)
        idleTo(1750)
        assertEquals(2, sirens)
        idleTo(44999)
        assertEquals(2, sirens)
        assertEquals(45000, nextTaskAt())
    }

    @Test
    fun keywordsAreCheckedInOrderAndEmptyPushesShowNothing() {
        // A WakeActivity with no message loads nothing and leaves no task pending, which is what
        // the zero duration shows.
        val empty = showWake(Intent(app, WakeActivity::class.java))
        assertNull(page(empty))
        assertEquals(Duration.ZERO, looper.nextScheduledTaskTime)
        for (body in listOf("בדיקה", "הודעה בדיקה", "ניסוי בדיקה", null)) {
            // The body is passed as the failure message, so a failure names which input let
            // something through.
            assertNull(body, push(body))
            assertEquals(body, 0, notifications.size)
        }
        val wake = showWake(push("ניסוי מערכת"))
        assertEquals(1, notifications.size)
        assertTrue(page(wake)!!.contains("הבנתי, תודה"))
    }

    @Test
    fun pagesHandDroidAppWhoseExitEndsTheApp() {
        for (activity in listOf(launchMain(), showWake(null))) {
            val droidApp = shadowOf(activity.findViewById<WebView>(R.id.webview)).getJavascriptInterface("DroidApp")
            // checkExit throws, which turns System.exit into a catchable exception;
            // checkPermission is emptied so installing and removing the manager still works.
            System.setSecurityManager(object : SecurityManager() {
                override fun checkPermission(perm: Permission) {}
                override fun checkExit(status: Int) = throw SecurityException("exit $status")
            })
            try {
                (droidApp as WebAppInterface).exitApp()
                fail("exitApp returned")
            } catch (e: SecurityException) {
                assertEquals("exit -1", e.message)
            } finally {
                // Restored even when an assertion fails, so the throwing manager does not outlive
                // this loop.
                System.setSecurityManager(null)
            }
        }
    }

    @Test
    fun wakeLocksAreHeldWhileWakingOrPausedAndReleasedOnResumeOrDestroy() {
        // Only create() runs here, so the full wake lock and the turn-screen-on flag are checked
        // before any resume.
        val controller = Robolectric.buildActivity(WakeActivity::class.java).create()
        val wake = controller.get()
        assertTrue(wake.fullWakeLock!!.isHeld)
        assertTrue(wake.window.attributes.flags and WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON != 0)
        controller.start().resume()
        assertTrue(!wake.fullWakeLock!!.isHeld)
        controller.pause()
        assertTrue(wake.partialWakeLock!!.isHeld)
        controller.resume()
        assertTrue(!wake.partialWakeLock!!.isHeld)
        val mainController = Robolectric.buildActivity(MainActivity::class.java).setup().pause()
        assertTrue(mainController.get().partialWakeLock!!.isHeld)
        assertTrue(!mainController.resume().get().partialWakeLock!!.isHeld)
        // A partial lock taken on pause must be released again by destroy, even with no resume in
        // between.
        val leftWithBack = Robolectric.buildActivity(MainActivity::class.java).setup().pause().stop().destroy()
        assertTrue(!leftWithBack.get().partialWakeLock!!.isHeld)
    }
}

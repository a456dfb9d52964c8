/*
 * Receives Firebase Cloud Messaging callbacks and turns data messages into notifications.
 * onNewToken stores each registration token in the private preferences file "_" under "fb", where
 * the companion getToken lets MainActivity read it, falling back to "empty". onMessageReceived
 * reads the payload's body and sorts it by keywords: a body with the first keyword is only logged,
 * one with either of two other keywords raises a white-light notification, and any other body
 * raises a red-light alarm notification. Both notifying paths post under the same ID, open
 * MainActivity on tap and also launch WakeActivity with the body as its "message" extra.
 */
package com.telmelix.orefalerts

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.media.RingtoneManager
import android.os.Build
import android.support.v4.app.NotificationCompat
import android.util.Log
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class MyFirebaseMessagingService : FirebaseMessagingService() {
    /**
     * apply writes to disk asynchronously but updates the in-memory preferences at once, so
     * MainActivity's next getToken poll already sees the token. A null token removes the key,
     * making getToken return "empty" again.
     */
    override fun onNewToken(s: String?) {
        super.onNewToken(s)
        Log.i("orefLog", "generates new token")
        getSharedPreferences("_", Context.MODE_PRIVATE).edit().putString("fb", s).apply()
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage?) {
        super.onMessageReceived(remoteMessage)
        if (remoteMessage == null) {
            return
        }
        Log.i("orefLog", "FROM : " + remoteMessage.from
        )
        val data = remoteMessage.data
        // data holds only the custom key/value payload; a message without a "body" key passes
        // through with nothing but log lines.
        if (data != null) {
            Log.i("orefLog", "Data : $data")
            val body = data["body"]
            if (body != null) {
                Log.i("orefLog", "Body : $body")

                // Checks run in order and indexOf > -1 is a plain substring test, so a body
                // holding both the first and the second keyword is still only logged, never
                // notified.
                if (body.indexOf("בדיקה")>-1){
                    Log.i("orefLog", "Bdika Agula")
                    //Do nothing agula test go home
                }else if (body.indexOf("הודעה")>-1 || body.indexOf("ניסוי")>-1){
                    // Notification for bodies with either of the two message keywords; it differs
                    // from the alarm branch only in light color.
                    Log.i("orefLog", "Message Notification")
                    val mNotifyMgr = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                    val soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
                    val notificationBuilder: NotificationCompat.Builder
                    val notificationIntent = Intent(this, MainActivity::class.java)
                    notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    // Tapping the notification opens MainActivity, and CLEAR_TOP removes
                    // activities stacked above an existing instance.
                    val pendingNotificationIntent =
                        PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_ONE_SHOT)
                    // Channels exist from API 26; there the channel, not the builder, decides
                    // importance, vibration, lights and DND bypass. Creating a channel whose ID
                    // already exists does not reset those settings, so they stay as first created.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        val importance = NotificationManager.IMPORTANCE_HIGH
                        val mChannel = NotificationChannel("orefNotif", "התראות פיקוד העורף", importance)
                        mChannel.description = "הודעות"
                        mChannel.enableVibration(true)
                        // Pattern values are off/on durations in ms starting with a delay: wait
                        // 50, vibrate 100, wait 100.
                        mChannel.vibrationPattern = longArrayOf(50, 100, 100)
                        mChannel.setBypassDnd(true)
                        mChannel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
                        mChannel.lightColor = Color.WHITE
                        mNotifyMgr.createNotificationChannel(mChannel)
                        notificationBuilder = NotificationCompat.Builder(this, "orefNotif")
                        // setLights(color, 10000, 0) means on for 10000 ms and off for 0 ms, a
                        // steady light; PRIORITY_MAX and these lights matter mainly below API 26,
                        // where no channel exists.
                        notificationBuilder.setAutoCancel(true)
                            .setDefaults(NotificationCompat.DEFAULT_ALL)
                            .setWhen(System.currentTimeMillis())
                            .setSmallIcon(R.drawable.notification_oref,1)
                            .setContentText(body)
                            .setSound(soundUri)
                            .setContentIntent(pendingNotificationIntent)
                            .setLights(Color.WHITE, 10000, 0)
                            .setPriority(NotificationCompat.PRIORITY_MAX)
                    } else {
                        // The builder without a channel ID serves pre-26 devices, where the
                        // builder's own priority, sound, lights and defaults take effect directly.
                        notificationBuilder = NotificationCompat.Builder(this)
                        notificationBuilder.setAutoCancel(true)
                            .setDefaults(NotificationCompat.DEFAULT_ALL)
                            .setWhen(System.currentTimeMillis())
                            .setSmallIcon(R.drawable.notification_oref,1)
                            .setContentText(body)
                            .setSound(soundUri)
                            .setContentIntent(pendingNotificationIntent)
                            .setLights(Color.WHITE, 10000, 0)
                            .setPriority(NotificationCompat.PRIORITY_MAX)
                    }
                    // A fixed ID means each new notification from either branch replaces the
                    // previous one instead of stacking.
                    val uniqueID = 1
                    mNotifyMgr.notify(uniqueID, notificationBuilder.build())
                    val intent = Intent(this, WakeActivity::class.java)
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                    // NEW_TASK is required because a Service has no task of its own to start
                    // WakeActivity into; REORDER_TO_FRONT brings an existing instance forward
                    // instead of creating another.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    intent.putExtra("message", body);
                    startActivity(intent)

                }else{
                    // Every body without any of the three keywords is treated as an alarm, built
                    // the same way as above but with red channel and notification lights.
                    Log.i("orefLog", "Oref Alarm!")
                    val mNotifyMgr = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                    val soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
                    val notificationBuilder: NotificationCompat.Builder
                    val notificationIntent = Intent(this, MainActivity::class.java)
                    notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    val pendingNotificationIntent =
                        PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_ONE_SHOT)
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        val importance = NotificationManager.IMPORTANCE_HIGH
                        val mChannel = NotificationChannel("orefNotif", "התראות פיקוד העורף", importance)
                        mChannel.description = "הודעות"
                        mChannel.enableVibration(true)
                        mChannel.vibrationPattern = longArrayOf(50, 100, 100)
                        mChannel.setBypassDnd(true)
                        mChannel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
                        mChannel.lightColor = Color.RED
                        mNotifyMgr.createNotificationChannel(mChannel)
                        notificationBuilder = NotificationCompat.Builder(this, "orefNotif")
                        notificationBuilder.setAutoCancel(true)
                            .setDefaults(NotificationCompat.DEFAULT_ALL)
                            .setWhen(System.currentTimeMillis())
                            .setSmallIcon(R.drawable.notification_oref,1)
                            .setContentText(body)
                            .setSound(soundUri)
                            .setContentIntent(pendingNotificationIntent)
                            .setLights(Color.RED, 10000, 0)
                            .setPriority(NotificationCompat.PRIORITY_MAX)
                    } else {
                        notificationBuilder = NotificationCompat.Builder(this)
                        notificationBuilder.setAutoCancel(true)
                            .setDefaults(NotificationCompat.DEFAULT_ALL)
                            .setWhen(System.currentTimeMillis())
                            .setSmallIcon(R.drawable.notification_oref,1)
                            .setContentText(body)
                            .setSound(soundUri)
                            .setContentIntent(pendingNotificationIntent)
                            .setLights(Color.RED, 10000, 0)
                            .setPriority(NotificationCompat.PRIORITY_MAX)
                    }
                    // Shares ID 1 with the message branch, so an alarm replaces a pending message
                    // notification and vice versa.
                    val uniqueID = 1
                    mNotifyMgr.notify(uniqueID, notificationBuilder.build())
                    val intent = Intent(this, WakeActivity::class.java)
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    intent.putExtra("message", body);
                    startActivity(intent)
                }
            }
        }
    }

    companion object {
        /**
         * Returns "empty" until onNewToken has stored a token; MainActivity polls this to decide
         * between its loading page and the update page.
         */
        fun getToken(context: Context): String? {
            return context.getSharedPreferences("_", Context.MODE_PRIVATE).getString("fb", "empty")
        }
    }
}

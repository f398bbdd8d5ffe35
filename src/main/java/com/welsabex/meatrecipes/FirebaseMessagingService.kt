/*
 * Receives Firebase Cloud Messaging callbacks. A message with a notification payload and a
 * non-empty title is turned into a local notification whose text is that title, or a random preset
 * message when the title is "Recipes". Tapping the notification opens the language screen if no
 * language is saved, otherwise the home screen. Token refreshes are only logged.
 */
package com.welsabex.meatrecipes

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import com.google.firebase.messaging.RemoteMessage

class FirebaseMessagingService : com.google.firebase.messaging.FirebaseMessagingService() {

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        // Messages without a notification payload, or whose title is null or empty, produce
        // nothing.
        if (remoteMessage.notification != null) {
            if (!(remoteMessage.notification?.title == "") && !(remoteMessage.notification?.title == null)) {
                sendNotification(remoteMessage.notification?.title.toString())
            }
        }

    }

    override fun onNewToken(token: String) {
        Log.d(TAG, "Refreshed token: " + token)

        sendRegistrationToServer(token)
    }

    private fun handleNow() {
        Log.d(TAG, "Short lived task is done.")
    }

    private fun sendRegistrationToServer(token: String) {
        Log.d(TAG, "sendRegistrationTokenToServer($token)")
     }

    private fun sendNotification(messageBody: String) {
        var messageBody = messageBody

        // A "Recipes" title is replaced by one of the predefined messages at random
        if (messageBody=="Recipes"){
            // The range 0..7 is inclusive, so its eight values each map to one of the eight preset
            // strings.
            when((0..7).random()){
                0->messageBody=getString(R.string.message0)
                1->messageBody=getString(R.string.message1)
                2->messageBody=getString(R.string.message2)
                3->messageBody=getString(R.string.message3)
                4->messageBody=getString(R.string.message4)
                5->messageBody=getString(R.string.message5)
                6->messageBody=getString(R.string.message6)
                7->messageBody=getString(R.string.message7)
                else->messageBody=""
            }
        }
        val pref = this.getSharedPreferences("pref", Context.MODE_PRIVATE)

        var intent: Intent
        // A missing or empty "lang" preference sends the user to LanguageActivity first.
        if (pref.getString("lang", "") == "") {
            intent = Intent(this, LanguageActivity::class.java)
        } else{
            intent = Intent(this, HomeActivity::class.java)
        }

        // CLEAR_TOP means that if the target activity is already in the task, the activities above
        // it are cleared instead of another copy being stacked on top.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // FLAG_IMMUTABLE stops other apps from changing the intent, and FLAG_ONE_SHOT lets the
        // pending intent fire only once.
        val pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_ONE_SHOT)

        // The same app_name string serves as the channel id for the builder and for the channel
        // created below, so the notification is posted on that channel.
        val channelId = getString(R.string.app_name)
        val defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        val notificationBuilder = NotificationCompat.Builder(this, channelId)
                .setSmallIcon(R.drawable.ic_restaurant_black_24dp)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(messageBody)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent)

        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Notification channels exist only from Android O onwards; on older versions the builder's
        // channel id is ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(channelId, messageBody, NotificationManager.IMPORTANCE_DEFAULT)
            notificationManager.createNotificationChannel(channel)
        }
        // Every notification uses the fixed id 0, so a new one replaces the previous notification
        // instead of stacking.
        notificationManager.notify(0, notificationBuilder.build())
    }

    companion object {

        private val TAG = "FirebaseMsgService"
    }
}

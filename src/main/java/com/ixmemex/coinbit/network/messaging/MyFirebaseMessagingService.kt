package com.ixmemex.coinbit.network.messaging

import android.util.Log
import android.app.PendingIntent
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import app.account.AccountUtil
import app.account.RewardDialogUtil
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.ixmemex.coinbit.R
import com.ixmemex.coinbit.features.HomeActivity2

class MyFirebaseMessagingService : FirebaseMessagingService() {

    private val rewardsTag = "COINBIT_REWARDS"

    private fun enqueueWorker(){

        val workRequest = OneTimeWorkRequest.Builder(MyWorker::class.java).build()
        val result = WorkManager.getInstance(this)
            .enqueue(workRequest)
            .result
    }

    private fun saveFirebaseToken(token: String) {
        Log.d("CM_MyFirebaseMsgService", "sendRegistrationTokenToServer($token)")
        AccountUtil.getInstance().saveString(applicationContext, "firebaseToken", token)
        // The flag is set to true on every save, even when the same token arrives again.
        AccountUtil.getInstance().saveBoolean(applicationContext, "firebaseTokenNew", true)
    }

    override fun onNewToken(token: String) {
        Log.d("CM_MyFirebaseMsgService", "Refreshed token: $token")

        saveFirebaseToken(token)
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        Log.d("CM_MyFirebaseMsgService", "From: ${remoteMessage.from}")

        // Check if message contains a data payload.
        if (remoteMessage.data.isNotEmpty()) {
            Log.d("CM_MyFirebaseMsgService", "Message data payload: " + remoteMessage.data)

            // Each message with data enqueues its own one-time worker.
            enqueueWorker()
        }

        // Check if message contains a notification payload.
        remoteMessage.notification?.let {
            Log.d("CM_MyFirebaseMsgService", "Message Notification Body: ${it.body}")
            // A notification with no title is no dividend.
            val isDividend = (it.title?.indexOf("Hooray", ignoreCase = true) ?: -1) >= 0
            // Drops the keyword with the character after it and the "SHIB earned" suffix, e.g.
            // "Hooray! 500 SHIB earned" gives "500"; a title that ends there gives "".
            val reward = it.title?.let { t -> t.drop(t.indexOf("Hooray", ignoreCase = true) + 7) }?.replace("SHIB earned", "")?.trim()
            val post = it.body?.replace("Task Completed: ", "")?.trim()

            // Shown on the rewards channel; a tap opens home.
            val tap = PendingIntent.getActivity(this, 0, HomeActivity2.buildLaunchIntent(this), PendingIntent.FLAG_IMMUTABLE)
            NotificationManagerCompat.from(this).notify(rewardsTag.hashCode(), NotificationCompat.Builder(this, rewardsTag)
                .setSmallIcon(R.drawable.logo).setContentTitle(it.title).setContentText(it.body)
                .setContentIntent(tap).setAutoCancel(true).build())

            if (isDividend) {
                // Only reached when the title matched, so reward is non-null; a missing body gives
                // an empty post.
                RewardDialogUtil.createReward(reward!!, post ?: "", 0)
            }
        }
    }

}

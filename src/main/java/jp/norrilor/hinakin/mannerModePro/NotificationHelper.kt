/*
 * Wraps a Context to build notifications on the low-importance "Volume" channel. The init block
 * creates that channel on construction, so every builder from notification targets a channel that
 * exists. Constructing the helper again repeats the call with the same id, which does not make a
 * second channel.
 */
package jp.norrilor.hinakin.mannerModePro

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.ContextWrapper

class NotificationHelper(base: Context?) : ContextWrapper(base) {
    private var manager: NotificationManager? = null
    private val CHANNEL_GENERAL_ID: String = "Volume"
    /**
     * Each read makes a new builder with the app name, the notify text and a small icon. The
     * caller builds and posts it.
     */
    val notification: Notification.Builder
        get() {
            val notification: Notification.Builder =
                Notification.Builder(this, CHANNEL_GENERAL_ID)
                    .setContentTitle(
                        getString(R.string.app_name)
                    )
                    .setContentText(resources.getString(R.string.notify))
                    .setSmallIcon(R.drawable.setting0000)
            return notification
        }

    init {
        val channel =
            NotificationChannel(CHANNEL_GENERAL_ID, "Volume Notifications", NotificationManager.IMPORTANCE_LOW)
        getManager()?.createNotificationChannel(channel)
    }

    /**
     * Looks up the system service once and keeps it in manager for later calls.
     */
    private fun getManager(): NotificationManager? {
        if (manager == null) {
            manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        }
        return manager
    }
}

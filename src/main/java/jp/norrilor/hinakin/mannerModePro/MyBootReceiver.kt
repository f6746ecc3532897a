/*
 * After the device finishes booting, starts VolumeListenerService as a foreground service unless a
 * service of that class is already listed as running. It then redraws every placed
 * mannerModeProWidget through updateAppWidget. Broadcasts with any other action do nothing.
 */
package jp.norrilor.hinakin.mannerModePro

import android.app.ActivityManager
import android.appwidget.AppWidgetManager
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent

class MyBootReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == Intent.ACTION_BOOT_COMPLETED) {
            if (isntMyServiceRunning(VolumeListenerService::class.java,context.applicationContext)) {
                context.applicationContext.startForegroundService(Intent(context.applicationContext, VolumeListenerService::class.java))
            }
            val appWidgetManager = AppWidgetManager.getInstance(context)
            // Gets the ids of all placed widgets of this provider. With none placed, the array is
            // empty and the loop is skipped.
            val appWidgetIds = appWidgetManager.getAppWidgetIds(
                ComponentName(
                    context,
                    mannerModeProWidget::class.java
                )
            )
            for (appWidgetId in appWidgetIds) {
                mannerModeProWidget.updateAppWidget(
                    context,
                    appWidgetManager,
                    appWidgetId
                )
            }
        }
    }

    /**
     * Returns true when no listed running service has serviceClass's name, so false means the
     * service is already up. Throws if the ActivityManager lookup gives null.
     */
    private fun isntMyServiceRunning(serviceClass: Class<*>, context: Context): Boolean {
        (context.getSystemService(Context.ACTIVITY_SERVICE)as ActivityManager?)!!.getRunningServices(Int.MAX_VALUE).let { runningServices ->
            for (runningService in runningServices) {
                if (serviceClass.name == runningService.service.className) {
                    return false
                }
            }
            return true
        }
    }
}

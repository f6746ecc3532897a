/*
 * Tests the volume listener service and the boot broadcast, using the widget's stored volume flag
 * as the visible sign of a redraw. Each test places one widget in setUp after clearing
 * MainActivity's static icon tables. The service is started through the widget's own tap
 * broadcast, and the recorded intent is then built into a real service instance, because
 * Robolectric only records start requests. Broadcasts are delivered by idling the main looper, and
 * the Bluetooth case advances the looper clock to measure a delay.
 */
package jp.norrilor.hinakin.mannerModePro

import android.app.ActivityManager
import android.app.Application
import android.app.NotificationManager
import android.appwidget.AppWidgetManager
import android.bluetooth.BluetoothDevice
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.media.AudioManager
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ServiceAndBootTest {
    private lateinit var app: Application
    /**
     * Id from the shadow AppWidgetManager. Per-widget preference keys append it to a base key.
     */
    private var widgetId = 0

    @Before
    fun setUp() {
        app = RuntimeEnvironment.getApplication()
        // These fields are static, so they are cleared here so that state from one test does not
        // reach the next.
        MainActivity.instancemap = null
        MainActivity.iconlistarray = null
        // Gives the service and the boot path exactly one widget id to redraw.
        widgetId = shadowOf(AppWidgetManager.getInstance(app)).createWidget(mannerModeProWidget::class.java, R.layout.layout1)
    }

    private fun prefs() = app.getSharedPreferences(mannerModeProWidget.prefsName, Context.MODE_PRIVATE)

    /** Every redraw of the widget writes its volume state anew, so a removed flag tells whether one happened. */
    private fun forgetRedraw() = prefs().edit().remove(mannerModeProWidget.prefsvolflag + widgetId).commit()

    /**
     * Becomes true once a redraw has written the flag again after forgetRedraw removed it.
     */
    private fun redrawn() = prefs().contains(mannerModeProWidget.prefsvolflag + widgetId)

    /** Starts the service the way the app does: the widget's tap asks Android to start it in the foreground. */
    private fun startService(): VolumeListenerService {
        // The action is CLICK_STARTSERVICE with the button code appended. The same code goes in
        // the CLICKED_BUTTON extra, together with the widget id.
        app.sendBroadcast(Intent(app, mannerModeProWidget::class.java).setAction(mannerModeProWidget.CLICK_STARTSERVICE + "mediaon")
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId).putExtra(mannerModeProWidget.CLICKED_BUTTON, "mediaon"))
        // Delivers the broadcast to the widget's receiver on the main looper.
        shadowOf(Looper.getMainLooper()).idle()
        // Only the start request is recorded. If no service was asked for, this is null and the
        // next line throws.
        val intent = shadowOf(app).nextStartedService
        assertEquals(VolumeListenerService::class.java.name, intent.component!!.className)
        // Runs create() and then onStartCommand with flags 0 and start id 1, using the intent the
        // widget sent.
        return Robolectric.buildService(VolumeListenerService::class.java, intent).create().startCommand(0, 1).get()
    }

    @Test
    fun serviceRunsInTheForegroundAndRedrawsTheWidgetOnVolumeChanges() {
        val service = startService()
        // This is non-null only if the service called startForeground during create or its first
        // start command.
        val notification = shadowOf(service).lastForegroundNotification
        assertNotNull(notification)
        assertEquals("Volume", notification.channelId)
        assertNotNull(app.getSystemService(NotificationManager::class.java).getNotificationChannel("Volume"))
        // The type is read from the service's manifest entry, not from the running instance.
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE, app.packageManager
            .getServiceInfo(ComponentName(app, VolumeListenerService::class.java), 0).foregroundServiceType)

        // The volume is set before the flag is cleared, so only the broadcast that follows can
        // write the flag again.
        app.getSystemService(AudioManager::class.java).setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0)
        forgetRedraw()
        app.sendBroadcast(Intent("android.media.VOLUME_CHANGED_ACTION"))
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(redrawn())
    }

    @Test
    fun bluetoothChangesRedrawLaterAndOtherAudioChangesAtOnce() {
        startService()
        // Each of these actions must redraw within a single idle, with no delay.
        for (action in listOf(AudioManager.RINGER_MODE_CHANGED_ACTION, "android.intent.action.HEADSET_PLUG",
                "android.media.action.HDMI_AUDIO_PLUG", "android.media.ACTION_SCO_AUDIO_STATE_UPDATED")) {
            forgetRedraw()
            app.sendBroadcast(Intent(action))
            shadowOf(Looper.getMainLooper()).idle()
            assertTrue(action, redrawn())
        }
        for (action in listOf(BluetoothDevice.ACTION_ACL_CONNECTED, BluetoothDevice.ACTION_ACL_DISCONNECTED)) {
            forgetRedraw()
            app.sendBroadcast(Intent(action))
            // 2400 ms of looper time is too little and 2500 ms is enough, so a Bluetooth redraw
            // comes more than 2400 ms and at most 2500 ms after the broadcast.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2400))
            assertFalse(action, redrawn())
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            assertTrue(action, redrawn())
        }
    }

    @Test
    fun bootStartsTheServiceAndRedrawsEveryWidget() {
        forgetRedraw()
        // The shadow ActivityManager lists no running service here, so boot must start one.
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(VolumeListenerService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        assertTrue(redrawn())
    }

    @Test
    fun bootLeavesARunningServiceAlone() {
        // Listing the service as already running makes boot skip the start but still redraw.
        val running = ActivityManager.RunningServiceInfo().apply { service = ComponentName(app, VolumeListenerService::class.java) }
        shadowOf(app.getSystemService(ActivityManager::class.java)).setServices(listOf(running))
        forgetRedraw()
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(shadowOf(app).nextStartedService)
        assertTrue(redrawn())
    }
}

/*
 * Runs as a foreground service that listens for audio-route and ringer broadcasts and turns each
 * one into a widget refresh. onStartCommand puts the service in the foreground with notification
 * id 1. It then replaces any earlier receiver with a new one for volume, ringer mode, HDMI,
 * headset, SCO and Bluetooth ACL events. Each event sends an EXTRA_VOLCHANGE broadcast to
 * mannerModeProWidget. onDestroy unregisters the current receiver, so volumeReceiver is the state
 * those two calls share.
 */
package jp.norrilor.hinakin.mannerModePro

import android.annotation.SuppressLint
import android.app.ForegroundServiceStartNotAllowedException
import android.app.Service
import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ServiceInfo
import android.media.AudioManager
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper

class VolumeListenerService : Service() {
    @SuppressLint("UnspecifiedRegisterReceiverFlag")
    override fun onStartCommand(
        intent: Intent?,
        flags: Int,
        startId: Int
    ): Int {
        val notification = NotificationHelper(this).notification
        // START_STICKY asks the system to restart the service after it is killed. It drops to
        // START_NOT_STICKY only when the system refused the foreground start.
        var ret = START_STICKY
        try {
            // From Android 14 the call must also name a foreground service type, and that type has
            // to match the one declared for the service.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                startForeground(1, notification.build())
            } else {
                startForeground(
                    1,
                    notification.build(),
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE
                )
            }
        } catch ( e: Exception) {
            // The exception class exists only from Android 12, so the version check comes first.
            // Any other exception keeps START_STICKY. In every case the receiver below is still
            // registered.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && e is ForegroundServiceStartNotAllowedException) {
                ret = START_NOT_STICKY
            }
        }

        val intentFilter = IntentFilter()
        intentFilter.addAction(VOLUME_CHANGED_ACTION)
        intentFilter.addAction(RINGER_MODE_CHANGED)
        intentFilter.addAction(ACTION_HDMI_AUDIO_PLUG)
        intentFilter.addAction(ACTION_HEADSET_PLUG)
        intentFilter.addAction(ACTION_SCO_AUDIO_STATE_UPDATED)


        intentFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED)
        intentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED)

        // The receiver of an earlier onStartCommand is let go before a new one is made.
        if (volumeReceiver != null) unregisterReceiver(volumeReceiver)
        volumeReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                if (intent.action == BluetoothDevice.ACTION_ACL_CONNECTED || intent.action == BluetoothDevice.ACTION_ACL_DISCONNECTED) {
                    // Give the audio route time to settle after a Bluetooth change
                    val mainHandler = Handler(Looper.getMainLooper())
                    // Each connect or disconnect posts its own delayed send. Two events 1 second
                    // apart therefore give two broadcasts, at 2.5 and 3.5 seconds.
                    mainHandler.postDelayed(
                        { sendVolumeChangeBroadcast() },
                        2500L
                    )
                } else {
                    sendVolumeChangeBroadcast()
                }
            }
        }

        registerReceiver(
            volumeReceiver,
            intentFilter
        )
        return ret
    }

    @SuppressLint("ForegroundServiceType")
    override fun onCreate() {
        super.onCreate()
    }

    override fun onDestroy() {
        if (volumeReceiver != null) unregisterReceiver(volumeReceiver)
        super.onDestroy()
    }

    /**
     * Stays null until the first onStartCommand. The null checks before unregisterReceiver matter
     * because unregistering a receiver that was never registered throws.
     */
    var volumeReceiver: BroadcastReceiver? = null

    @Suppress("SpellCheckingInspection")
    val VOLUME_CHANGED_ACTION: String = "android.media.VOLUME_CHANGED_ACTION"

    @Suppress("SpellCheckingInspection")
    val RINGER_MODE_CHANGED: String = AudioManager.RINGER_MODE_CHANGED_ACTION

    @Suppress("SpellCheckingInspection")
    val ACTION_SCO_AUDIO_STATE_UPDATED: String = "android.media.ACTION_SCO_AUDIO_STATE_UPDATED"

    @Suppress("SpellCheckingInspection")
    val ACTION_HEADSET_PLUG: String = "android.intent.action.HEADSET_PLUG"

    @Suppress("SpellCheckingInspection")
    val ACTION_HDMI_AUDIO_PLUG: String = "android.media.action.HDMI_AUDIO_PLUG"

    /**
     * The intent names the widget class, so only that receiver gets it, with EXTRA_VOLCHANGE as
     * the action it checks.
     */
    private fun sendVolumeChangeBroadcast() {
        val intent1 = Intent(applicationContext, mannerModeProWidget::class.java)
        intent1.action = mannerModeProWidget.EXTRA_VOLCHANGE
        sendBroadcast(intent1)
    }

    /**
     * Binding is not offered, so bindService callers get no interface.
     */
    override fun onBind(intent: Intent?): IBinder? = null
}

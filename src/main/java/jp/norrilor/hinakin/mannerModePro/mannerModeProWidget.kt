/*
 * Draws a home-screen widget of sound-mode icons and, on a tap, rewrites the ring, notification,
 * music and alarm volumes and the ringer mode. Each tap comes back to onReceive as a broadcast
 * whose action is CLICK_STARTSERVICE plus the icon code. onReceive starts VolumeListenerService if
 * needed, may snapshot the current levels with saveVols, and applies the mode through editvols.
 * updateAppWidget lays out the icons from the widget's entry in MainActivity.instancemap and
 * stores the live volume state as a four-bit flag. The "setting" icon uses that flag to pick its
 * picture and, in cycling mode, to pick the next mode through getNextmode.
 */
package jp.norrilor.hinakin.mannerModePro

import android.Manifest
import android.app.ActivityManager
import android.app.NotificationManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build
import android.os.Bundle
import android.util.DisplayMetrics
import android.widget.RemoteViews

import androidx.core.content.ContextCompat

import com.google.gson.Gson

import jp.norrilor.hinakin.mannerModePro.MainActivity.Companion.iconlistarray
import jp.norrilor.hinakin.mannerModePro.MainActivity.Companion.instancemap

import kotlin.math.min

/**
 * Implementation of App Widget functionality.
 */
class mannerModeProWidget : AppWidgetProvider() {

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        // There may be multiple widgets active, so update all of them
        for (appWidgetId in appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId)
        }
        super.onUpdate(context, appWidgetManager, appWidgetIds)
    }

    override fun onReceive(context: Context, intent1: Intent) {
        super.onReceive(context, intent1)
        // CLICK_STARTSERVICE is exactly 18 characters, so this keeps only the fixed prefix of tap
        // actions built as CLICK_STARTSERVICE plus an icon code; which icon was tapped is read
        // from the CLICKED_BUTTON extra instead.
        val filter = intent1.action?.substring(0, 18)
        if (CLICK_STARTSERVICE == filter) {
            val extras = intent1.extras
            if (extras != null) {
                val mContext = context.applicationContext
                // The service is started before any mode is applied, so it is running after every
                // tap; the running check compares class names only.
                if (isntMyServiceRunning(VolumeListenerService::class.java, mContext)) {
                    context.applicationContext.startForegroundService(
                        Intent(
                            context.applicationContext,
                            VolumeListenerService::class.java
                        )
                    )
                }
                // クリックしたwidgetのIDを取得
                val appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)
                val clickedButton = extras.getString(CLICKED_BUTTON, "invalid")

                val prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
                // 音量の選択 0:基準編集,1:絶対値編集
                val volsel = prefs.getInt(prefsvolsel + appWidgetId, 0)
                // Each mode is a fixed flag set for editvols. manner mutes ring, music and alarm
                // and vibrates; silent mutes all three with a silent ringer; release restores all
                // of them. sleep keeps only the alarm, mediaon keeps only music with vibrate, and
                // mediaoff mutes only music. In baseline mode (volsel 0), each muting mode first
                // calls saveVols, so the levels it mutes become the ones release restores; release
                // only reads the snapshot.
                when (clickedButton) {
                    "manner" -> {
                        if (volsel == 0) saveVols(context, appWidgetId)
                        editvols(context, appWidgetId, ring = false, music = false, alarm = false, vibe = true)
                    }
                    "silent" -> {
                        if (volsel == 0) saveVols(context, appWidgetId)
                        editvols(context, appWidgetId, ring = false, music = false, alarm = false, vibe = false)
                    }
                    "release" -> {
                        editvols(context, appWidgetId, ring = true, music = true, alarm = true, vibe = true)
                    }
                    "sleep" -> {
                        if (volsel == 0) saveVols(context, appWidgetId)
                        editvols(context, appWidgetId, ring = false, music = false, alarm = true, vibe = false)
                    }
                    "mediaon" -> {
                        if (volsel == 0) saveVols(context, appWidgetId)
                        editvols(context, appWidgetId, ring = false, music = true, alarm = false, vibe = true)
                    }
                    "mediaoff" -> {
                        if (volsel == 0) saveVols(context, appWidgetId)
                        editvols(context, appWidgetId, ring = true, music = false, alarm = true, vibe = true)
                    }

                    "setting" -> {
                        // Defaults to 0b1111 when no layout pass has stored a flag yet;
                        // getNextmode reads that value as the silent mode.
                        val volflag = prefs.getInt(prefsvolflag + appWidgetId, 0b1111)
                        val settingchg = prefs.getInt(prefssettingchg + appWidgetId, 0)
                        // A settingchg of 0 makes the setting icon open the settings screen for
                        // this widget; any other value turns it into a button that cycles through
                        // modes.
                        if (settingchg == 0) {
                            // 音量設定画面へ遷移
                            val i = Intent(context, MainActivity::class.java)
                            i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId) // wedgetIDを渡す
                            // NEW_TASK is needed because a broadcast receiver's context has no
                            // activity task to start the screen in.
                            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            context.startActivity(i)
                        } else {
                            // This table repeats the direct-tap table above, so a mode reached by
                            // cycling saves and applies volumes exactly as tapping its own icon
                            // would.
                            when (getNextmode(volflag, appWidgetId)) {
                                "manner" -> {
                                    if (volsel == 0) saveVols(context, appWidgetId)
                                    editvols(context, appWidgetId, ring = false, music = false, alarm = false, vibe = true)
                                }
                                "silent" -> {
                                    if (volsel == 0) saveVols(context, appWidgetId)
                                    editvols(context, appWidgetId, ring = false, music = false, alarm = false, vibe = false)
                                }
                                "release" -> {
                                    editvols(context, appWidgetId, ring = true, music = true, alarm = true, vibe = true)
                                }
                                "sleep" -> {
                                    if (volsel == 0) saveVols(context, appWidgetId)
                                    editvols(context, appWidgetId, ring = false, music = false, alarm = true, vibe = false)
                                }
                                "mediaon" -> {
                                    if (volsel == 0) saveVols(context, appWidgetId)
                                    editvols(context, appWidgetId, ring = false, music = true, alarm = false, vibe = true)
                                }
                                "mediaoff" -> {
                                    if (volsel == 0) saveVols(context, appWidgetId)
                                    editvols(context, appWidgetId, ring = true, music = false, alarm = true, vibe = true)
                                }
                            }
                        }
                    }
                }

            }
        } else if (EXTRA_VOLCHANGE == intent1.action) {
            // A volume-change broadcast redraws every placed instance of this widget, so the icons
            // and the stored volflag follow changes made outside the widget.
            val appWidgetManager = AppWidgetManager.getInstance(context)

            val componentName = ComponentName(context, mannerModeProWidget::class.java)

            val appWidgetIds = appWidgetManager.getAppWidgetIds(componentName)
            for (appWidgetId in appWidgetIds) {
                updateAppWidget(context, appWidgetManager, appWidgetId)
            }


        }
    }

    /**
     * Maps the current volume flag to the current mode's name, then returns the next usable mode
     * after it in this widget's icon order.
     */
    fun getNextmode(curmode: Int,appWidgetId: Int):String{
        var nextmode = "manner"
        // Bits are 0 silent ringer, 1 alarm at minimum, 2 music at 0, 3 ring at 0. Unlisted values
        // keep the default "manner": 0b1110 (ring 0, music 0, alarm at minimum, ringer not silent)
        // and 0b1000 both land there.
        when (curmode) {
            0b0000 -> {
                nextmode = "release"
            }
            0b0001 -> {
                nextmode = "release"
            }
            0b0010 -> {
                nextmode = "release"
            }
            0b0011 -> {
                nextmode = "release"
            }
            0b0100 -> {
                nextmode = "mediaoff"
            }
            0b0101 -> {
                nextmode = "mediaoff"
            }
            0b0110 -> {
                nextmode = "mediaoff"
            }
            0b0111 -> {
                nextmode = "mediaoff"
            }
            0b1001 -> {
                nextmode = "sleep"
            }
            0b1010 -> {
                nextmode = "mediaon"
            }
            0b1011 -> {
                nextmode = "silent"
            }
            0b1100 -> {
                nextmode = "sleep"
            }
            0b1101 -> {
                nextmode = "sleep"
            }
            0b1111 -> {
                nextmode = "silent"
            }
        }
        // With no icon list for the widget, the current mode's own name is returned, so a cycling
        // tap reapplies that mode.
        if (instancemap!=null && instancemap!![appWidgetId]!=null) {
            // 現在のモードの位置を探す(見つからなければ先頭)
            var res = 0
            // If no entry carries the current mode, res stays 0 and the search below starts at
            // index 1.
            for ((i:Int,iot)in instancemap!![appWidgetId]!!.withIndex()) {
                if (iconlistarray!![iot.myorder!!].iconcode == nextmode){
                    res = i
                    break
                }
            }
            // その次から有効なモードを探す
            res++
            if (res>=instancemap!![appWidgetId]!!.size)res = 0
            // Walks forward with wraparound and stops at the first entry that is enabled, or is
            // the current mode, and is not "setting". If no other mode is enabled, the walk comes
            // back to the current one. Example: order manner, silent, release, setting, all
            // enabled, flag 0b1110: current is manner at 0, so silent is returned.
            while (true) {
                val enable = isCodeEnabled(iconlistarray!![instancemap!![appWidgetId]!![res].myorder!!].iconcode!!,appWidgetId)
                if (enable || iconlistarray!![instancemap!![appWidgetId]!![res].myorder!!].iconcode == nextmode) {
                    if (iconlistarray!![instancemap!![appWidgetId]!![res].myorder!!].iconcode != "setting") {
                        nextmode = iconlistarray!![instancemap!![appWidgetId]!![res].myorder!!].iconcode!!
                        break
                    }
                }
                res++
                if (res >= instancemap!![appWidgetId]!!.size) res = 0
            }
        }
        return nextmode
    }

    /**
     * Returns the enable flag of the first entry whose icon code matches, or false when none does;
     * it expects instancemap to already hold an entry for the widget.
     */
    fun isCodeEnabled(code:String, appWidgetId:Int):Boolean{
        var enabled = false
        for (iot:IconOrderTable in instancemap!![appWidgetId]!!){
            if (iconlistarray!![iot.myorder!!].iconcode == code){
                enabled = iot.enable!!
                break
            }
        }
        return enabled
    }

    /**
     * Stores the present levels under the widget's "last" keys, which editvols reads in baseline
     * mode. Zero levels are skipped so a second muting tap keeps the remembered level: ring 5 is
     * saved on the first manner tap; on the next tap ring reads 0 and lastringvol stays 5.
     */
    fun saveVols(context: Context, appWidgetId: Int) {

        val mAudioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
        var fSave = false
        val editor = prefs.edit()
        // 各音量の取得
        val ringvol = mAudioManager.getStreamVolume(AudioManager.STREAM_RING)
        val notificationvol = mAudioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION)

        val audiovol = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
        val alarmvol = mAudioManager.getStreamVolume(AudioManager.STREAM_ALARM)
        val bluetoothAdapter = (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        var fBTAuduo = false
        //  bluetooth接続のAPI
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) {
            val profileState = bluetoothAdapter.getProfileConnectionState(BluetoothProfile.HEADSET)
            val isConnected = profileState == BluetoothProfile.STATE_CONNECTED ||
                    profileState == BluetoothProfile.STATE_CONNECTING
            if(isConnected)fBTAuduo = true

        }
        val devices = mAudioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
        for (device in devices) {
            // Any headphone-type output counts: wired, USB, Bluetooth A2DP/SCO, or BLE headset.
            // Music volume is then kept in a separate headset slot, so speaker and headset levels
            // do not overwrite each other.
            if (device.type == AudioDeviceInfo.TYPE_BLE_HEADSET
                || device.type == AudioDeviceInfo.TYPE_USB_HEADSET
                || device.type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES
                || device.type == AudioDeviceInfo.TYPE_WIRED_HEADSET
                || device.type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP
                || device.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO
            ) {
                fBTAuduo = true
            }
        }
        if (ringvol>0) {
            editor.putInt(prefslastRingVol + appWidgetId, ringvol)
            fSave = true
        }

        if (notificationvol>0) {
            editor.putInt(prefslastNotificationVol + appWidgetId, notificationvol)
            fSave = true
        }


        // Speaker and headset music levels go to separate keys; editvols runs the same headset
        // detection to decide which one to restore.
        if (audiovol>0) {
            // bluetooth headset 接続の場合とそれ以外の場合で変える
            if (fBTAuduo){
                editor.putInt(prefslastHeadsetVol + appWidgetId, audiovol)
            }else{
                editor.putInt(prefslastAudioVol + appWidgetId, audiovol)
            }
            fSave = true
        }


        // On P and later the alarm stream cannot go below getStreamMinVolume, so a level at that
        // floor counts as muted and is not saved, just like a 0 elsewhere.
        if (if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                alarmvol>mAudioManager.getStreamMinVolume(AudioManager.STREAM_ALARM)
            } else {
                alarmvol>0
            }) {
            editor.putInt(prefslastAlarmVol + appWidgetId, alarmvol)
            fSave = true
        }
        // The editor is applied only when at least one key was written, so a fully muted state
        // writes nothing.
        if (fSave) {
            editor.apply()
        }
    }

    /**
     * Sets ring and notification, music and alarm to their remembered levels or to off, then sets
     * the ringer mode. It returns false without touching audio when the needed levels are missing,
     * and true after applying them.
     */
    fun editvols(context: Context, appWidgetId: Int, ring:Boolean,music:Boolean,alarm:Boolean,vibe:Boolean):Boolean{
        val mAudioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager

        val prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
        val volsel = prefs.getInt(prefsvolsel + appWidgetId, 0)
        // This floor is the "off" level for the alarm, since it cannot be set lower on P and
        // later.
        val alarmMin = if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            mAudioManager.getStreamMinVolume(AudioManager.STREAM_ALARM)
        } else {
            0
        }
        var ringvol:Int
        var notificationvol:Int
        var audiovol:Int
        var headsetvol:Int
        var alarmvol:Int
        val bluetoothAdapter = (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        var fBTAuduo = false
        //  bluetooth接続のAPI
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) {
            val profileState = bluetoothAdapter.getProfileConnectionState(BluetoothProfile.HEADSET)
            val isConnected = profileState == BluetoothProfile.STATE_CONNECTED ||
                    profileState == BluetoothProfile.STATE_CONNECTING
            if(isConnected)fBTAuduo = true

        }
        // Same headset test as in saveVols; the two must stay in step so the slot restored is the
        // slot that was saved.
        val devices = mAudioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
        for (device in devices) {
            if (device.type == AudioDeviceInfo.TYPE_BLE_HEADSET
                || device.type == AudioDeviceInfo.TYPE_USB_HEADSET
                || device.type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES
                || device.type == AudioDeviceInfo.TYPE_WIRED_HEADSET
                || device.type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP
                || device.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO
            ) {
                fBTAuduo = true
            }
        }

        // 基準音量のとき呼び出される。
        if (volsel == 0) {
            // Used when nothing was saved: half of the maximum for ring, notification and alarm,
            // and a quarter for music, with headset falling back to the speaker level. Example:
            // ring max 7 gives 7 / 2 = 3.
            ringvol = prefs.getInt(prefslastRingVol + appWidgetId, mAudioManager.getStreamMaxVolume(AudioManager.STREAM_RING) / 2)
            notificationvol = prefs.getInt(prefslastNotificationVol + appWidgetId, mAudioManager.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION) / 2)
            audiovol = prefs.getInt(prefslastAudioVol + appWidgetId, mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 4)
            headsetvol = prefs.getInt(prefslastHeadsetVol + appWidgetId, audiovol)
            alarmvol = prefs.getInt(prefslastAlarmVol + appWidgetId, mAudioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM) / 2)

        }else{
            // 絶対音量のとき呼び出される。
            ringvol = prefs.getInt(prefsRingVol + appWidgetId, -1)
            notificationvol = prefs.getInt(prefsNotificationVol + appWidgetId, -1)
            audiovol = prefs.getInt(prefsAudioVol + appWidgetId, -1)
            headsetvol = prefs.getInt(prefsHeadsetVol + appWidgetId, audiovol)
            alarmvol = prefs.getInt(prefsAlarmVol + appWidgetId, -1)
            // If any per-widget absolute level is missing, all five are reread from the
            // un-suffixed global keys. In that fallback the headset level also comes from the
            // audiovol key, so both music slots get the same value.
            if(ringvol<0 || audiovol<0 || headsetvol<0 || alarmvol<0) {
                // マイグレート対応
                ringvol = prefs.getInt(prefsRingVol, -1)
                notificationvol = prefs.getInt(prefsNotificationVol, -1)
                audiovol = prefs.getInt(prefsAudioVol, -1)
                headsetvol = prefs.getInt(prefsAudioVol, audiovol)
                alarmvol = prefs.getInt(prefsAlarmVol, -1)
            }
        }

        // -1 marks a level never stored; in baseline mode the defaults above keep these
        // non-negative, so this mostly stops absolute mode before any stream changes.
        if (ringvol<0 || audiovol<0 || (volsel != 0 && headsetvol<0) || alarmvol<0){
            // 音量が設定されていなければ何もしない
            return false
        }
        // notification Policyをチェックするため
        val mNotificationManager = context.applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // 着信音、通知音の操作

        if (ring) {
            // Flags 0 change the level without showing the volume panel or playing a sound.
            mAudioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, notificationvol, 0)
            mAudioManager.setStreamVolume(AudioManager.STREAM_RING, ringvol, 0)
        } else {
            mAudioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 0, 0)
            mAudioManager.setStreamVolume(AudioManager.STREAM_RING, 0, 0)
        }
        // 音楽(再生音)の操作
        if (music) {
            // The headset level is used when a Bluetooth headset profile or any headphone-type
            // output was detected above.
            if(fBTAuduo) {
                mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, headsetvol, 0)
            }else{
                mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audiovol, 0)
            }
        } else mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0)
        // アラームの操作
        if (alarm) mAudioManager.setStreamVolume(AudioManager.STREAM_ALARM, alarmvol, 0) else mAudioManager.setStreamVolume(AudioManager.STREAM_ALARM, alarmMin, 0)
        // Ringerモードの操作
        if (vibe) {
            // 着信音ありなら通常モード、なしならバイブ
            if (mNotificationManager.isNotificationPolicyAccessGranted){
                // Ringer changes are made only with notification policy access, which the platform
                // can require for them. They come after the stream volumes, so the mode chosen
                // here is the last change made.
                if (ring) mAudioManager.ringerMode = AudioManager.RINGER_MODE_NORMAL
                else mAudioManager.ringerMode = AudioManager.RINGER_MODE_VIBRATE
            }
        } else {
            // 着信音なしならサイレントモード
            if (mNotificationManager.isNotificationPolicyAccessGranted and !ring)
                // No mode in onReceive passes vibe false with ring true; that combination would
                // leave the ringer mode as it is.
                mAudioManager.ringerMode = AudioManager.RINGER_MODE_SILENT
        }

        return true
    }

    /**
     * If no widget remains placed, placed is empty, all() returns true, and the service is stopped
     * as well.
     */
    override fun onDeleted(context: Context?, appWidgetIds: IntArray?) {
        super.onDeleted(context, appWidgetIds)
        // The shared service is stopped only when no other widget of this app is still placed.
        val placed = AppWidgetManager.getInstance(context).getAppWidgetIds(ComponentName(context!!, mannerModeProWidget::class.java))
        if (placed.all { appWidgetIds?.contains(it) == true }) context.applicationContext.stopService(
            Intent(
                context.applicationContext,
                VolumeListenerService::class.java
            )
        )
    }


    /**
     * A resize changes the minimum width and maximum height that the layout uses, so the icons are
     * laid out again.
     */
    override fun onAppWidgetOptionsChanged(context: Context?, appWidgetManager: AppWidgetManager?,appWidgetId: Int, newOptions: Bundle?) {
        if (context != null && appWidgetManager != null) {
            updateAppWidget(context, appWidgetManager, appWidgetId)
        }
    }

    /**
     * True means no running service has this class name; the match is on the class name string
     * only.
     */
    private fun isntMyServiceRunning(serviceClass: Class<*>, context: Context): Boolean {
        val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        for (info in manager.getRunningServices(Int.MAX_VALUE))
        {
            if (serviceClass.name == info.service.className) {
                return false
            }
        }
        return true
    }

    /**
     * Per-widget keys are these names with the widget id appended, such as "volsel" plus 12 giving
     * "volsel12"; the bare names are read as global fallbacks.
     */
    companion object {
        const val prefsName = "jp.norrilor.hinakin.mannerModePro.MainActivity"
        /**
         * The prefs*Vol keys hold the fixed levels used when volsel is 1; the prefslast*Vol keys
         * below hold the snapshot written by saveVols for volsel 0.
         */
        const val prefsRingVol = "ringvol"
        const val prefsNotificationVol = "notificationvol"
        const val prefsAudioVol = "audiovol"
        const val prefsHeadsetVol = "headsetvol"
        const val prefsAlarmVol = "alarmvol"
        const val prefslastRingVol = "lastringvol"
        const val prefslastNotificationVol = "lastnotificationvol"
        const val prefslastAudioVol = "lastaudiovol"
        const val prefslastHeadsetVol = "lastheadsetvol"
        const val prefslastAlarmVol = "lastalarmvol"
        const val prefsvolsel = "volsel"
        const val prefsMargin = "margin"
        const val prefsvertical = "vertical"
        const val prefsIconOrderTable = "iconorder"
        const val prefssettingchg = "settingchg"
        const val prefsvolflag = "volflag"
        /**
         * Its length of 18 must match the substring length in onReceive, which keeps only this
         * prefix of tap actions.
         */
        const val CLICK_STARTSERVICE = "CLICK_STARTSERVICE"
        const val CLICKED_BUTTON = "CLICKED_BUTTON"
        /**
         * Action of the broadcast that makes onReceive redraw every instance of the widget.
         */
        const val EXTRA_VOLCHANGE = "jp.norrilor.hinakin.mannerModePro.EXTRA_VOLCHANGE"



        /**
         * Builds the whole widget from stored settings, the widget size and live audio state, and
         * saves the resulting volume flag for getNextmode.
         */
        fun updateAppWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
            // Initialization
            val origin = context.applicationContext
            MainActivity.makeIconList(origin)
            val gson = Gson()
            val prefs = context.getSharedPreferences(prefsName,Context.MODE_PRIVATE)
            val editor = prefs.edit()
            // Makes sure the shared map has a list for this widget before the order is loaded into
            // it.
            if (MainActivity.instancemap == null){
                MainActivity.instancemap = HashMap()
                MainActivity.instancemap!![appWidgetId] = arrayListOf()
            } else {
                MainActivity.instancemap?.computeIfAbsent(appWidgetId) { ArrayList() }
            }
            // The icon order is looked up in three steps: the per-widget key, then the global key,
            // and last a default list.
            var iotJson = prefs.getString(prefsIconOrderTable+appWidgetId,null)
            if (iotJson==null) iotJson = prefs.getString(prefsIconOrderTable,null)
            // The default list has every icon enabled, in iconlistarray order, and is saved under
            // this widget's key.
            if (iotJson==null){
                MainActivity.instancemap?.get(appWidgetId)?.clear()
                for (i in iconlistarray!!.indices) {
                    MainActivity.instancemap?.get(appWidgetId)?.add(IconOrderTable(i,true))
                }
                editor.putString(prefsIconOrderTable+appWidgetId,gson.toJson(MainActivity.instancemap?.get(appWidgetId))).apply()
            } else {
                MainActivity.instancemap?.put(appWidgetId,(gson.fromJson(iotJson,IconOrderTableListType().type)))
                if (MainActivity.instancemap?.get(appWidgetId)!=null) {
                    // Re-saving copies an order inherited from the global key into this widget's
                    // own key.
                    editor.putString(prefsIconOrderTable+appWidgetId, gson.toJson(MainActivity.instancemap?.get(appWidgetId)))
                        .apply()
                }
            }
            // Each enabled icon counts toward the number of columns before any wrapping.
            var numofchild = 0
            for (io in MainActivity.instancemap?.get(appWidgetId)!!) {
                if (io.enable!! ) numofchild++
            }
            // margin is a percentage of each icon cell spent as padding; the default is 10.
            var margin = prefs.getInt(prefsMargin+ appWidgetId, -1)
            if (margin<0){
                margin = prefs.getInt(prefsMargin, 10)
                editor.putInt(prefsMargin+ appWidgetId, margin).apply()
            }
            // 最低幅、最大高さを取得する
            val options = appWidgetManager.getAppWidgetOptions(appWidgetId)
            // The minimum width and maximum height from the options are used, matching the comment
            // above.
            val minWidth = dp2px(options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH), context).toInt()
            // Option sizes come in dp and are converted to pixels so they match the bitmap sizes
            // below.
            val maxHeight = dp2px(options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT), context).toInt()
            var row = 1
            var vertical = prefs.getInt(prefsvertical+ appWidgetId, -1)
            if (vertical<0) vertical = prefs.getInt(prefsvertical, 0) // マイグレート対応
            var numofline = numofchild
            var settingc = prefs.getInt(prefssettingchg+ appWidgetId, -1)
            if (settingc<0) settingc = prefs.getInt(prefssettingchg, 0) // マイグレート対応
            // Cycling mode shows only the setting icon, so the layout has one column.
            if (settingc==1) numofline =1
            if (vertical == 1){
                // 1段あたりの幅が次の段数での高さより小さい間、段数を増やす
                val numoficon = numofline
                var lastline = numofline
                var lastrow = row
                // Rows are added while a column would be narrower than a row at the next row
                // count, and each step sets columns to ceil(icons / rows). Example: 6 icons, 300 x
                // 400 px: 300/6=50 < 200 gives 3 columns and 2 rows; 100 < 133 gives 2 columns and
                // 3 rows; 150 < 100 fails, so the loop stops.
                while (minWidth / numofline < maxHeight / (row + 1)) {
                    var noi = numoficon/(row+1)
                    val huken = if (numoficon%(row+1)>0)1 else 0
                    noi = (noi + huken)
                    // If the last step left the column count unchanged, the row is dropped.
                    // Example: 4 icons, 120 x 200 px: 2 columns at 2 rows, then 60 < 66 still
                    // gives 2 columns at 3 rows, so row returns to 2.
                    lastline = numofline
                    numofline = noi
                    lastrow = row
                    row++
                }
                // 最後に増やした段で1段あたりの個数が減らなければ段数を戻す
                if (numofline == lastline) row = lastrow
            }
            // アイコン1個分の大きさ
            val h1 = min(maxHeight/ row, minWidth/ numofline)
            // With the 6-icon example, h1 = min(400/3, 300/2) = 133. A margin of 10 gives size
            // 119, pad 13 and cell 132.
            val size = h1* (100-margin)/100
            val pad = h1 * margin / 100
            val views: RemoteViews
            // The number of columns picks the layout resource; seven or more columns all use
            // layout7.
            when (numofline) {
                1 -> views = RemoteViews(context.packageName,R.layout.layout1)
                2 -> views = RemoteViews(context.packageName,R.layout.layout2)
                3 -> views = RemoteViews(context.packageName,R.layout.layout3)
                4 -> views = RemoteViews(context.packageName,R.layout.layout4)
                5 -> views = RemoteViews(context.packageName,R.layout.layout5)
                6 -> views = RemoteViews(context.packageName,R.layout.layout6)
                else -> {
                    views = RemoteViews(context.packageName,R.layout.layout7)
                }
            }
            // Clearing the container first means it holds only the children added in the loop
            // below.
            views.removeAllViews(R.id.icon0)
            val cell = size + pad
            // The left and top padding centre the grid. In the example, left is (300 - 2*132) / 2
            // = 18 and top is (400 - 3*132) / 2 = 2.
            views.setViewPadding(R.id.icon0,
                (minWidth - numofline * cell) / 2, (maxHeight - row * cell) / 2,0,0)
            val avm: AudioManager
            avm = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            val ringV = avm.getStreamVolume(AudioManager.STREAM_RING)
            val musicV = avm.getStreamVolume(AudioManager.STREAM_MUSIC)
            val almV = avm.getStreamVolume(AudioManager.STREAM_ALARM)
            val aMin = if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                avm.getStreamMinVolume(AudioManager.STREAM_ALARM)
            } else {
                0
            }
            // bit0:サイレント, bit1:アラーム最小, bit2:音楽0, bit3:着信音0
            val silentmode = if (avm.ringerMode==AudioManager.RINGER_MODE_SILENT) 1 else 0
            val alarmsleep = (if (almV==aMin) 1 else 0)
            val mediaoff = if (musicV==0) 1 else 0
            val ringzero = if (ringV==0) 1 else 0
            // Example: silent ringer, alarm at its minimum, music 0 and ring 0 give 1+2+4+8 = 15,
            // that is 0b1111.
            val volflag = silentmode + alarmsleep*2 + mediaoff*4 + ringzero*8
            // Stored per widget so that a later cycling tap in onReceive can read the state shown
            // at this redraw.
            editor.putInt(prefsvolflag+ appWidgetId, volflag).apply()
            for (it in MainActivity.instancemap?.get(appWidgetId)!!) {
                // 切替モードのときは設定アイコンだけを表示する
                if (!(it.enable!! && settingc == 0)) {
                    // In normal mode only enabled icons are shown. In cycling mode (settingchg 1)
                    // only the setting icon is shown, whether or not it is enabled.
                    if (settingc != 1) continue
                    if (iconlistarray!![it.myorder!!].iconcode != "setting") continue
                }
                // createBitmap rejects sizes of zero or less, so a widget too small for a cell
                // gets no icons.
                if (cell <= 0) continue
                val mIcon: Bitmap
                mIcon = Bitmap.createBitmap(cell, cell,Bitmap.Config.ARGB_8888)
                val c = Canvas(mIcon)
                var d:Drawable? = null

                if (iconlistarray!![it.myorder!!].iconcode == "setting") {
                // Each of the sixteen flag values has its own setting picture; 0b0000 is reached
                // through the else branch.
                when (volflag) {
                    0b0101 -> {
                        d = ContextCompat.getDrawable(origin,R.drawable.setting0101)
                    }
                    0b0110 -> {
                        d = ContextCompat.getDrawable(origin,R.drawable.setting0110)
                    }
                    0b0111 -> {
                        d = ContextCompat.getDrawable(origin,R.drawable.setting0111)
                    }
                    0b0100 -> {
                        d = ContextCompat.getDrawable(origin,R.drawable.setting0100)
                    }
                    0b0010 -> {
                        d = ContextCompat.getDrawable(origin,R.drawable.setting0010)
                    }
                    0b0011 -> {
                        d = ContextCompat.getDrawable(origin,R.drawable.setting0011)
                    }
                    0b0001 -> {
                        d = ContextCompat.getDrawable(origin,R.drawable.setting0001)
                    }
                    0b1111 ->{
                        d = ContextCompat.getDrawable(origin,R.drawable.setting1111)
                    }
                    0b1011 ->{
                        d = ContextCompat.getDrawable(origin,R.drawable.setting1011)
                    }
                    0b1010 ->{
                        d = ContextCompat.getDrawable(origin,R.drawable.setting1010)
                    }
                    0b1110 ->{
                        d = ContextCompat.getDrawable(origin,R.drawable.setting1110)
                    }
                    0b1101 ->{
                        d = ContextCompat.getDrawable(origin,R.drawable.setting1101)
                    }
                    0b1100 ->{
                        d = ContextCompat.getDrawable(origin,R.drawable.setting1100)
                    }
                    0b1001 ->{
                        d = ContextCompat.getDrawable(origin,R.drawable.setting1001)
                    }
                    0b1000 ->{
                        d = ContextCompat.getDrawable(origin,R.drawable.setting1000)
                    }
                    else -> {
                        d = ContextCompat.getDrawable(origin,R.drawable.setting0000)
                    }
                }
                } else {
                    d = iconlistarray!![it.myorder!!].icondrawable!!
                }

                // The drawable sits pad/2 in from the top-left of its cell-sized bitmap, which
                // centres it give or take a pixel.
                if (d!=null)d.setBounds(pad / 2, pad / 2, size + pad / 2, size + pad / 2)
                if (d!=null)d.draw(c)
                val child = RemoteViews(context.packageName,R.layout.child)
                child.setImageViewBitmap(R.id.imageViewChild,mIcon)
                val intent = Intent(context,mannerModeProWidget::class.java)
                // Every icon shares the request code appWidgetId. PendingIntent matching compares
                // actions but not extras, so appending the icon code keeps one separate
                // PendingIntent per icon.
                intent.action= CLICK_STARTSERVICE+iconlistarray!![it.myorder!!].iconcode
                intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
                intent.putExtra(CLICKED_BUTTON,iconlistarray!![it.myorder!!].iconcode)
                // Android 12以降はFLAG_MUTABLEを付ける
                val pendingIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    // FLAG_UPDATE_CURRENT replaces the extras of a matching existing PendingIntent
                    // with this intent's widget id and icon code.
                    PendingIntent.getBroadcast(context, appWidgetId, intent, PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
                } else {
                    PendingIntent.getBroadcast(context, appWidgetId, intent, PendingIntent.FLAG_IMMUTABLE)
                }
                child.setOnClickPendingIntent(R.id.imageViewChild,pendingIntent)
                child.setViewPadding(R.id.imageViewChild,0,0,0,0)
                views.addView(R.id.icon0,child)

            }
            // Instruct the widget manager to update the widget
            appWidgetManager.updateAppWidget(appWidgetId, views)
        }


        /**
         * Scales by densityDpi over the 160 dpi baseline, so 100 dp at 480 dpi gives 300 px.
         */
        private fun dp2px(dp: Int, context: Context): Float {
            val dm = context.resources.displayMetrics
            return dp.toFloat() * dm.densityDpi / DisplayMetrics.DENSITY_DEFAULT
        }



    }
}

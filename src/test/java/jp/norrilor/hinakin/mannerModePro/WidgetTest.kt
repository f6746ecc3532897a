/*
 * Tests the home-screen widget: its icon grid as the shadow AppWidgetManager renders it, and the
 * volume and ringer changes its icon taps make. A widget is placed with createWidget and sized
 * through updateAppWidgetOptions, which the tests also use to force a redraw. Drawn icons are
 * identified by their centre-pixel colour compared with the drawable resources. Taps go to the
 * rendered views, so the widget's pending intents arrive as broadcasts, delivered by idling the
 * main looper. Do Not Disturb access is granted and MainActivity's static tables are reset first,
 * because tap() reads each widget's icon table from MainActivity.instancemap.
 */
package jp.norrilor.hinakin.mannerModePro

import android.app.Application
import android.app.NotificationManager
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.media.AudioManager
import android.os.Bundle
import android.os.Looper
import android.widget.GridLayout
import android.widget.ImageView
import androidx.core.content.ContextCompat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class WidgetTest {
    private lateinit var app: Application
    private lateinit var manager: AppWidgetManager
    private lateinit var audio: AudioManager
    /**
     * Icon codes indexed by myorder. tap() maps the widget's icon table through this list.
     */
    private val order = listOf("release", "manner", "setting", "sleep", "silent", "mediaoff", "mediaon")

    @Before
    fun setUp() {
        app = RuntimeEnvironment.getApplication()
        manager = AppWidgetManager.getInstance(app)
        audio = app.getSystemService(AudioManager::class.java)
        MainActivity.instancemap = null
        MainActivity.iconlistarray = null
        // Granted here so ringer changes are allowed. One test revokes it.
        shadowOf(app.getSystemService(NotificationManager::class.java)).setNotificationPolicyAccessGranted(true)
    }

    private fun prefs() = app.getSharedPreferences(mannerModeProWidget.prefsName, Context.MODE_PRIVATE)

    /** Places a widget and gives it a size, as a launcher does. */
    private fun place(widthDp: Int = 280, heightDp: Int = 60): Int {
        val id = shadowOf(manager).createWidget(mannerModeProWidget::class.java, R.layout.layout1)
        resize(id, widthDp, heightDp)
        return id
    }

    private fun resize(id: Int, widthDp: Int, heightDp: Int) = manager.updateAppWidgetOptions(id, Bundle().apply {
        putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, widthDp)
        putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, heightDp)
    })

    private fun grid(id: Int) = shadowOf(manager).getViewFor(id).findViewById<GridLayout>(R.id.icon0)

    /**
     * Grid children are the drawn icons, enabled ones only, in display order.
     */
    private fun icon(id: Int, index: Int) = ((grid(id).getChildAt(index) as ImageView).drawable as BitmapDrawable).bitmap

    private fun colour(bitmap: Bitmap) = bitmap.getPixel(bitmap.width / 2, bitmap.height / 2)

    /**
     * Renders a resource at 48x48 to get the centre colour a drawn icon should match.
     */
    private fun drawableColour(res: Int): Int {
        val bitmap = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888)
        ContextCompat.getDrawable(app, res)!!.apply { setBounds(0, 0, 48, 48) }.draw(Canvas(bitmap))
        return colour(bitmap)
    }

    /** Taps an icon of the placed widget: its PendingIntent reaches mannerModeProWidget as a broadcast. */
    private fun tap(id: Int, code: String) {
        // Disabled icons are not drawn, so the grid index is the code's position among enabled
        // entries only.
        val shown = MainActivity.instancemap!![id]!!.filter { it.enable!! }.map { order[it.myorder!!] }
        grid(id).getChildAt(shown.indexOf(code)).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Headset volume is not part of this check.
     */
    private fun volumes() = listOf(AudioManager.STREAM_RING, AudioManager.STREAM_NOTIFICATION, AudioManager.STREAM_MUSIC,
        AudioManager.STREAM_ALARM).map { audio.getStreamVolume(it) }

    private fun setVolumes(ring: Int, notification: Int, music: Int, alarm: Int) {
        audio.setStreamVolume(AudioManager.STREAM_RING, ring, 0)
        audio.setStreamVolume(AudioManager.STREAM_NOTIFICATION, notification, 0)
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, music, 0)
        audio.setStreamVolume(AudioManager.STREAM_ALARM, alarm, 0)
    }

    @Test
    fun widgetDrawsTheEnabledIconsInOrderSizedFromItsOptions() {
        setVolumes(6, 5, 9, 4)
        val id = place(280, 60)
        // Seven icons in one row at width 280 make each icon bitmap 280 / 7 = 40 wide.
        assertEquals(7, grid(id).columnCount)
        assertEquals(7, grid(id).childCount)
        assertEquals(40, icon(id, 0).width)
        val pictures = listOf(R.drawable.volumeup, R.drawable.volumeoff, R.drawable.setting0000, R.drawable.sleep,
            R.drawable.silent, R.drawable.nomusic, R.drawable.music1)
        assertEquals(pictures.map { drawableColour(it) }, (0 until 7).map { colour(icon(id, it)) })

        // Disabling the first icon, saving the table under this widget's key and resizing to 300
        // leaves six columns, each 300 / 6 = 50 wide.
        MainActivity.instancemap!![id]!![0].enable = false
        prefs().edit().putString(mannerModeProWidget.prefsIconOrderTable + id, com.google.gson.Gson().toJson(MainActivity.instancemap!![id])).commit()
        resize(id, 300, 60)
        assertEquals(6, grid(id).columnCount)
        assertEquals(drawableColour(R.drawable.volumeoff), colour(icon(id, 0)))
        assertEquals(50, icon(id, 0).width)
    }

    @Test
    fun verticalModeAddsRowsWhileIconsWouldBeTallerThanWide() {
        val id = place(280, 60)
        // Vertical mode on. At 100 x 200, the seven icons go into two columns, which is four rows,
        // so each cell is 50 wide and 50 high.
        prefs().edit().putInt(mannerModeProWidget.prefsvertical + id, 1).commit()
        resize(id, 100, 200)
        assertEquals(2, grid(id).columnCount)
        assertEquals(7, grid(id).childCount)
    }

    @Test
    fun modeIconsSaveThenRestoreVolumesInReferenceMode() {
        // In the default mode, mode taps keep the current volumes so that later taps can bring
        // them back.
        val id = place()
        setVolumes(6, 5, 9, 4)
        tap(id, "manner")
        assertEquals(listOf(0, 0, 0, 0), volumes())
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.ringerMode)
        tap(id, "release")
        assertEquals(listOf(6, 5, 9, 4), volumes())
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.ringerMode)

        tap(id, "silent")
        assertEquals(listOf(0, 0, 0, 0), volumes())
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.ringerMode)
        // Each tap starts from the state the previous tap left. Sleep after silent restores only
        // the alarm, media-on only music, and media-off everything but music.
        tap(id, "sleep")
        assertEquals(listOf(0, 0, 0, 4), volumes())
        tap(id, "mediaon")
        assertEquals(listOf(0, 0, 9, 0), volumes())
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.ringerMode)
        tap(id, "mediaoff")
        assertEquals(listOf(6, 5, 0, 4), volumes())
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.ringerMode)
    }

    @Test
    fun absoluteModeUsesTheConfiguredVolumesFallingBackToTheSharedKeys() {
        val id = place()
        setVolumes(1, 1, 1, 1)
        // Volume mode 1 takes volumes from stored settings instead of saved current ones.
        prefs().edit().putInt(mannerModeProWidget.prefsvolsel + id, 1).commit()
        tap(id, "release")
        // With no value stored under either key, the tap leaves every stream as it was.
        assertEquals("nothing stored, nothing changed", listOf(1, 1, 1, 1), volumes())

        prefs().edit().putInt(mannerModeProWidget.prefsRingVol, 3).putInt(mannerModeProWidget.prefsNotificationVol, 2)
            .putInt(mannerModeProWidget.prefsAudioVol, 5).putInt(mannerModeProWidget.prefsAlarmVol, 7).commit()
        tap(id, "release")
        assertEquals(listOf(3, 2, 5, 7), volumes())

        // Keys with the widget id override the shared ones. Headset is stored too, but the music
        // value checked below comes from the audio key.
        prefs().edit().putInt(mannerModeProWidget.prefsRingVol + id, 6).putInt(mannerModeProWidget.prefsNotificationVol + id, 4)
            .putInt(mannerModeProWidget.prefsAudioVol + id, 10).putInt(mannerModeProWidget.prefsHeadsetVol + id, 6)
            .putInt(mannerModeProWidget.prefsAlarmVol + id, 5).commit()
        tap(id, "manner")
        // In this mode a mode tap does not save a last ring volume.
        assertEquals(-1, prefs().getInt(mannerModeProWidget.prefslastRingVol + id, -1))
        tap(id, "release")
        assertEquals(listOf(6, 4, 10, 5), volumes())
    }

    @Test
    fun ringerModeChangesOnlyWithDoNotDisturbAccess() {
        val id = place()
        setVolumes(6, 5, 9, 4)
        // With access revoked, volumes still drop to 0 but the ringer mode is left as it was.
        shadowOf(app.getSystemService(NotificationManager::class.java)).setNotificationPolicyAccessGranted(false)
        audio.ringerMode = AudioManager.RINGER_MODE_NORMAL
        tap(id, "silent")
        assertEquals(listOf(0, 0, 0, 0), volumes())
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.ringerMode)
    }

    @Test
    fun volumeStateFlagPicksTheSettingPicture() {
        val id = place()
        val setting = order.indexOf("setting")
        setVolumes(6, 5, 9, 4)
        audio.ringerMode = AudioManager.RINGER_MODE_NORMAL
        // Each resize redraws, which stores a four-bit volume state and draws the setting picture
        // whose name ends in those bits.
        resize(id, 280, 60)
        assertEquals(0b0000, prefs().getInt(mannerModeProWidget.prefsvolflag + id, -1))
        assertEquals(drawableColour(R.drawable.setting0000), colour(icon(id, setting)))
        setVolumes(0, 0, 0, 0)
        audio.ringerMode = AudioManager.RINGER_MODE_SILENT
        resize(id, 280, 60)
        assertEquals(0b1111, prefs().getInt(mannerModeProWidget.prefsvolflag + id, -1))
        assertEquals(drawableColour(R.drawable.setting1111), colour(icon(id, setting)))
        setVolumes(6, 5, 0, 0)
        audio.ringerMode = AudioManager.RINGER_MODE_NORMAL
        resize(id, 280, 60)
        assertEquals(0b0110, prefs().getInt(mannerModeProWidget.prefsvolflag + id, -1))
        assertEquals(drawableColour(R.drawable.setting0110), colour(icon(id, setting)))
    }

    @Test
    fun nextModeSkipsDisabledAndSettingIcons() {
        val id = place()
        // Called on a new instance: returns the code of the mode that follows the given volume
        // state for this widget.
        val widget = mannerModeProWidget()
        assertEquals("manner", widget.getNextmode(0b0000, id))
        MainActivity.instancemap!![id]!![order.indexOf("manner")].enable = false
        // With manner off, the setting icon is skipped too, so the next mode is sleep.
        assertEquals("sleep", widget.getNextmode(0b0000, id))
        MainActivity.instancemap!![id]!![order.indexOf("mediaoff")].enable = false
        MainActivity.instancemap!![id]!![order.indexOf("mediaon")].enable = false
        // 0b1111 is the all-silent state from the test above. With both media icons off, the
        // search wraps round to release.
        assertEquals("release", widget.getNextmode(0b1111, id))
    }

    @Test
    fun settingIconOpensTheSettingsScreenOrStepsToTheNextMode() {
        val id = place()
        // With setting-toggle off, the setting icon opens MainActivity for this widget as a new
        // task.
        tap(id, "setting")
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, opened.component!!.className)
        assertEquals(id, opened.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1))
        assertTrue(opened.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)

        // Setting-toggle on: after a redraw only one icon is drawn, and tapping it at full volumes
        // steps to manner mode.
        prefs().edit().putInt(mannerModeProWidget.prefssettingchg + id, 1).commit()
        setVolumes(6, 5, 9, 4)
        audio.ringerMode = AudioManager.RINGER_MODE_NORMAL
        resize(id, 280, 60)
        assertEquals(1, grid(id).childCount)
        grid(id).getChildAt(0).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(0, 0, 0, 0), volumes())
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.ringerMode)
    }

    @Test
    fun resizeRedrawsAndDeleteStopsTheService() {
        val id = place(280, 60)
        assertEquals(40, icon(id, 0).width)
        resize(id, 140, 60)
        // 140 / 7 = 20 after the resize.
        assertEquals(20, icon(id, 0).width)
        app.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).setClass(app, mannerModeProWidget::class.java)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id))
        shadowOf(Looper.getMainLooper()).idle()
        // Deleting the widget must ask for a service to be stopped.
        assertNotNull(shadowOf(app).nextStoppedService)
    }

    @Test
    fun aRedrawWhileANewWidgetIsSetUpKeepsOneRowPerIcon() {
        // The id is bound directly, without createWidget, while the configure screen for it is
        // open.
        val id = 41
        shadowOf(manager).bindAppWidgetId(id, ComponentName(app, mannerModeProWidget::class.java))
        prefs().edit().putString(MainActivity.prefsDisclosureKey, "accepted").commit()
        val settings = Robolectric.buildActivity(MainActivity::class.java, Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup().get()
        // A volume-change redraw arrives before the screen has saved anything for this id.
        app.sendBroadcast(Intent(app, mannerModeProWidget::class.java).setAction(mannerModeProWidget.EXTRA_VOLCHANGE))
        shadowOf(Looper.getMainLooper()).idle()
        // The redraw must not add rows to this widget's table, which stays at seven.
        assertEquals(7, MainActivity.instancemap!![id]!!.size)
        settings.findViewById<android.view.View>(R.id.configok).performClick()
        val saved = prefs().getString(mannerModeProWidget.prefsIconOrderTable + id, null)
        // The saved JSON list must also hold exactly seven entries.
        assertEquals(7, com.google.gson.Gson().fromJson(saved, List::class.java).size)
    }
}

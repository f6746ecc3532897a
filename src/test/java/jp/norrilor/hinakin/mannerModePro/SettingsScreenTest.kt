/*
 * Drives MainActivity, the settings and widget configuration screen, under Robolectric with native
 * graphics. Preview icons are therefore real bitmaps whose centre pixels can be matched against
 * each icon's own drawable. Each test resets MainActivity's static icon tables and usually grants
 * consent and permissions first. It then launches the screen either from the launcher intent or as
 * a configure request for one widget id. The tests act through clicks, slider progress, synthetic
 * touches and dialog buttons, idling the main looper wherever the screen posts work. They read
 * results back from shared preferences, from the RemoteViews held by the shadow AppWidgetManager,
 * and from the activity's recorded results and start requests.
 */
package jp.norrilor.hinakin.mannerModePro

import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.Dialog
import android.app.NotificationManager
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.media.AudioManager
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.GridLayout
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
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
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SettingsScreenTest {
    private lateinit var app: Application

    @Before
    fun setUp() {
        app = RuntimeEnvironment.getApplication()
        // Static fields are cleared so each launch fills them again. iconColour relies on a launch
        // in the same test having filled iconlistarray.
        MainActivity.instancemap = null
        MainActivity.iconlistarray = null
    }

    /**
     * Uses the same file name as the activity, so values set here reach the screen and what it
     * saves can be read back.
     */
    private fun prefs() = app.getSharedPreferences(MainActivity.prefsName, Context.MODE_PRIVATE)

    /** Consent given and every permission granted, so no prompt comes between a test and its job. */
    private fun consented() {
        prefs().edit().putString(MainActivity.prefsDisclosureKey, "accepted").commit()
        shadowOf(app.getSystemService(NotificationManager::class.java)).setNotificationPolicyAccessGranted(true)
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
    }

    /**
     * setup() creates, starts and resumes the activity and makes it visible, so views are laid out
     * before the test reads them.
     */
    private fun launch(intent: Intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!): ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup()

    /**
     * The configure action names the activity explicitly and carries the widget id the screen
     * should edit.
     */
    private fun configure(widgetId: Int) = launch(Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
        .setClassName(app, MainActivity::class.java.name).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId))

    private fun placeWidget() = shadowOf(AppWidgetManager.getInstance(app)).createWidget(mannerModeProWidget::class.java, R.layout.layout1)

    private fun rows(activity: Activity): RecyclerView = activity.findViewById<RecyclerView>(R.id.output)

    /**
     * !! fails the test if that row has no laid-out view holder.
     */
    private fun row(activity: Activity, position: Int) = rows(activity).findViewHolderForAdapterPosition(position)!!.itemView

    private fun rowName(activity: Activity, position: Int) = row(activity, position).findViewById<TextView>(R.id.selector_appname).text.toString()

    private fun checkBox(activity: Activity, position: Int) = row(activity, position).findViewById<CheckBox>(R.id.checkBox)

    private fun preview(activity: Activity) = activity.findViewById<GridLayout>(R.id.iconpreview)

    /** Centre colour of each preview cell, so the icons shown can be told apart and put in order. */
    private fun previewColours(activity: Activity): List<Int> = (0 until preview(activity).childCount).map {
        // The cast throws unless each preview cell holds a BitmapDrawable.
        val bitmap = ((preview(activity).getChildAt(it) as ImageView).drawable as BitmapDrawable).bitmap
        bitmap.getPixel(bitmap.width / 2, bitmap.height / 2)
    }

    private fun iconColour(code: String): Int {
        // Needs iconlistarray filled by a launch in the same test. The icon is drawn at 48x48 and
        // its pixel at 24,24 is read, giving one colour per icon to look for in the preview.
        val drawable = MainActivity.iconlistarray!!.first { it.iconcode == code }.icondrawable!!
        val bitmap = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888)
        drawable.setBounds(0, 0, 48, 48)
        drawable.draw(android.graphics.Canvas(bitmap))
        return bitmap.getPixel(24, 24)
    }

    /**
     * Buttons and other TextView subclasses count as text. Views that are neither give nothing.
     */
    private fun shownTexts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { shownTexts(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun snackbarShows(activity: Activity, text: Int): Boolean {
        // Idles first so that a snackbar posted from a click is already attached to the decor
        // view.
        shadowOf(Looper.getMainLooper()).idle()
        return shownTexts(activity.window.decorView).contains(app.getString(text))
    }

    /**
     * Returns the most recent dialog shown, cast to the AppCompat type. A platform dialog would
     * fail the cast.
     */
    private fun latestAlert(): AlertDialog = ShadowDialog.getLatestDialog() as AlertDialog

    private fun touch(action: Int, x: Float, y: Float, target: View) {
        val now = SystemClock.uptimeMillis()
        // Coordinates are taken in the target view's space, here the RecyclerView. Meta state is
        // 0.
        val event = MotionEvent.obtain(now, now, action, x, y, 0)
        target.dispatchTouchEvent(event)
        // The event goes back to the pool after dispatch. The idle lets posted drag callbacks run
        // between steps.
        event.recycle()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun consentAcceptedIsStoredAndSkippedLater() {
        // With no consent stored, launching immediately asks for Disclosure through
        // startActivityForResult.
        val main = launch().get()
        val request = shadowOf(main).nextStartedActivityForResult
        assertEquals(Disclosure::class.java.name, request.intent.component!!.className)
        val disclosure = Robolectric.buildActivity(Disclosure::class.java, request.intent).setup().get()
        disclosure.findViewById<View>(R.id.acceptDisclosure).performClick()
        assertTrue(disclosure.isFinishing)
        // Robolectric does not pass results back by itself, so the disclosure's result code and
        // intent are handed to main directly.
        shadowOf(main).receiveResult(request.intent, shadowOf(disclosure).resultCode, shadowOf(disclosure).resultIntent)
        assertEquals("accepted", prefs().getString(MainActivity.prefsDisclosureKey, null))
        assertFalse(main.isFinishing)

        val later = launch().get()
        // Other requests may follow once consent is given, so only a Disclosure request would fail
        // this check.
        assertNull(shadowOf(later).peekNextStartedActivityForResult()?.takeIf { it.intent.component?.className == Disclosure::class.java.name })
    }

    @Test
    fun rejectUpArrowAndBackEachCloseTheSettingsScreen() {
        // The three ways out of the disclosure: the reject button, the action bar's up item and
        // the back dispatcher.
        val leave = listOf<(Disclosure) -> Unit>(
            { it.findViewById<View>(R.id.rejectDisclosure).performClick() },
            { shadowOf(it).clickMenuItem(android.R.id.home) },
            { it.onBackPressedDispatcher.onBackPressed() })
        for (way in leave) {
            val main = launch().get()
            val request = shadowOf(main).nextStartedActivityForResult
            val disclosure = Robolectric.buildActivity(Disclosure::class.java, request.intent).setup().get()
            // The up arrow must be shown, or the second way would have nothing to press.
            assertTrue(disclosure.supportActionBar!!.displayOptions and androidx.appcompat.app.ActionBar.DISPLAY_HOME_AS_UP != 0)
            way(disclosure)
            assertTrue(disclosure.isFinishing)
            shadowOf(main).receiveResult(request.intent, shadowOf(disclosure).resultCode, shadowOf(disclosure).resultIntent)
            assertTrue(main.isFinishing)
            // The default is "reject", so this holds whether the key was written as "reject" or
            // never written at all.
            assertEquals("reject", prefs().getString(MainActivity.prefsDisclosureKey, "reject"))
        }
    }

    @Test
    fun iconListUncheckingRemovesFromPreviewButNeverTheLastIcon() {
        consented()
        val main = launch().get()
        // Seven rows, in the fixed order below when no table is saved.
        assertEquals(7, rows(main).adapter!!.itemCount)
        val names = (0 until 7).map { rowName(main, it) }
        assertEquals(listOf(R.string.mannerrelease, R.string.mannermode, R.string.setting, R.string.sleepmode,
            R.string.silentmode, R.string.musicoff, R.string.musicon).map { app.getString(it) }, names)
        assertNotNull(row(main, 0).findViewById<ImageView>(R.id.iconimage).drawable)
        assertEquals(7, preview(main).childCount)

        // Row 1 is the manner-mode row, and its icon must leave the preview.
        checkBox(main, 1).performClick()
        assertEquals(6, preview(main).childCount)
        assertFalse(previewColours(main).contains(iconColour("manner")))

        // Unchecking five more rows leaves only row 6 enabled.
        for (position in listOf(0, 2, 3, 4, 5)) checkBox(main, position).performClick()
        assertEquals(1, preview(main).childCount)
        // The last enabled icon refuses to be unchecked, and the zeroicon snackbar appears
        // instead.
        checkBox(main, 6).performClick()
        assertTrue(checkBox(main, 6).isChecked)
        assertEquals(1, preview(main).childCount)
        assertTrue(snackbarShows(main, R.string.zeroicon))
    }

    @Test
    fun dragHandleReordersRowsAndThePreviewFollows() {
        consented()
        val main = launch().get()
        val list = rows(main)
        val first = row(main, 0)
        val handle = first.findViewById<View>(R.id.scrolltouch)
        val x = handle.left + handle.width / 2f
        val startY = first.top + first.height / 2f
        touch(MotionEvent.ACTION_DOWN, x, startY, list)
        // Six moves of half a row each carry the touch three row heights down. The up event lands
        // on that same final point.
        for (step in 1..6) touch(MotionEvent.ACTION_MOVE, x, startY + step * first.height / 2f, list)
        touch(MotionEvent.ACTION_UP, x, startY + 3 * first.height, list)
        // Expected: the manner-mode row comes first and release moves to position 2. The preview's
        // first three icons follow the new order.
        assertEquals(app.getString(R.string.mannermode), rowName(main, 0))
        assertEquals(app.getString(R.string.mannerrelease), rowName(main, 2))
        assertEquals(listOf("manner", "setting", "release").map { iconColour(it) }, previewColours(main).take(3))
    }

    @Test
    fun marginSliderResizesThePreviewIcons() {
        consented()
        val main = launch().get()
        // Before any change, the preview shows all seven codes in the default order.
        assertEquals(listOf("release", "manner", "setting", "sleep", "silent", "mediaoff", "mediaon").map { iconColour(it) }, previewColours(main))
        val cell = preview(main).getChildAt(0) as ImageView
        val before = (cell.drawable as BitmapDrawable).bitmap
        // Counts non-transparent pixels along the middle row of the cell bitmap, as a measure of
        // how wide the icon is drawn.
        val iconBefore = (0 until before.width).count { before.getPixel(it, before.height / 2) != 0 }
        // Progress runs opposite to the stored margin (progress = marginmax - margin, as later
        // tests show). So 0 is the widest margin and the smallest icon.
        main.findViewById<SeekBar>(R.id.seekBariconsize).progress = 0
        val after = ((preview(main).getChildAt(0) as ImageView).drawable as BitmapDrawable).bitmap
        val iconAfter = (0 until after.width).count { after.getPixel(it, after.height / 2) != 0 }
        assertTrue("icon $iconBefore px became $iconAfter px", iconAfter < iconBefore)
    }

    @Test
    fun volumeSlidersAndOptionsAreSavedWithOk() {
        consented()
        val id = placeWidget()
        val screen = configure(id)
        val main = screen.get()
        val audio = app.getSystemService(AudioManager::class.java)
        val ringMax = audio.getStreamMaxVolume(AudioManager.STREAM_RING)
        // Ring is set one below its maximum. Each value label must echo its slider straight away.
        main.findViewById<SeekBar>(R.id.seekbar_ring).progress = ringMax - 1
        main.findViewById<SeekBar>(R.id.seekbar_music).progress = 2
        main.findViewById<SeekBar>(R.id.seekbar_headset).progress = 4
        main.findViewById<SeekBar>(R.id.seekbar_alarm).progress = 5
        assertEquals((ringMax - 1).toString(), main.findViewById<TextView>(R.id.ring_val).text.toString())
        assertEquals("2", main.findViewById<TextView>(R.id.audio_val).text.toString())
        assertEquals("4", main.findViewById<TextView>(R.id.headset_val).text.toString())
        assertEquals("5", main.findViewById<TextView>(R.id.alarm_val).text.toString())
        // The return-to-original choice is expected to be saved as volume mode 0.
        main.findViewById<RadioButton>(R.id.backtooriginal).performClick()
        main.findViewById<CheckBox>(R.id.checkBoxVertical).performClick()
        // Edits not yet saved with OK survive leaving the screen and coming back.
        screen.pause().resume()
        main.findViewById<CheckBox>(R.id.checkBoxSettingChg).performClick()
        // With the setting-toggle option on, the preview shrinks to the setting icon alone.
        assertEquals(listOf(iconColour("setting")), previewColours(main))
        main.findViewById<View>(R.id.configok).performClick()

        val saved = prefs()
        // Every value is stored under its base key with the widget id appended.
        assertEquals(ringMax - 1, saved.getInt(MainActivity.prefsRingVol + id, -1))
        // Notification volume has no slider. It is the ring value scaled to the notification range
        // with integer division. For example, a ring maximum of 7, a notification maximum of 15
        // and ring 6 give 6*15/7 = 12.
        assertEquals((ringMax - 1) * audio.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION) / ringMax,
            saved.getInt(MainActivity.prefsNotificationVol + id, -1))
        assertEquals(2, saved.getInt(MainActivity.prefsAudioVol + id, -1))
        assertEquals(4, saved.getInt(MainActivity.prefsHeadsetVol + id, -1))
        assertEquals(5, saved.getInt(MainActivity.prefsAlarmVol + id, -1))
        assertEquals(0, saved.getInt(MainActivity.prefsvolsel + id, -1))
        assertEquals(1, saved.getInt(MainActivity.prefsvertical + id, -1))
        assertEquals(1, saved.getInt(MainActivity.prefssettingchg + id, -1))
    }

    @Test
    fun settingToggleModeKeepsTheSettingRowChecked() {
        consented()
        val main = launch().get()
        // Turns on setting-toggle mode. The idle lets the list rebind before rows are clicked.
        main.findViewById<CheckBox>(R.id.checkBoxSettingChg).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // Row 2 is the setting row and must stay checked, while row 0 still unchecks as usual.
        checkBox(main, 2).performClick()
        assertTrue(checkBox(main, 2).isChecked)
        checkBox(main, 0).performClick()
        assertFalse(checkBox(main, 0).isChecked)
    }

    @Test
    fun returnToOriginalWarnsOnlyWhenTheRingerIsSilentAndNothingWasSaved() {
        consented()
        val id = placeWidget()
        val audio = app.getSystemService(AudioManager::class.java)
        // Ring at 0 with no saved last ring volume is the only case that warns.
        audio.setStreamVolume(AudioManager.STREAM_RING, 0, 0)
        val main = configure(id).get()
        main.findViewById<RadioButton>(R.id.backtooriginal).performClick()
        assertTrue(snackbarShows(main, R.string.novolchange))

        // Once a last ring volume is stored for this widget, the same choice gives no warning.
        prefs().edit().putInt(mannerModeProWidget.prefslastRingVol + id, 5).commit()
        val again = configure(id).get()
        again.findViewById<RadioButton>(R.id.backtooriginal).performClick()
        assertFalse(snackbarShows(again, R.string.novolchange))
    }

    @Test
    fun okAndCancelForAPlacedWidget() {
        consented()
        val manager = AppWidgetManager.getInstance(app)
        val id = placeWidget()
        manager.updateAppWidgetOptions(id, android.os.Bundle().apply {
            putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 280)
            putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 60)
        })
        // Counts icons in the RemoteViews the shadow manager last applied, so it reflects the
        // latest redraw.
        val icons = { shadowOf(manager).getViewFor(id).findViewById<ViewGroup>(R.id.icon0).childCount }
        assertEquals(7, icons())

        val main = configure(id).get()
        checkBox(main, 6).performClick()
        // Cancel must return the widget id with RESULT_CANCELED and leave the drawn widget as it
        // was, despite the unchecked row.
        main.findViewById<View>(R.id.configcancel).performClick()
        assertEquals(Activity.RESULT_CANCELED, shadowOf(main).resultCode)
        assertEquals(id, shadowOf(main).resultIntent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1))
        assertTrue(main.isFinishing)
        assertEquals(7, icons())

        val ok = configure(id).get()
        checkBox(ok, 6).performClick()
        ok.findViewById<View>(R.id.configok).performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(ok).resultCode)
        assertEquals(id, shadowOf(ok).resultIntent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1))
        // The table is saved as Gson JSON, and the unchecked row appears as an entry with enable
        // false.
        assertTrue(prefs().getString(MainActivity.prefsIconOrderTable + id, "")!!.contains("\"enable\":false"))
        assertEquals(6, icons())
    }

    @Test
    fun withNoWidgetOkAsksToAddOne() {
        consented()
        // Pinning is reported as supported, so OK with no widget placed offers to add one.
        shadowOf(AppWidgetManager.getInstance(app)).setRequestPinAppWidgetSupported(true)
        val no = launch().get()
        // Progress 10 must store a margin of 40 and progress 20 a margin of 30, that is, marginmax
        // minus progress.
        no.findViewById<SeekBar>(R.id.seekBariconsize).progress = 10
        no.findViewById<View>(R.id.configok).performClick()
        assertEquals(app.getString(R.string.checknowidget), latestAlert().findViewById<TextView>(android.R.id.message)!!.text.toString())
        // Declining still saves the shared margin and closes the screen.
        latestAlert().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(40, prefs().getInt(MainActivity.prefsMargin, -1))
        assertTrue(no.isFinishing)

        val yes = launch().get()
        yes.findViewById<SeekBar>(R.id.seekBariconsize).progress = 20
        yes.findViewById<View>(R.id.configok).performClick()
        // Accepting saves the margin under both the shared and the temporary key, pins one widget
        // in the shadow manager and keeps the screen open.
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(30, prefs().getInt(MainActivity.prefsMargin, -1))
        assertEquals(30, prefs().getInt(MainActivity.tempprefsMargin, -1))
        assertEquals(1, AppWidgetManager.getInstance(app).getAppWidgetIds(android.content.ComponentName(app, mannerModeProWidget::class.java)).size)
        assertFalse(yes.isFinishing)
    }

    @Test
    fun addWidgetButtonStoresTheSettingsAndAsksForAPin() {
        consented()
        shadowOf(AppWidgetManager.getInstance(app)).setRequestPinAppWidgetSupported(true)
        val main = launch().get()
        val button = main.findViewById<View>(R.id.addWidget)
        assertEquals(View.VISIBLE, button.visibility)
        // Progress 45 maps to margin 5. The add button saves it the way OK does before asking for
        // the pin.
        main.findViewById<SeekBar>(R.id.seekBariconsize).progress = 45
        button.performClick()
        assertEquals(5, prefs().getInt(MainActivity.prefsMargin, -1))
        assertEquals(5, prefs().getInt(MainActivity.tempprefsMargin, -1))
        assertEquals(1, AppWidgetManager.getInstance(app).getAppWidgetIds(android.content.ComponentName(app, mannerModeProWidget::class.java)).size)
    }

    @Test
    fun severalWidgetsAreChosenFromAList() {
        consented()
        val ids = listOf(placeWidget(), placeWidget())
        // Only the second widget has a margin of its own, so the slider value shows which widget
        // was loaded.
        prefs().edit().putInt(MainActivity.prefsMargin + ids[1], 30).commit()
        val main = launch().get()
        val chooser = latestAlert()
        // Each chooser item is the widgetid label followed by an id, in placement order.
        val items = (0 until chooser.listView.adapter.count).map { chooser.listView.adapter.getItem(it).toString() }
        assertEquals(ids.map { app.getString(R.string.widgetid) + it }, items)
        // Clicks position 1 with id 1, that is, picks the second entry.
        chooser.listView.performItemClick(chooser.listView.adapter.getView(1, null, chooser.listView), 1, 1)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(ids[1], main.mAppWidgetId)
        assertEquals(MainActivity.marginmax - 30, main.findViewById<SeekBar>(R.id.seekBariconsize).progress)
    }

    /** What the activity asked Android to start: the permission request is one of these too. */
    private fun started(activity: Activity) = generateSequence { shadowOf(activity).nextStartedActivityForResult }.toList()

    /**
     * Matches the intent Activity.requestPermissions records: action and names extra as below.
     * single() throws unless exactly one permission is asked for.
     */
    private fun asksBluetooth(request: ShadowActivity.IntentForResult) = request.intent.action == "android.content.pm.action.REQUEST_PERMISSIONS" &&
        request.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")!!.single() == Manifest.permission.BLUETOOTH_CONNECT

    @Test
    fun afterConsentDoNotDisturbAccessAndBluetoothAreAskedFor() {
        // Consent only: Do Not Disturb access and Bluetooth stay ungranted, so both are requested.
        prefs().edit().putString(MainActivity.prefsDisclosureKey, "accepted").commit()
        val main = launch().get()
        // started() drains the recorded requests, so a later call sees only requests made after
        // this point.
        val requests = started(main)
        val settings = requests.single { it.intent.action == Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS }
        assertTrue(requests.any { asksBluetooth(it) })
        // Declining the access settings screen must bring up the silent-mode access snackbar.
        shadowOf(main).receiveResult(settings.intent, Activity.RESULT_CANCELED, null)
        assertTrue(snackbarShows(main, R.string.silentmodeaccess))

        // With a rationale due, the screen shows its own dialog before requesting.
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.BLUETOOTH_CONNECT, true)
        val again = launch().get()
        assertFalse(started(again).any { asksBluetooth(it) })
        val rationale = latestAlert()
        assertEquals(app.getString(R.string.bluetoothrequired), rationale.findViewById<TextView>(android.R.id.message)!!.text.toString())
        rationale.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The queue was drained by the check above, so this finds only the request made by the
        // rationale's positive button.
        assertTrue(started(again).any { asksBluetooth(it) })
    }

    @Test
    fun savedSettingsComeFromTheWidgetKeyThenTheSharedKeyThenDefaults() {
        consented()
        val id = placeWidget()
        // The margin exists under both keys and the alarm only under the shared one, so each
        // fallback step is tested.
        prefs().edit().putInt(MainActivity.prefsMargin, 20).putInt(MainActivity.prefsMargin + id, 40)
            .putInt(MainActivity.prefsAlarmVol, 3).commit()
        val main = configure(id).get()
        assertEquals(MainActivity.marginmax - 40, main.findViewById<SeekBar>(R.id.seekBariconsize).progress)
        assertEquals(3, main.findViewById<SeekBar>(R.id.seekbar_alarm).progress)
        val audio = app.getSystemService(AudioManager::class.java)
        // Music has nothing stored, so it defaults to a quarter of the stream maximum by integer
        // division (15 gives 3). Headset copies music.
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 4, main.vol_music)
        assertEquals(main.vol_music, main.vol_headset)
    }

    @Test
    fun oldFiveAndSixIconListsArePaddedToSevenDisabled() {
        consented()
        for (saved in listOf(5, 6)) {
            // Saves a table of 5 or 6 enabled entries under the shared key, shorter than the seven
            // rows the screen shows.
            val json = com.google.gson.Gson().toJson((0 until saved).map { IconOrderTable(it, true) })
            prefs().edit().putString(MainActivity.prefsIconOrderTable, json).commit()
            val main = launch().get()
            assertEquals(7, rows(main).adapter!!.itemCount)
            // Saved entries stay checked and the added rows come in unchecked, so the preview
            // shows only the saved count.
            assertEquals(List(saved) { true } + List(7 - saved) { false }, (0 until 7).map { checkBox(main, it).isChecked })
            assertEquals(saved, preview(main).childCount)
        }
    }
}

/*
 * Configures a home-screen widget that switches sound modes: the user orders and enables seven
 * icons, sets the icon margin, picks target volumes for the ring, music, headset and alarm
 * streams, and sets two flags, all stored in one SharedPreferences file. onCreate first requires
 * disclosure consent, then resolves which widget is being edited, from the intent, from the only
 * existing widget, or from a chooser dialog. It then runs initConfig, drawWidgetPreview and
 * drawSeekBars in that order. initConfig loads committed values from keys suffixed with the widget
 * id, falling back to plain keys and then to defaults. drawWidgetPreview renders the preview and
 * writes every current value to the "tmp" draft keys, which tempConfig reads back on each resume,
 * and the OK listener finally commits the values under the per-widget keys. The companion object
 * holds the icon list and the per-widget order lists, and these are shared across the process.
 */
package jp.norrilor.hinakin.mannerModePro

import android.Manifest
import android.app.Activity
import android.app.ActivityManager
import android.app.NotificationManager
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.media.AudioManager
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.GridLayout
import android.widget.ImageView
import android.widget.RadioGroup
import android.widget.SeekBar
import android.widget.TextView
import android.content.res.Resources

import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.snackbar.Snackbar
import com.google.gson.Gson

import java.util.ArrayList
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.min

class MainActivity : AppCompatActivity() {
    /**
     * State here outlives any one activity instance. iconlistarray is the fixed catalogue of
     * icons. instancemap maps a widget id to that widget's ordered list of IconOrderTable entries,
     * and each entry's myorder is an index into iconlistarray.
     */
    companion object {
        /**
         * Holds the seven icons in the order makeIconList adds them, so indexes 0 to 6 stay stable
         * for the stored myorder values.
         */
        var iconlistarray: ArrayList<iconList>? = null
        var drawables: ArrayList<Drawable>? = null
        /**
         * Keys are widget ids. When no widget exists, entries live under
         * AppWidgetManager.INVALID_APPWIDGET_ID.
         */
        var instancemap: HashMap<Int, ArrayList<IconOrderTable>>? = null
        /**
         * Mirrors the instance field settingchg_flag. tempConfig, initConfig and the
         * setting-change checkbox update it.
         */
        var settingchgflag_static = 0
        var existWidget = false

        /**
         * Committed keys are used in two forms: plain, such as "margin", which acts as the default
         * when no widget is chosen, and suffixed with a widget id, such as "margin" + 42 giving
         * "margin42".
         */
        const val prefsName = "jp.norrilor.hinakin.mannerModePro.MainActivity"
        const val prefsIconOrderTable = "iconorder"
        const val prefsMargin = "margin"
        const val prefsRingVol = "ringvol"
        const val prefsNotificationVol = "notificationvol"
        const val prefsDisclosureKey = "disclosure"
        const val prefsDisclosureFirst = "disclosurefirst"
        const val prefsvertical = "vertical"
        const val prefssettingchg = "settingchg"
        const val prefsvolsel = "volsel"
        const val prefsAudioVol = "audiovol"
        const val prefsHeadsetVol = "headsetvol"
        const val prefsAlarmVol = "alarmvol"


        /**
         * The "tmp" keys hold the unsaved draft. drawWidgetPreview writes it, and tempConfig reads
         * it back on resume, so edits survive leaving and returning to the screen.
         */
        const val tempprefsIconOrderTable = "tmpiconorder"
        const val tempprefsMargin = "tmpmargin"
        const val tempprefsRingVol = "tmpringvol"
        const val tempprefsNotificationVol = "tmpnotificationvol"
        const val tempprefsvertical = "tmpvertical"
        const val tempprefssettingchg = "tmpsettingchg"
        const val tempprefsvolsel = "tmpvolsel"
        const val tempprefsAudioVol = "tmpaudiovol"
        const val tempprefsHeadsetVol = "tmpheadsetvol"
        const val tempprefsAlarmVol = "tmpalarmvol"


        /**
         * Upper bound for both the margin seek bar and marginrate. The bar is inverted, so
         * progress 50 means marginrate 0.
         */
        const val marginmax = 50
        //リスト作成関数
        fun makeIconList(context: Context): Unit {
            if (iconlistarray==null) {
                iconlistarray = ArrayList<iconList>()
            } else if (iconlistarray!!.size==7) {//もう作ったので再作成しない。
                return
            }
            // Clearing first means a partly filled list never ends up with duplicates.
            iconlistarray!!.clear()
            val unit1 = iconList()
            unit1.icondrawable = AppCompatResources.getDrawable(context, R.drawable.volumeup)
            unit1.iconname = context.getString(R.string.mannerrelease)
            unit1.iconcode = "release"
            val unit2 = iconList()
            unit2.icondrawable = AppCompatResources.getDrawable(context, R.drawable.volumeoff)
            unit2.iconname = context.getString(R.string.mannermode)
            unit2.iconcode = "manner"
            val unit3 = iconList()
            unit3.icondrawable = AppCompatResources.getDrawable(context, R.drawable.setting0000)
            unit3.iconname = context.getString(R.string.setting)
            unit3.iconcode = "setting"

            val unit4 = iconList()
            unit4.icondrawable = AppCompatResources.getDrawable(context, R.drawable.sleep)
            unit4.iconname = context.getString(R.string.sleepmode)
            unit4.iconcode = "sleep"
            val unit5 = iconList()
            unit5.icondrawable = AppCompatResources.getDrawable(context, R.drawable.silent)
            unit5.iconname = context.getString(R.string.silentmode)
            unit5.iconcode = "silent"
            val unit6 = iconList()
            unit6.icondrawable = AppCompatResources.getDrawable(context, R.drawable.nomusic)
            unit6.iconname = context.getString(R.string.musicoff)
            unit6.iconcode = "mediaoff"
            val unit7 = iconList()
            unit7.icondrawable = AppCompatResources.getDrawable(context, R.drawable.music1)
            unit7.iconname = context.getString(R.string.musicon)
            unit7.iconcode = "mediaon"
            // The order of these adds fixes the indexes: release 0, manner 1, setting 2, sleep 3,
            // silent 4, mediaoff 5, mediaon 6.
            iconlistarray!!.add(unit1)
            iconlistarray!!.add(unit2)
            iconlistarray!!.add(unit3)
            iconlistarray!!.add(unit4)
            iconlistarray!!.add(unit5)
            iconlistarray!!.add(unit6)
            iconlistarray!!.add(unit7)
        }
    }

    /**
     * Recreated on every drawSeekBars call with the current widget id.
     */
    var adapter: MyAdapter? = null
    private var gridlayout: GridLayout? = null
    /**
     * Preview geometry in pixels, recomputed on every drawWidgetPreview call.
     */
    private var preheight = 0
    private var prewidth = 0
    private var preiconsize = 0
    private var premargin = 0
    /**
     * Percentage of each preview cell used as margin, from 0 to marginmax. For example, 10 leaves
     * 90 percent of the cell for the icon.
     */
    private var marginrate = 0
    /**
     * Number of enabled icons, which is also the column count of the preview grid.
     */
    private var columnNum = 0
    var audioManager: AudioManager? = null

    var seekBar_margin: SeekBar? = null
    private var itemTouchHelper: ItemTouchHelper? = null
    var seekBar_ring: SeekBar? = null
    var seekBar_music: SeekBar? = null
    var seekBar_headset: SeekBar? = null
    var seekBar_alarm: SeekBar? = null
    /**
     * Request code passed with the BLUETOOTH_CONNECT permission request.
     */
    private val REQUEST_CODE_BLUETOOTH_CONNECT_PERMISSION = 2
    /**
     * The widget being edited. It stays INVALID_APPWIDGET_ID when the intent carries none and no
     * widget of this provider exists, and the OK listener checks for exactly that case.
     */
    var mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID
    /**
     * Draft volumes for each stream. The ring seek bar listener derives vol_notification from
     * vol_ring.
     */
    var vol_ring = 0
    var vol_notification = 0
    var vol_music = 0
    var vol_headset = 0
    var vol_alarm = 0
    /**
     * Both flags take only 0 or 1 from the checkbox listeners. settingchg_flag 1 makes the preview
     * show the settings icon alone.
     */
    var vertical_flag = 0
    var settingchg_flag = 0


    /**
     * These one-shot guards keep the disclosure screen, the Do Not Disturb access screen and the
     * Bluetooth permission request from launching more than once per activity instance, since
     * tempConfig runs on every resume.
     */
    private val isDisclosureAccepted = AtomicBoolean(false)
    private val isDisclosureCalled = AtomicBoolean(false)
    private val isDoNotDisturbCalled = AtomicBoolean(false)
    private val isBluetoothCalled = AtomicBoolean(false)

    /**
     * Any stored value other than "reject" counts as consent.
     */
    private var disclosure = "reject"
    /**
     * 0 selects the "back to original" radio button and 1 selects "below setting". 1 is the
     * default when nothing is stored.
     */
    var vol_select = 1
    /**
     * Wires up the screen and resolves the widget id. It initializes immediately unless several
     * widgets exist, in which case initialization waits for the chooser dialog.
     */
    override fun onCreate(savedInstanceState: Bundle?) {



        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // Setting canceled up front means a back press or an early finish never commits a widget
        // to the host.
        setResult(RESULT_CANCELED)
        val prefs = getSharedPreferences(prefsName, MODE_PRIVATE)
        // A widget host that launches this screen passes the new widget's id as
        // EXTRA_APPWIDGET_ID.
        val extras = intent.extras
        if (extras != null) {
            mAppWidgetId = extras.getInt(
                    AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID)
        }
        // The default "reject" also covers a first launch where nothing has been stored yet.
        disclosure = prefs.getString(prefsDisclosureKey, "reject").toString()
        if (disclosure != "reject") {
            isDisclosureAccepted.set(true)
        }

        // まだ同意していない場合は、Disclosureを開く。
        if (disclosure == "reject" &&  !(isDisclosureAccepted.get()) && (! isDisclosureCalled.get())) {
            // The flag is set before launching so that a second pass through this code cannot
            // launch the disclosure again.
            isDisclosureCalled.set(true)
            // Registering the launcher inside onCreate is allowed because the activity has not
            // reached STARTED yet.
            @Suppress("DEPRECATION")
            val startDisclosureForResult = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult ->
                var flag = false
                // Consent needs three things together: RESULT_OK, a non-null extras bundle, and
                // disclosureAction equal to "ACCEPT". Anything else leaves flag false.
                if (result.resultCode == Activity.RESULT_OK) {
                    val returnIntent = result.data
                    val returnBundle = returnIntent?.extras
                    val prefsEditor = getSharedPreferences(prefsName, MODE_PRIVATE).edit()
                    if (returnBundle != null) {
                                        if (returnBundle.getString(Disclosure.disclosureAction, "REJECT") == "ACCEPT") {
                                            // Persisting "accepted" makes later launches skip the
                                            // disclosure and enables the permission prompts in
                                            // tempConfig.
                                            prefsEditor.putString(prefsDisclosureKey, "accepted")
                                            prefsEditor.apply()
                                            disclosure = "accepted"
                                            isDisclosureAccepted.set(true)
                                            flag = true }
                    }
                }
                // Cancel, missing extras or any value other than "ACCEPT" closes the task, so
                // nothing can be configured without consent.
                if (! flag) { // flagが見つからなかった、又は、rejectだった場合
                    finishAndRemoveTask() // キャンセルは終了
                }
            }
            // The launch runs while the rest of onCreate continues, so the screen is built behind
            // the disclosure.
            val startDisclosureIntent = Intent(this@MainActivity, Disclosure::class.java)
            startDisclosureForResult.launch(startDisclosureIntent)
        } else {
            // With consent given earlier the result stays canceled too, until the OK button sets
            // RESULT_OK, so backing out does not commit the widget.
            setResult(RESULT_CANCELED)
        }
        // Must run before initConfig and drawWidgetPreview, which index iconlistarray and use its
        // size for the default order.
        makeIconList(this)
        // Built in the same order as makeIconList. A null drawable is skipped, so the list can
        // then hold fewer than seven entries.
        drawables = ArrayList()
        drawables!!.clear()
        val icondrawable1 = AppCompatResources.getDrawable(applicationContext, R.drawable.volumeup)
        if (icondrawable1 != null) {
            drawables?.add(icondrawable1)
        }
        val icondrawable2 = AppCompatResources.getDrawable(applicationContext, R.drawable.volumeoff)
        if (icondrawable2 != null) {
            drawables?.add(icondrawable2)
        }
        val icondrawable3 = AppCompatResources.getDrawable(applicationContext, R.drawable.setting0000)
        if (icondrawable3 != null) {
            drawables?.add(icondrawable3)
        }
        val icondrawable4 = AppCompatResources.getDrawable(applicationContext, R.drawable.sleep)
        if (icondrawable4 != null) {
            drawables?.add(icondrawable4)
        }
        val icondrawable5 = AppCompatResources.getDrawable(applicationContext, R.drawable.silent)
        if (icondrawable5 != null) {
            drawables?.add(icondrawable5)
        }
        val iconmediaoff = AppCompatResources.getDrawable(applicationContext, R.drawable.nomusic)
        if (iconmediaoff != null) {
            drawables?.add(iconmediaoff)
        }
        val iconmediaon = AppCompatResources.getDrawable(applicationContext, R.drawable.music1)
        if (iconmediaon != null) {
            drawables?.add(iconmediaon)
        }
        // OK commits the draft, Cancel discards it, and addWidget requests a pinned widget.
        val configok: View = findViewById(R.id.configok)
        configok.setOnClickListener(mOnOKClickListener)
        val configcancel: View = findViewById(R.id.configcancel)
        configcancel.setOnClickListener(mOnCancelListener)
        configcancel.setBackgroundResource(R.drawable.button2)
        val addWidget: View = findViewById(R.id.addWidget)
        addWidget.setBackgroundResource(R.drawable.button1)
        configok.setBackgroundResource(R.drawable.button2)
        gridlayout = findViewById(R.id.iconpreview)
        // Needed before initConfig, whose volume defaults come from the stream maxima.
        audioManager = applicationContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager

        // Reset first so that only the branches below can mark a widget as present.
        existWidget = false
        val mgr = AppWidgetManager.getInstance(this)
        var multi = false
        // No id was passed in, so look for widgets of this provider that are already placed.
        if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            val mywidgetids = mgr.getAppWidgetIds(ComponentName(
                    this,
                    mannerModeProWidget::class.java))
            // With two or more widgets the user picks one, and initConfig, the preview and the
            // controls are only built once a pick is made.
            if (mywidgetids.size > 1) {
                val items = ArrayList<CharSequence>()
                for (i in mywidgetids) {
                    // Each label is the widwidgetid string followed by the numeric id, for example
                    // id 17 gives that text plus "17".
                    items.add(resources.getString(R.string.widgetid) + i)
                }
                existWidget = true
                AlertDialog.Builder(this)
                        .setTitle(resources.getString(R.string.multiplewidget))
                        .setItems(items.toTypedArray()) { dialogInterface: DialogInterface?, i: Int ->
                            if (i < 0) {
                                return@setItems
                            } else {
                                // The picked index maps straight into mywidgetids, because the
                                // labels were added in that same order.
                                mAppWidgetId = mywidgetids[i]
                                initConfig()
                                drawWidgetPreview()
                                drawSeekBars()
                            }
                        }
                        .show()
                // Tells the code below to skip the immediate initialization.
                multi = true
            } else if (mywidgetids.size == 1) {
                // A single existing widget is edited directly, without a dialog.
                mAppWidgetId = mywidgetids[0]
                existWidget = true
            }
        } else {
            // An id came from the host, so that widget is the one being configured.
            existWidget = true
        }
        /** ウィジェット設定の初期化処理  */
        if (multi == false) { // 複数ウィジェットの場合はダイアログで選択した後に初期化する
            // Order matters here. initConfig loads values and clears the draft, drawWidgetPreview
            // renders them and writes a fresh draft, and drawSeekBars binds the controls to the
            // loaded fields.
            initConfig()
            drawWidgetPreview()
            drawSeekBars()
        }
    }

    /**
     * Also runs right after onCreate, so it re-reads the draft that drawWidgetPreview has just
     * written. In the multi-widget case it runs before the dialog pick and binds mAppWidgetId to
     * the first widget, and the pick then overrides that.
     */
    override fun onResume() {
        super.onResume()
        tempConfig()
        drawWidgetPreview()
        drawSeekBars()
    }

    /**
     * Saves the draft so that onResume can restore it.
     */
    override fun onPause() {
        super.onPause()
        // drawWidgetPreview writes the edits not yet saved with OK to the tmp keys, which onResume
        // reads back.
        drawWidgetPreview()
    }

    /**
     * Restores the draft from the tmp keys and, after consent, prompts once for Do Not Disturb
     * access and for Bluetooth connect. Default volumes derive from stream maxima with integer
     * division: ring, notification and alarm get half, for example max 7 gives 3, and music gets a
     * quarter, for example max 15 gives 3.
     */
    fun tempConfig() {
        val prefs = getSharedPreferences(prefsName, MODE_PRIVATE)
        val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // Check if the app has access to the "do not disturb" settings.
        if ( !(notificationManager.isNotificationPolicyAccessGranted) && (isDisclosureAccepted.get()) && (! isDoNotDisturbCalled.get())) {
            // Marked before launching so that the resume after the settings screen closes does not
            // open it again.
            isDoNotDisturbCalled.set(true)
            // The app doesn't have access, so prompt the user to grant it.
            val intent = Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS)
            // startForResult shows a snackbar if access is still missing when the user comes back.
            startForResult.launch(intent)
        }

        // BLUETOOTH_CONNECT is only a runtime permission from Android 12 (API 31) on, so older
        // versions skip the request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (isDisclosureAccepted.get() && ! isBluetoothCalled.get()) {
                // Marked up front so the rationale dialog or the request is offered once per
                // activity instance, whatever the user answers.
                isBluetoothCalled.set(true)
                val context: Context = this@MainActivity
                // BLUETOOTH 権限が許可されているかどうか確認します。
                if (ContextCompat.checkSelfPermission(
                                context, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                    // 権限がない場合
                    // 今まで（以前）に権限を許可しない設定にしているかどうか確認します。
                    if (ActivityCompat.shouldShowRequestPermissionRationale(
                                    this, Manifest.permission.BLUETOOTH_CONNECT)) { // 権限を許可しない設定にしている場合
                        // 権限が必要な理由を説明するダイアログを表示します。
                        val dialog = AlertDialog.Builder(context)
                                .setTitle(getString(R.string.bluetoothconnect))
                                .setMessage(getString(R.string.bluetoothrequired))
                                .setPositiveButton(
                                        android.R.string.ok) { _: DialogInterface?, _: Int -> // ユーザーがOKボタンをタップしたのでアプリの
                                    // 権限要求ダイアログをもう一度表示します。
                                    ActivityCompat.requestPermissions(
                                            this,
                                            arrayOf(Manifest.permission.BLUETOOTH_CONNECT),
                                            REQUEST_CODE_BLUETOOTH_CONNECT_PERMISSION)
                                }
                                .create()
                        dialog.show()
                    } else { // 権限を許可しない設定にしていない場合
                        // アプリの権限要求ダイアログを表示します。
                        ActivityCompat.requestPermissions(
                                this,
                                arrayOf(Manifest.permission.BLUETOOTH_CONNECT),
                                REQUEST_CODE_BLUETOOTH_CONNECT_PERMISSION)
                    }
                }
            }
        }
        // These reads use the tmp keys only. When no draft exists they fall back to defaults, not
        // to the committed per-widget values.
        marginrate = prefs.getInt(tempprefsMargin, 10)
        vol_ring = prefs.getInt(tempprefsRingVol, audioManager!!.getStreamMaxVolume(AudioManager.STREAM_RING) / 2)
        vol_notification = prefs.getInt(tempprefsNotificationVol, audioManager!!.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION) / 2)
        vol_music = prefs.getInt(tempprefsAudioVol, audioManager!!.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 4)
        // When no headset value is stored, it follows the music value just read.
        vol_headset = prefs.getInt(tempprefsHeadsetVol, vol_music)
        vol_alarm = prefs.getInt(tempprefsAlarmVol, audioManager!!.getStreamMaxVolume(AudioManager.STREAM_ALARM) / 2)

        vol_select = prefs.getInt(tempprefsvolsel, 1)
        vertical_flag = prefs.getInt(tempprefsvertical, 0)
        settingchg_flag = prefs.getInt(tempprefssettingchg, 0)
        // Keeps the companion copy equal to the instance flag after the reload.
        settingchgflag_static = settingchg_flag
        // Re-evaluated on every resume. A widget added since onCreate becomes the current one if
        // no id was chosen yet.
        existWidget = false
        var mgr = AppWidgetManager.getInstance(this)
        // An id that is already set is kept, so the id passed in by the host or picked in the
        // dialog survives a resume.
        if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            val mywidgetids = mgr.getAppWidgetIds(ComponentName(
                    this,
                    mannerModeProWidget::class.java))
            if (mywidgetids.size >= 1) {
                mAppWidgetId = mywidgetids[0]
                existWidget = true
            }
        } else {
            existWidget = true
        }
        // Ensures there is a list for this id before it is filled or replaced below.
        if (instancemap == null) {
            instancemap = HashMap()
            instancemap!![mAppWidgetId] = ArrayList()
        } else {
            // このウィジェットIDの配列がなければ用意する
            instancemap?.computeIfAbsent(mAppWidgetId) { ArrayList() }
        }
        // A missing draft yields the default order, one entry per catalogue icon, all enabled,
        // with myorder equal to position.
        val json = prefs.getString(tempprefsIconOrderTable, null)
        val gson = Gson()
        if (json == null) {
            instancemap!![mAppWidgetId]?.clear()
            for (i in iconlistarray!!.indices) {
                val index = IconOrderTable(i, true)
                instancemap!![mAppWidgetId]?.add(index)
            }
        } else {
            // A stored list with 5 entries gets disabled entries for indexes 5 and 6, and one with
            // 6 gets index 6. After the first step a 5-entry list already has 7, so the second
            // check does not fire again.
            instancemap!![mAppWidgetId] = gson.fromJson(
                    json,
                    IconOrderTableListType().type)
            // 保存済みの並びが古い(5件・6件)場合は、足りないアイコンを無効として補う
            if ((instancemap!![mAppWidgetId])!!.size == 5) {
                val elementtmp = IconOrderTable(5, false)
                instancemap!![mAppWidgetId]?.add(elementtmp)
                val elementtmp2 = IconOrderTable(6, false)
                instancemap!![mAppWidgetId]?.add(elementtmp2)
            }
            if ((instancemap!![mAppWidgetId])!!.size == 6) {
                val elementtmp2 = IconOrderTable(6, false)
                instancemap!![mAppWidgetId]?.add(elementtmp2)
            }
        }
        // Hides the add-widget button when a widget exists; otherwise the button gets its
        // listener.
        if (existWidget) {
            val tv: TextView = findViewById(R.id.addWidget)
            tv.visibility = View.GONE
        } else {
            val addWidget: View = findViewById(R.id.addWidget)
            addWidget.setOnClickListener(mOnAddWidgetListener)
        }
        // startForegroundService is called only when no running service matches
        // VolumeListenerService's class name.
        if (isntMyServiceRunning(VolumeListenerService::class.java,applicationContext)) {
            applicationContext.startForegroundService(
                Intent(applicationContext, VolumeListenerService::class.java)) }
    }

    /**
     * Loads the committed settings for mAppWidgetId. Each value tries the key suffixed with the
     * id, then the plain key, then a default. -1 acts as the "missing" marker because stored
     * values are never negative. Afterwards it removes most tmp keys so the next draft starts from
     * these values.
     */
    private fun initConfig() {
        val prefs = getSharedPreferences(prefsName, MODE_PRIVATE)
        val prefsEditor = prefs.edit()
        if (instancemap == null) {
            instancemap = HashMap()
            instancemap!![mAppWidgetId] = ArrayList()
        } else {
            instancemap?.computeIfAbsent(mAppWidgetId) { ArrayList() }
        }
        val gson = Gson()
        // With a widget, it prefers that widget's own order and falls back to the plain order
        // saved without a widget.
        if (existWidget) {
            val tv: TextView = findViewById(R.id.addWidget)
            tv.visibility = View.GONE
            // For example, widget 42 first reads "iconorder42" and then "iconorder".
            var json: String? = prefs.getString(prefsIconOrderTable + mAppWidgetId, null)
            if (json == null) {
                json = prefs.getString(prefsIconOrderTable, null)
            }
            // Nothing stored at all gives the default order, with all seven icons enabled.
            if (json == null) {
                run {
                    instancemap!![mAppWidgetId]?.clear()
                    var i = 0
                    while (i < iconlistarray!!.size) {
                        val element = IconOrderTable(i, true)
                        instancemap!![mAppWidgetId]?.add(element)
                        i += 1
                    }
                }
            } else {
                instancemap!![mAppWidgetId] =
                        gson.fromJson(
                                json,
                                IconOrderTableListType().type)
                // Older stored lists of 5 or 6 entries are padded with disabled icons, as in
                // tempConfig, so every index of the catalogue is present.
                if ((instancemap!![mAppWidgetId])!!.size == 5) {
                    val elementtmp: IconOrderTable = IconOrderTable(5, false)
                    instancemap!![mAppWidgetId]?.add(elementtmp)
                    val elementtmp2: IconOrderTable = IconOrderTable(6, false)
                    instancemap!![mAppWidgetId]?.add(elementtmp2)
                }
                if ((instancemap!![mAppWidgetId])!!.size == 6) {
                    val elementtmp2: IconOrderTable = IconOrderTable(6, false)
                    instancemap!![mAppWidgetId]?.add(elementtmp2)
                }
            }
        } else {
            // Without a widget only the plain keys exist, and they are written by OK, "no" or
            // add-widget.
            var json = prefs.getString(prefsIconOrderTable, null)
            if (json == null) {
                run {
                    instancemap!![mAppWidgetId]?.clear()
                    var i = 0
                    while (i < iconlistarray!!.size) {
                        val element = IconOrderTable(i, true)
                        instancemap!![mAppWidgetId]?.add(element)
                        i += 1
                    }
                }
            } else {
                instancemap!![mAppWidgetId] =
                        gson.fromJson(
                                json,
                                IconOrderTableListType().type)
                if ((instancemap!![mAppWidgetId])!!.size == 5) {
                    val elementtmp = IconOrderTable(5, false)
                    instancemap!![mAppWidgetId]?.add(elementtmp)
                    val elementtmp2 = IconOrderTable(6, false)
                    instancemap!![mAppWidgetId]?.add(elementtmp2)
                }
                if ((instancemap!![mAppWidgetId])!!.size == 6) {
                    val elementtmp2 = IconOrderTable(6, false)
                    instancemap!![mAppWidgetId]?.add(elementtmp2)
                }
            }
            // The add-widget button is live only while no widget exists.
            val addWidget: View = findViewById(R.id.addWidget)
            addWidget.setOnClickListener(mOnAddWidgetListener)
        }
        // For example, if "margin42" is absent the read returns -1, "margin" is tried next, and if
        // that is absent too the margin is 10.
        marginrate = prefs.getInt(prefsMargin + mAppWidgetId, -1)
        if (marginrate < 0) marginrate = prefs.getInt(prefsMargin, 10)
        vol_ring = prefs.getInt(prefsRingVol + mAppWidgetId, -1)
        if (vol_ring < 0) vol_ring = prefs.getInt(prefsRingVol, audioManager!!.getStreamMaxVolume(AudioManager.STREAM_RING) / 2)
        vol_notification = prefs.getInt(prefsNotificationVol + mAppWidgetId, -1)
        if (vol_notification < 0) vol_notification = prefs.getInt(prefsNotificationVol, audioManager!!.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION) / 2)
        vol_music = prefs.getInt(prefsAudioVol + mAppWidgetId, -1)
        if (vol_music < 0) vol_music = prefs.getInt(prefsAudioVol, audioManager!!.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 4)
        vol_headset = prefs.getInt(prefsHeadsetVol + mAppWidgetId, -1)
        // The headset fallback uses vol_music as already resolved for this widget.
        if (vol_headset < 0) vol_headset = prefs.getInt(prefsHeadsetVol, vol_music)
        vol_alarm = prefs.getInt(prefsAlarmVol + mAppWidgetId, -1)
        if (vol_alarm < 0) vol_alarm = prefs.getInt(prefsAlarmVol, audioManager!!.getStreamMaxVolume(AudioManager.STREAM_ALARM) / 2)

        vol_select = prefs.getInt(prefsvolsel + mAppWidgetId, -1)
        if (vol_select < 0) vol_select = prefs.getInt(prefsvolsel, 1)
        vertical_flag = prefs.getInt(prefsvertical + mAppWidgetId, -1)
        if (vertical_flag < 0) vertical_flag = prefs.getInt(prefsvertical, 0)
        settingchg_flag =
                prefs.getInt(prefssettingchg + mAppWidgetId, -1)
        if (settingchg_flag < 0) settingchg_flag = prefs.getInt(prefssettingchg, 0)
        // Keeps the companion copy in step with the loaded flag.
        settingchgflag_static = settingchg_flag
        // 一時保存の設定を消す
        prefsEditor.remove(tempprefsIconOrderTable)
        prefsEditor.remove(tempprefsMargin)
        prefsEditor.remove(tempprefsRingVol)
        prefsEditor.remove(tempprefsNotificationVol)
        prefsEditor.remove(tempprefsAudioVol)
        prefsEditor.remove(tempprefsHeadsetVol)
        prefsEditor.remove(tempprefsAlarmVol)
        prefsEditor.remove(tempprefsvolsel)
        prefsEditor.apply()
    }

    /**
     * スライドバーの設定
     */
    fun drawSeekBars() {
        // Rebuilds the icon list and binds every control to the current fields. It runs on each
        // resume and after a dialog pick, so listeners are replaced, not added.
        val output: RecyclerView = findViewById(R.id.output)
        val context: Context = this@MainActivity
        output.layoutManager = LinearLayoutManager(context)
        // The adapter receives the catalogue and the widget id. The row order it shows follows
        // instancemap for that id.
        adapter = MyAdapter(iconlistarray!!, context, mAppWidgetId)
        output.adapter = adapter
        // The divider and the drag helper of an earlier call are kept or let go, so they do not pile up.
        if (output.itemDecorationCount == 0) output.addItemDecoration(DividerItemDecoration(context, DividerItemDecoration.VERTICAL))

        // アイテムをドラッグする処理のインスタンスを生成する
        val callback: ItemTouchHelper.Callback = object : ItemTouchHelper.SimpleCallback(
                ItemTouchHelper.UP or ItemTouchHelper.DOWN,
                0) {
            // Moves the dragged entry to the target slot by shifting the entries in between. For
            // example, moving 0 to 2 turns [A,B,C,D] into [B,C,A,D], and moving 3 to 1 turns it
            // into [A,D,B,C].
            override fun onMove(recyclerView: RecyclerView,
                                source: RecyclerView.ViewHolder,
                                target: RecyclerView.ViewHolder): Boolean {
                val sourcePosition: Int
                val targetPosition: Int
                sourcePosition = source.absoluteAdapterPosition
                targetPosition = target.absoluteAdapterPosition
                // Notifies the adapter of the move; the backing list is updated below.
                adapter!!.notifyItemMoved(sourcePosition, targetPosition)
                if (instancemap?.get(mAppWidgetId) != null) { //データ自体があるかどうか
                    // Copies the source entry before the shift loops overwrite its slot.
                    val element = IconOrderTable(
                            (instancemap!![mAppWidgetId])!![sourcePosition].myorder,
                            (instancemap!![mAppWidgetId])!![sourcePosition].enable)
                    if (targetPosition > sourcePosition) {
                        // Moving down, each slot from source takes its lower neighbour, which
                        // opens up the target slot.
                        for (i in sourcePosition until targetPosition) {
                            if (instancemap != null) {
                                instancemap!![mAppWidgetId]?.set(i, (instancemap!![mAppWidgetId])!![i+1])
                            }
                        }
                    } else {
                        // Moving up, each slot from source back to target + 1 takes its upper
                        // neighbour.
                        for (i in sourcePosition downTo targetPosition + 1) {
                            if (instancemap != null) {
                                instancemap!![mAppWidgetId]?.set(i, (instancemap!![mAppWidgetId])!![i-1])
                            }
                        }
                    }
                    if (instancemap != null) {
                        instancemap!![mAppWidgetId]?.set(targetPosition, element)
                    }
                    // Redraws the preview in the new order and also saves it to the draft.
                    drawWidgetPreview()
                }
                // Returns true in every case, so the helper treats each move as accepted and keeps
                // dragging.
                return true
            }

            // The swipe directions passed to SimpleCallback are 0, so this is never needed.
            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {}

            // With long-press drag off, a drag only starts through startDrag on the helper, which
            // myItemTouchHelper exposes.
            override fun isLongPressDragEnabled(): Boolean {
                // ロングタップでのドラッグは無効
                return false
            }
        }
        // ヘルパーにアイテムをドラッグする処理のインスタンスを渡す
        itemTouchHelper?.attachToRecyclerView(null)
        // The previous helper was detached just above, so only one helper handles touches on the
        // list.
        itemTouchHelper = ItemTouchHelper(callback)
        // ItemTouchHelperにRecyclerViewを登録
        itemTouchHelper!!.attachToRecyclerView(output)
        // Refreshes every row, since the adapter was just recreated and the flags may have
        // changed.
        adapter?.notifyDataSetChanged()
        // Shows vol_select as loaded. The listener below changes only the field, and the value
        // reaches storage through the next draft save or OK.
        val radiogrp_return: RadioGroup = findViewById(R.id.selectrelease)
        if (vol_select == 0) {
            radiogrp_return.check(R.id.backtooriginal)
        } else {
            radiogrp_return.check(R.id.belowsetting)
        }
        radiogrp_return.setOnCheckedChangeListener { _: RadioGroup?, _: Int ->
            if (radiogrp_return.checkedRadioButtonId == R.id.backtooriginal) { // setting control, mode check and snack-bar.
                // Warns when the ring stream is currently at 0 and this widget's stored last ring
                // volume is missing or 0, so "back to original" would have no level to restore.
                vol_select = 0
                val prefs = getSharedPreferences(prefsName, MODE_PRIVATE)
                if (audioManager!!.getStreamVolume(AudioManager.STREAM_RING) == 0) {
                    // -1 is the default when the key is absent, so a missing key also triggers the
                    // snackbar.
                    if (prefs.getInt(mannerModeProWidget.prefslastRingVol + mAppWidgetId, -1) <= 0) {
                        Snackbar.make(findViewById(R.id.output), R.string.novolchange,
                                Snackbar.LENGTH_LONG).show()
                    }
                }
            } else {
                // Any other checked button counts as "below setting".
                vol_select = 1
            }
        }
        val checkBoxVertical: CheckBox = findViewById(R.id.checkBoxVertical)
        // Only the value 1 checks the box, and 0 or any other value leaves it unchecked.
        checkBoxVertical.isChecked = vertical_flag == 1
        checkBoxVertical.setOnCheckedChangeListener { _: CompoundButton?, b: Boolean ->
            if (b) {
                // Unlike the setting-change box, this does not redraw or save the draft right
                // away.
                vertical_flag = 1
            } else {
                vertical_flag = 0
            }
        }
        val checkBoxSettingChg: CheckBox = findViewById(R.id.checkBoxSettingChg)
        checkBoxSettingChg.isChecked = settingchg_flag == 1
        checkBoxSettingChg.setOnCheckedChangeListener { _: CompoundButton?, b: Boolean ->
            if (b) {
                settingchg_flag = 1
            } else {
                settingchg_flag = 0
            }
            // The static copy, the list rows and the preview all follow the flag, because
            // setting-change mode limits the preview to the settings icon.
            settingchgflag_static = settingchg_flag
            adapter?.notifyDataSetChanged()
            drawWidgetPreview()
        }
        // The ring bar spans the stream's own minimum to maximum, so its progress is a volume
        // index that can be stored directly.
        seekBar_ring = findViewById(R.id.seekbar_ring)
        // MIN値をセットする(API 28(Android9)から)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // getStreamMinVolume exists only from API 28 on. Older versions use 0.
            seekBar_ring?.min = audioManager!!.getStreamMinVolume(AudioManager.STREAM_RING)
        } else {
            seekBar_ring?.min = 0
        }
        // MAX値のセット
        seekBar_ring?.max = audioManager!!.getStreamMaxVolume(AudioManager.STREAM_RING)
        // SeekBarにリスナー追加
        seekBar_ring?.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            // つまみがドラッグされると呼ばれる
            override fun onProgressChanged(seekBar: SeekBar,
                                           progressValue: Int,
                                           fromUser: Boolean) {
                // Clamps to 0 and the stream maximum before storing.
                var progressVal = progressValue
                if (progressVal < 0) {
                    progressVal = 0
                } else if (progressVal > audioManager!!.getStreamMaxVolume(AudioManager.STREAM_RING)) {
                    progressVal = audioManager!!.getStreamMaxVolume(AudioManager.STREAM_RING)
                }
                vol_ring = progressVal
                // Scales the notification volume to the ring level, multiplying before dividing.
                // For example, ring 4 of 7 with a notification max of 15 gives 60 / 7 = 8.
                vol_notification = vol_ring * audioManager!!.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION) / audioManager!!.getStreamMaxVolume(AudioManager.STREAM_RING)
                val ringVal: TextView = findViewById(R.id.ring_val)
                ringVal.text = progressVal.toString()
            }

            // つまみがタッチされた時に呼ばれる
            override fun onStartTrackingTouch(seekBar: SeekBar) {}

            // つまみがリリースされた時に呼ばれる
            override fun onStopTrackingTouch(seekBar: SeekBar) {}
        })
        // 初期値を設定
        seekBar_ring?.progress = vol_ring
        // The label is also set directly, because onProgressChanged only runs when the progress
        // actually changes.
        val ringVal: TextView = findViewById(R.id.ring_val)
        ringVal.text = vol_ring.toString()
        // Same pattern as the ring bar, for STREAM_MUSIC.
        seekBar_music = findViewById(R.id.seekbar_music)
        // MIN値をセットする(API 28(Android9)から)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            seekBar_music?.min = audioManager!!.getStreamMinVolume(AudioManager.STREAM_MUSIC)
        } else {
            seekBar_music?.min = 0
        }
        // MAX値のセット
        seekBar_music?.max = audioManager!!.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        // SeekBarにリスナー追加
        seekBar_music?.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            // つまみがドラッグされると呼ばれる
            override fun onProgressChanged(seekBar: SeekBar,
                                           progressValue: Int,
                                           fromUser: Boolean) {
                var progressVal = progressValue
                if (progressVal < 0) {
                    progressVal = 0
                } else if (progressVal > audioManager!!.getStreamMaxVolume(
                                AudioManager.STREAM_MUSIC)) {
                    progressVal = audioManager!!.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
                }
                // Only vol_music changes here, and the headset value stays independent.
                vol_music = progressVal
                val audioVal: TextView = findViewById(R.id.audio_val)
                audioVal.text = progressVal.toString()
            }

            // つまみがタッチされた時に呼ばれる
            override fun onStartTrackingTouch(seekBar: SeekBar) {}

            // つまみがリリースされた時に呼ばれる
            override fun onStopTrackingTouch(seekBar: SeekBar) {}
        })
        // 初期値を設定
        seekBar_music?.progress = vol_music
        val audioVal: TextView = findViewById(R.id.audio_val)
        audioVal.text = vol_music.toString()
        // The headset bar uses the music stream's range too, so its value is a music volume index.
        seekBar_headset = findViewById(R.id.seekbar_headset)
        // MIN値をセットする(API 28(Android9)から)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            seekBar_headset?.min = audioManager!!.getStreamMinVolume(AudioManager.STREAM_MUSIC)
        } else {
            seekBar_headset?.min = 0
        }
        // MAX値のセット
        seekBar_headset?.max = audioManager!!.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        // SeekBarにリスナー追加
        seekBar_headset?.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            // つまみがドラッグされると呼ばれる
            override fun onProgressChanged(seekBar: SeekBar,
                                           progressValue: Int,
                                           fromUser: Boolean) {
                var progressVal = progressValue
                if (progressVal < 0) {
                    progressVal = 0
                } else if (progressVal > audioManager!!.getStreamMaxVolume(
                                AudioManager.STREAM_MUSIC)) {
                    progressVal = audioManager!!.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
                }
                vol_headset = progressVal
                val headsetVal: TextView = findViewById(R.id.headset_val)
                headsetVal.text = progressVal.toString()
            }

            // つまみがタッチされた時に呼ばれる
            override fun onStartTrackingTouch(seekBar: SeekBar) {}

            // つまみがリリースされた時に呼ばれる
            override fun onStopTrackingTouch(seekBar: SeekBar) {}
        })
        // 初期値を設定
        seekBar_headset?.progress = vol_headset
        val headsetVal: TextView = findViewById(R.id.headset_val)
        headsetVal.text = vol_headset.toString()
        // Same pattern as the ring bar, for STREAM_ALARM.
        seekBar_alarm = findViewById(R.id.seekbar_alarm)
        // MIN値をセットする(API 28(Android9)から)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            seekBar_alarm?.min = audioManager!!.getStreamMinVolume(AudioManager.STREAM_ALARM)
        } else {
            seekBar_alarm?.min = 0
        }
        // MAX値のセット
        seekBar_alarm?.max = audioManager!!.getStreamMaxVolume(AudioManager.STREAM_ALARM)
        // SeekBarにリスナー追加
        seekBar_alarm?.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            // つまみがドラッグされると呼ばれる
            override fun onProgressChanged(seekBar: SeekBar,
                                           progressValue: Int,
                                           fromUser: Boolean) {
                var progressVal = progressValue
                if (progressVal < 0) {
                    progressVal = 0
                } else if (progressVal > audioManager!!.getStreamMaxVolume(
                                AudioManager.STREAM_ALARM)) {
                    progressVal = audioManager!!.getStreamMaxVolume(AudioManager.STREAM_ALARM)
                }
                vol_alarm = progressVal
                val alarmVal: TextView = findViewById(R.id.alarm_val)
                alarmVal.text = progressVal.toString()
            }

            // つまみがタッチされた時に呼ばれる
            override fun onStartTrackingTouch(seekBar: SeekBar) {}

            // つまみがリリースされた時に呼ばれる
            override fun onStopTrackingTouch(seekBar: SeekBar) {}
        })
        // 初期値を設定
        seekBar_alarm?.progress = vol_alarm
        val alarmVal: TextView = findViewById(R.id.alarm_val)
        alarmVal.text = vol_alarm.toString()
        // The margin bar is inverted: progress p gives marginrate 50 - p, so moving right shrinks
        // the margin. For example, p 40 gives a 10 percent margin.
        seekBar_margin = findViewById(R.id.seekBariconsize)
        seekBar_margin?.min = 0
        // MAX値のセット
        seekBar_margin?.max = marginmax
        // SeekBarにリスナー追加
        seekBar_margin?.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            // つまみがドラッグされると呼ばれる
            override fun onProgressChanged(seekBar: SeekBar,
                                           progressValue: Int,
                                           fromUser: Boolean) {
                // Clamps to 0..marginmax before inverting, which keeps marginrate within 0..50.
                var progressVal = progressValue
                if (progressVal < 0) {
                    progressVal = 0
                } else if (progressVal > marginmax) {
                    progressVal = marginmax
                }
                marginrate = marginmax - progressVal
                // Every drag step redraws the preview and rewrites the draft.
                drawWidgetPreview()
            }

            // つまみがタッチされた時に呼ばれる
            override fun onStartTrackingTouch(seekBar: SeekBar) {}

            // つまみがリリースされた時に呼ばれる
            override fun onStopTrackingTouch(seekBar: SeekBar) {}
        })
        // 初期値を設定
        seekBar_margin?.progress = marginmax - marginrate
    }

    /**
     * Renders one bitmap per shown icon into the grid and then saves every current value to the
     * tmp keys. A cell is min(60dp in px, screen width / enabled count). For example, at 1080 px
     * wide, 6 columns and density 3, the cell is 180, and a 10 percent margin gives a 162 px icon
     * and an 18 px margin.
     */
    fun drawWidgetPreview() {
        val prefs = getSharedPreferences(prefsName, MODE_PRIVATE)
        val prefsEditor = prefs.edit()
        // canvas and screen size
        columnNum = myColumnNum
        // Uses the full physical screen width from the system resources, not this window's width.
        prewidth = Resources.getSystem().displayMetrics.widthPixels
        preheight = dp2px(60f).toInt()
        // Integer arithmetic: multiplying before dividing by 100 keeps the remainder from being
        // dropped early.
        preiconsize = min(preheight, prewidth / columnNum) * (100 - marginrate) / 100
        premargin = min(preheight, prewidth / columnNum) * marginrate / 100
        if (gridlayout != null) {
            // Clears earlier images, since this runs on every change.
            gridlayout!!.removeAllViews()
        }
        // 表示するカラム数
        if (gridlayout != null) {
            gridlayout!!.setColumnCount(columnNum)
        }
        if (gridlayout != null) {
            gridlayout!!.alignmentMode
        }
        // 上下左右の隙間。値はピクセル単位。
        if (gridlayout != null) {
            gridlayout!!.setPadding(0, 0, 0, 0)
        }
        // With settingchg_flag 0, disabled entries are skipped. With flag 1, only the entry whose
        // iconcode is "setting" is drawn, whether or not it is enabled.
        for (element in (instancemap!![mAppWidgetId])!!) {
            if (!(element.enable)!! || settingchg_flag != 0) {
                if (settingchg_flag != 1) {
                    continue
                }
                if (((iconlistarray!![element.myorder!!])).iconcode != "setting") {
                    continue
                }
            }

            // The bitmap is a full cell, and the drawable is inset by half the margin on each
            // side. For example, with a 180 cell and an 18 margin the bounds are 9 to 171.
            val bm = Bitmap.createBitmap(preiconsize + premargin,
                    preiconsize + premargin,
                    Bitmap.Config.ARGB_8888)
            val cv = Canvas(bm)
            val iView = ImageView(this)
            (((iconlistarray!![element.myorder!!])).icondrawable)!!.setBounds(premargin / 2,
                    premargin / 2,
                    premargin / 2 + preiconsize,
                    premargin / 2 + preiconsize)
            (((iconlistarray!![element.myorder!!])).icondrawable)!!.draw(cv)
            // The same shared drawable is re-bounded and drawn for each bitmap, and the resulting
            // bitmap is what the view keeps.
            iView.setImageBitmap(bm)
            iView.setPadding(0, 0, 0, 0)
            gridlayout?.addView(iView)
        }
        // 現在の設定を一時保存する
        val gson = Gson()
        // Saves the draft for onResume. apply writes to disk in the background, and the in-memory
        // values change at once.
        prefsEditor.putString(tempprefsIconOrderTable, gson.toJson(instancemap!![mAppWidgetId]))
        prefsEditor.putInt(tempprefsMargin, marginrate)
        prefsEditor.putInt(tempprefsRingVol, vol_ring)
        prefsEditor.putInt(tempprefsNotificationVol, vol_notification)
        prefsEditor.putInt(tempprefsAudioVol, vol_music)
        prefsEditor.putInt(tempprefsHeadsetVol, vol_headset)
        prefsEditor.putInt(tempprefsAlarmVol, vol_alarm)
        prefsEditor.putInt(tempprefsvolsel, vol_select)
        prefsEditor.putInt(tempprefsvertical, vertical_flag)
        prefsEditor.putInt(tempprefssettingchg, settingchg_flag)
        prefsEditor.apply()
    }

    /**
     * Commits the draft. With a widget id it writes the per-widget keys, returns RESULT_OK with
     * the id and refreshes that widget. Without one it asks whether to place a widget. Both
     * answers save the plain keys, "yes" then requests a pin, and "no" finishes.
     */
    private val mOnOKClickListener = View.OnClickListener {
        val prefsEditor = getSharedPreferences(prefsName, MODE_PRIVATE).edit()
        val prefs = getSharedPreferences(prefsName, MODE_PRIVATE)
        // Without stored consent, the result is set to canceled and the task is asked to finish.
        if (prefs.getString(prefsDisclosureKey, "reject").toString() == "reject") {
            setResult(RESULT_CANCELED)
            finishAndRemoveTask()
        }
        val gson = Gson()
        if (mAppWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
            val manager = AppWidgetManager.getInstance(this)
            val intent = Intent()
            // The host expects the configured widget's id in the result intent.
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId)
            prefsEditor.putString(prefsIconOrderTable + mAppWidgetId, gson.toJson(instancemap!![mAppWidgetId]))
            prefsEditor.putInt(prefsMargin + mAppWidgetId, marginrate)
            prefsEditor.putInt(prefsRingVol + mAppWidgetId, vol_ring)
            prefsEditor.putInt(prefsNotificationVol + mAppWidgetId, vol_notification)
            prefsEditor.putInt(prefsAudioVol + mAppWidgetId, vol_music)
            prefsEditor.putInt(prefsHeadsetVol + mAppWidgetId, vol_headset)
            prefsEditor.putInt(prefsAlarmVol + mAppWidgetId, vol_alarm)
            prefsEditor.putInt(prefsvolsel + mAppWidgetId, vol_select)
            prefsEditor.putInt(prefsvertical + mAppWidgetId, vertical_flag)
            prefsEditor.putInt(prefssettingchg + mAppWidgetId, settingchg_flag)
            // apply updates the in-memory preferences at once, so reads of this file later in this
            // process see the new values.
            prefsEditor.apply()
            setResult(RESULT_OK, intent)
            // Refreshes the widget with the committed settings before the screen closes.
            mannerModeProWidget.updateAppWidget(this, manager, mAppWidgetId)
            finishAndRemoveTask()
        } else {
            val dialogClickListener = DialogInterface.OnClickListener { _: DialogInterface?, which: Int ->
                when (which) {
                    DialogInterface.BUTTON_POSITIVE -> {
                        // "Yes" saves the plain keys and the draft, then asks the launcher to pin
                        // a widget. The activity stays open.
                        val mgr = getSystemService(AppWidgetManager::class.java)
                        // The plain keys are the fallback that initConfig uses for a widget with
                        // no suffixed keys of its own, so a newly pinned widget starts from these
                        // values.
                        prefsEditor.putString(prefsIconOrderTable, gson.toJson(instancemap!![mAppWidgetId]))
                        prefsEditor.putInt(prefsMargin, marginrate)
                        prefsEditor.putInt(prefsRingVol, vol_ring)
                        prefsEditor.putInt(prefsNotificationVol, vol_notification)
                        prefsEditor.putInt(prefsAudioVol, vol_music)
                        prefsEditor.putInt(prefsHeadsetVol, vol_headset)
                        prefsEditor.putInt(prefsAlarmVol, vol_alarm)
                        prefsEditor.putInt(prefsvolsel, vol_select)
                        prefsEditor.putInt(prefsvertical, vertical_flag)
                        prefsEditor.putInt(prefssettingchg, settingchg_flag)
                        // The draft is also refreshed so that the next resume shows exactly what
                        // was saved.
                        prefsEditor.putString(tempprefsIconOrderTable, gson.toJson(instancemap!![mAppWidgetId]))
                        prefsEditor.putInt(tempprefsMargin, marginrate)
                        prefsEditor.putInt(tempprefsRingVol, vol_ring)
                        prefsEditor.putInt(tempprefsNotificationVol, vol_notification)
                        prefsEditor.putInt(tempprefsAudioVol, vol_music)
                        prefsEditor.putInt(tempprefsHeadsetVol, vol_headset)
                        prefsEditor.putInt(tempprefsAlarmVol, vol_alarm)
                        prefsEditor.putInt(tempprefsvolsel, vol_select)
                        prefsEditor.putInt(tempprefsvertical, vertical_flag)
                        prefsEditor.putInt(tempprefssettingchg, settingchg_flag)
                        prefsEditor.apply()
                        // ウィジェットのピン留めを要求する
                        mgr.requestPinAppWidget(ComponentName(this,
                                mannerModeProWidget::class.java),
                                null,
                                null)
                    }
                    // "No" commits only the plain keys, then finishes with RESULT_OK.
                    DialogInterface.BUTTON_NEGATIVE -> {
                        prefsEditor.putString(prefsIconOrderTable, gson.toJson(instancemap!![mAppWidgetId]))
                        prefsEditor.putInt(prefsMargin, marginrate)
                        prefsEditor.putInt(prefsRingVol, vol_ring)
                        prefsEditor.putInt(prefsNotificationVol, vol_notification)
                        prefsEditor.putInt(prefsAudioVol, vol_music)
                        prefsEditor.putInt(prefsHeadsetVol, vol_headset)
                        prefsEditor.putInt(prefsAlarmVol, vol_alarm)
                        prefsEditor.putInt(prefsvolsel, vol_select)
                        prefsEditor.putInt(prefsvertical, vertical_flag)
                        prefsEditor.putInt(prefssettingchg, settingchg_flag)
                        prefsEditor.apply()
                        setResult(RESULT_OK)
                        finishAndRemoveTask()
                    }
                    // No neutral button is set, so this and the else branch do nothing.
                    DialogInterface.BUTTON_NEUTRAL -> {}
                    else -> {}
                }
            }
            // The dialog uses the Material3 light dialog theme from the material library.
            val builder: AlertDialog.Builder =
                AlertDialog.Builder(this, com.google.android.material.R.style.Theme_Material3_Light_Dialog)
            builder.setMessage(getString(R.string.checknowidget))
                    .setPositiveButton(getString(R.string.yes), dialogClickListener)
                    .setNegativeButton(getString(R.string.no), dialogClickListener).show()
        }
    }
    /**
     * Saves the current values under the plain keys and the tmp keys, then requests a pinned
     * widget. It matches the "yes" branch of the OK dialog.
     */
    private val mOnAddWidgetListener = View.OnClickListener {
        val mgr = getSystemService(AppWidgetManager::class.java)
        val prefsEditor: SharedPreferences.Editor
        val gson = Gson()
        val myProvider = ComponentName(this@MainActivity,
                mannerModeProWidget::class.java)
        prefsEditor = getSharedPreferences(prefsName, MODE_PRIVATE).edit()
        prefsEditor.putString(prefsIconOrderTable, gson.toJson(instancemap!![mAppWidgetId]))
        prefsEditor.putInt(prefsMargin, marginrate)
        prefsEditor.putInt(prefsRingVol, vol_ring)
        prefsEditor.putInt(prefsNotificationVol, vol_notification)
        prefsEditor.putInt(prefsAudioVol, vol_music)
        prefsEditor.putInt(prefsHeadsetVol, vol_headset)
        prefsEditor.putInt(prefsAlarmVol, vol_alarm)
        prefsEditor.putInt(prefsvolsel, vol_select)
        prefsEditor.putInt(prefsvertical, vertical_flag)
        prefsEditor.putInt(prefssettingchg, settingchg_flag)
        prefsEditor.putString(tempprefsIconOrderTable, gson.toJson(instancemap!![mAppWidgetId]))
        prefsEditor.putInt(tempprefsMargin, marginrate)
        prefsEditor.putInt(tempprefsRingVol, vol_ring)
        prefsEditor.putInt(tempprefsNotificationVol, vol_notification)
        prefsEditor.putInt(tempprefsAudioVol, vol_music)
        prefsEditor.putInt(tempprefsHeadsetVol, vol_headset)
        prefsEditor.putInt(tempprefsAlarmVol, vol_alarm)
        prefsEditor.putInt(tempprefsvolsel, vol_select)
        prefsEditor.putInt(tempprefsvertical, vertical_flag)
        prefsEditor.putInt(tempprefssettingchg, settingchg_flag)
        prefsEditor.apply()
        // ウィジェットのピン留めを要求する
        mgr.requestPinAppWidget(myProvider, null, null)
    }
    /**
     * Discards the draft edits. With a widget id, the canceled result still carries the id and the
     * widget is asked to update. Nothing is written to preferences here.
     */
    private val mOnCancelListener = View.OnClickListener {
        if (mAppWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
            val mgr = AppWidgetManager.getInstance(this)
            val intent = Intent()
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId)
            setResult(RESULT_CANCELED, intent)
            // ウィジェットを更新する
            mannerModeProWidget.updateAppWidget(this, mgr, mAppWidgetId)
        } else {
            setResult(RESULT_CANCELED)
        }
        finishAndRemoveTask()
    }

    /**
     * DPをPxに変換
     *
     * @param dp
     * @return float
     */
    private fun dp2px(dp: Float): Float {
        // Multiplies by the display density. For example, 60dp at density 2.75 gives 165 px.
        return dp * resources.displayMetrics.density
    }

    /**
     * Counts the entries whose enable is true for the current widget. With the default order, all
     * seven are counted.
     */
    private val myColumnNum: Int
        //有効なアイコンの数を列数として返す
        private get() {
            var iconenable = 0
            for (element in (instancemap!![mAppWidgetId])!!) {
                if ((element.enable)!!) iconenable++
            }
            return iconenable
        }


    /**
     * Returns true when no running service has the given class's name, so the caller reads true as
     * "start it".
     */
    private fun isntMyServiceRunning(serviceClass: Class<*>,context: Context): Boolean {
        val activityManager: ActivityManager =
            context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // Integer.MAX_VALUE asks for as many running services as the system will report.
        for (service in activityManager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.name == service.service.className) {
                return false
            }
        }
        return true
    }

    /**
     * Exposes the current helper, which drawSeekBars replaces on each call, so callers should
     * fetch it again and not cache it.
     */
    val myItemTouchHelper: ItemTouchHelper?
        /**
         * ItemTouchHelperへのゲッター
         */
        get() = itemTouchHelper

    /**
     * Registered as a property initializer, which runs at construction time and so before STARTED,
     * as registration requires.
     */
    @Suppress("DEPRECATION")
    val startForResult: ActivityResultLauncher<Intent> = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult ->
        val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // Ignores the result code and checks the access directly, because the settings screen
        // returns no meaningful result.
        if ( ! notificationManager.isNotificationPolicyAccessGranted) {
            Snackbar.make(findViewById(R.id.output), R.string.silentmodeaccess, Snackbar.LENGTH_SHORT).show()
        }
    }
}

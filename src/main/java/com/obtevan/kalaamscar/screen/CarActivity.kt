/*
 * LinkDot shows the link state, and while the link is down LinkDotBlink loops on the activity
 * handler.
 */
package com.obtevan.kalaamscar.screen

import android.graphics.drawable.GradientDrawable
import android.view.View
import android.widget.ImageView
import android.app.Activity
import android.app.AlertDialog
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.SurfaceTexture
import android.graphics.drawable.Drawable
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock
import android.util.TypedValue
import android.view.Gravity
import android.view.MotionEvent
import android.view.Surface
import android.view.TextureView
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.GridLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.SeekBar
import android.widget.TextView
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.mycarconnect.car.sideload.R
import com.obtevan.kalaamscar.screen.CarActivity.LinkDot
import com.obtevan.myandroidauto.AnalogDial
import com.obtevan.myandroidauto.ClockView
import com.obtevan.myandroidauto.TaskRunnable
import com.obtevan.myandroidauto.CompassView
import com.obtevan.myandroidauto.SplashMirrorTouchListener
import com.obtevan.myandroidauto.SplashView
import com.obtevan.myandroidauto.nav.LatLng
import com.obtevan.myandroidauto.nav.RouteFollower
import com.obtevan.myandroidauto.obd.ObdLink
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.URL
import java.util.Locale

class LinkDotBlink(private val dot: LinkDot, private val activity: CarActivity) : Runnable {
  /**
   * One cycle fades the dot to 0.25 and back, 700 ms each way, then repeats after 500 ms; it stops
   * once linked is no longer false, which both hide and show(true) cause.
   */
  override fun run() { dot.view.animate().alpha(.25f).setDuration(700).withEndAction { if (dot.linked==false){ dot.view.animate().alpha(1f).setDuration(700).start(); activity.handler.postDelayed({ if(dot.linked==false)run() },500) } }.start() }
}

/**
 * The car screen: the map, music, OBD, clock, photos, compass and mirror panes under the dash bar,
 * the pop-up panels, and the start clock on top until it is closed. It starts and binds
 * ScreenService and redraws from its state in render(); clicks, ticks and deferred steps live in
 * the helper classes it attaches (CarActivityClickListener, TickRunnable, CarActivityDeferredTask, ...).
 */
class CarActivity : Activity(), ScreenService.Listener {
  val handler = Handler(Looper.getMainLooper())
  var service: ScreenService? = null
  private val prefs: SharedPreferences by lazy { getSharedPreferences("link", MODE_PRIVATE) }
  private val connection = object : ServiceConnection {
    override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
      val s = (binder as ScreenService.LocalBinder).service
      service = s; s.listeners.add(this@CarActivity); buildPinPad(s); render()
    }
    override fun onServiceDisconnected(name: ComponentName?) { service?.listeners?.remove(this@CarActivity); service = null }
  }

  // views of the layout
  lateinit var content: LinearLayout
  lateinit var mapPane: View
  lateinit var musicPane: View
  lateinit var musicBar: View
  lateinit var mirrorPane: View
  lateinit var navBar: View
  lateinit var mileageView: TextView
  lateinit var dashBar: View
  lateinit var leftPrev: View
  lateinit var leftPlayPause: View
  lateinit var leftNext: View
  lateinit var connectPanel: View
  lateinit var statusLine: TextView
  lateinit var volumePanel: View
  lateinit var volumeText: TextView
  lateinit var tilesPanel: View
  lateinit var tilesRow: LinearLayout
  lateinit var pinField: TextView
  lateinit var mirrorStatus: TextView
  lateinit var mirrorScroll: View
  lateinit var map: MapView
  private lateinit var motion: MapMotion
  private lateinit var root: FrameLayout
  private lateinit var startClock: FrameLayout
  private lateinit var startStatus: TextView
  private lateinit var startShow: PhotoShow
  private lateinit var music: MusicViews
  private lateinit var volumeBar: SeekBar
  private lateinit var navText: TextView
  private lateinit var mapObdView: TextView
  private lateinit var obdButtons: View
  private lateinit var clockButtons: View
  private lateinit var mirrorView: TextureView
  private lateinit var mirrorFab: View
  private lateinit var menuButton: ImageButton

  // views built on first use by CarActivityLazyViews's table and CarActivityActions's builders
  val obdDot: ImageView by lazy { CarActivityLazyViews(this, 0)() as ImageView }
  private val alertLazy = lazy { (CarActivityLazyViews(this, 1)() as LinearLayout).also { it.getChildAt(2).setOnClickListener(CarActivityClickListener(11, this)) } }
  val alertBox: LinearLayout by alertLazy
  lateinit var alertText: TextView
  lateinit var alertAction: TextView
  val clockPane: FrameLayout by lazy { CarActivityLazyViews(this, 6)() as FrameLayout }
  val clockPlayCard: ImageButton by lazy { CarActivityLazyViews(this, 9)() as ImageButton }
  private val compassLazy = lazy { (CarActivityLazyViews(this, 10)() as FrameLayout).also { paneParams[it] = it.layoutParams; it.addOnLayoutChangeListener(CarActivityLayoutListener(this, 6)) } }
  val compassPane: FrameLayout by compassLazy
  val compassView: CompassView by lazy { CarActivityLazyViews(this, 11)() as CompassView }
  private val cyclePauseButton: ImageButton by lazy { (CarActivityLazyViews(this, 12)() as ImageButton).also { it.setOnClickListener(CarActivityPauseToggle(this, it, 0)) } }
  private val dashGrid: DashGrid by lazy { CarActivityLazyViews(this, 16)() as DashGrid }
  private val mapChip: TextView by lazy { (CarActivityLazyViews(this, 17)() as TextView).also { it.setText(R.string.car_no_location) } }
  val obdGrid: LinearLayout by lazy { CarActivityLazyViews(this, 20)() as LinearLayout }
  val obdMessage: TextView by lazy { CarActivityLazyViews(this, 21)() as TextView }
  val obdPane: View by lazy { CarActivityLazyViews(this, 22)() as View }
  val obdRotatePlay: ImageButton by lazy { (CarActivityLazyViews(this, 23)() as ImageButton).also { it.setOnClickListener(CarActivityPauseToggle(this, it, 1)) } }
  val phoneSign: Drawable by lazy { CarActivityLazyViews(this, 24)() as Drawable }
  private val photoLazy = lazy { CarActivityLazyViews(this, 26)() as PhotoShow }
  val photoShow: PhotoShow by photoLazy
  val photosPlay: ImageButton by lazy { CarActivityLazyViews(this, 29)() as ImageButton }
  private val screenDot: LinkDot by lazy { ScreenLinkDot(this)() }
  val startDot: LinkDot by lazy { StartLinkDot(this)() }
  private val startObdDot: LinkDot by lazy { StartObdLinkDot(this)() }
  val topRow: View by lazy { TopRow(this)() }
  private val dashboardButton: TextView by lazy { DashboardButton(this)() }

  // deferred steps (CarActivityDeferredTask) and ticks (TickRunnable)
  val hideTiles: Runnable = CarActivityDeferredTask(this, 0)
  private val placeFab: Runnable = CarActivityDeferredTask(this, 1)
  private val hideVolume: Runnable = CarActivityDeferredTask(this, 2)
  private val fadeCards: Runnable = CarActivityDeferredTask(this, 3)
  val foldMirrorBar: Runnable = CarActivityDeferredTask(this, 4)
  val closeLayoutMenu: Runnable = CarActivityDeferredTask(this, 5)
  val closeStartClock: Runnable = CarActivityDeferredTask(this, 6)
  private val clockFade: Runnable = CarActivityDeferredTask(this, 7)
  private val pinTimeout: Runnable = CarActivityDeferredTask(this, 8)
  val pinFade: Runnable = CarActivityDeferredTask(this, 9)
  private val centre: Runnable = CarActivityDeferredTask(this, 10)
  private val mileageSize: Runnable = CarActivityDeferredTask(this, 13)
  private val refit: Runnable = CarActivityDeferredTask(this, 15)
  private val mainTick = TickRunnable(this, 0)
  private val obdTick = TickRunnable(this, 1)
  private val liveTick = TickRunnable(this, 2)
  private val dotBlink = TickRunnable(this, 3)
  private val scanTick = TickRunnable(this, 4)
  private val pinBlink = TickRunnable(this, 5)
  private val obdFade = Runnable { fadeObdButtons() }

  // layout state
  var thinBar = false
  var shownLayout: String? = null
  var previewCycle = false
  var showMap = true
  var showMusic = true
  var showObd = false
  var showDash = false
  var layoutMenu: PopupWindow? = null
  var menuPlay: ImageButton? = null
  var cardsShown = true
  var cyclePaused = false
    set(v) { field = v; cyclePauseButton.setImageResource(if (v) R.drawable.ic_play else R.drawable.ic_pause) }
  // set by a hand close of the start clock to the phone's layout then: "both" shows until it changes
  var layoutAtClose: String? = null
    set(v) { field = v; if (v != null) pickLayout("both") }
  var dashFrame: View? = null
  private var single: String? = null
  private var fromDash = false
  private var phoneLayout: String? = null
  private var cycleIndex = 0
  private var cycleAt = 0L
  private val paneParams = HashMap<View, ViewGroup.LayoutParams>()
  private lateinit var panes: List<View>

  // map and voice
  var voiceOn = true
  var voiceTappedAt = 0L
  var rerouteAskedAt = 0L
  var rerouteNote: String? = null
  var rerouteNoteUntil = 0L

  // music, volume, tiles
  var seeking = false
  var volumeDragging = false
  var localVolumeAt = 0L

  // OBD
  var obdDotBlinks = false
    set(v) { if (v && !field) { handler.removeCallbacks(dotBlink); handler.post(dotBlink) }; field = v }
  var dashObdPaused = false
  var dashObdIndex = 0
  var obdTilesKey = ""
  var obdButtonsAt = 0L
  var obdHud = false
  val alertHidden: MutableMap<String, Long> = HashMap()

  // clock and compass
  var clockView: ClockView? = null
  var clockButtonsAt = 0L
  var showCompass = false
  var sensorHeading = 0f
  var gpsCourseAt = 0L
  /** The car fix whose course was last counted: a fix counts once, when it is new. */
  private var courseFix: android.location.Location? = null
  var phoneHeadingAt = 0L
  private var compassListener: CarCompassListener? = null
  private var inclinationText: TextView? = null
  private var headingText: TextView? = null

  // start clock and live start
  var startClosing = false
  var closingByItself = false
  var liveStartPane: View? = null
  var liveStart: WebPhotos.Playlist? = null
  var liveStartLayer: FrameLayout? = null
  var liveChecking = false
  private var liveShow: PhotoShow? = null
  private var closeAskedAt = 0L

  // phone, PIN and connect
  var pinAwaiting = false
    set(v) { if (v && !field) { handler.removeCallbacks(pinBlink); handler.post(pinBlink) }; field = v }
  var pinTriedAt = 0L
  var pinInput: EditText? = null
  var pinBox: LinearLayout? = null
  var pinKeys: View? = null
  var phoneScanning = false
    set(v) { if (v && !field) { handler.removeCallbacks(scanTick); handler.post(scanTick) }; field = v }
  var scanRunning = false
  var lastFound: List<PhoneLink.Found> = emptyList()
  var phonePickedAt = 0L
  var phoneList: View? = null
  var phoneLooking = false
  var showConnect = false

  // mirror
  var touchHintAt = 0L
  var mirrorItemSize = 0
  var mirrorTurned = false
  var touchPoints: JSONArray? = null
  var touchDownAt = 0L
  var mirror: MirrorPlayer? = null
  private var mirrorVideo: IntArray? = null

  /** The music pane's views; CarActivityMusicSeekListener is its position bar's listener. */
  class MusicViews(val title: TextView, val artist: TextView, val position: TextView, val duration: TextView, val bar: SeekBar)

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.car)
    content = findViewById(R.id.content); root = content.parent as FrameLayout
    mapPane = findViewById(R.id.mapPane); musicBar = findViewById(R.id.musicBar); musicPane = musicBar
    mirrorPane = findViewById(R.id.mirrorPane); navBar = findViewById(R.id.navBar); mileageView = findViewById(R.id.mileage)
    dashBar = findViewById(R.id.dashBar); leftPrev = findViewById(R.id.leftPrev); leftPlayPause = findViewById(R.id.leftPlayPause)
    leftNext = findViewById(R.id.leftNext); connectPanel = findViewById(R.id.connectPanel); statusLine = findViewById(R.id.statusLine)
    volumePanel = findViewById(R.id.volumePanel); volumeText = findViewById(R.id.volumeText); volumeBar = findViewById(R.id.volumeBar)
    tilesPanel = findViewById(R.id.tilesPanel); tilesRow = findViewById(R.id.tilesRow); pinField = findViewById(R.id.pinField)
    mirrorStatus = findViewById(R.id.mirrorStatus); mirrorScroll = findViewById(R.id.mirrorScroll); mirrorView = findViewById(R.id.mirrorView)
    mirrorFab = findViewById(R.id.mirrorFab); startClock = findViewById(R.id.startClock); startStatus = findViewById(R.id.startStatus)
    navText = findViewById(R.id.navText); mapObdView = findViewById(R.id.mapObd); obdButtons = findViewById(R.id.obdButtons)
    clockButtons = findViewById(R.id.clockButtons); menuButton = findViewById(R.id.mirrorSwitch)
    pinInput = findViewById(R.id.pinInput); pinBox = findViewById(R.id.pinBox); pinKeys = findViewById(R.id.pinKeys); phoneList = findViewById(R.id.phoneList)
    music = MusicViews(findViewById(R.id.musicTitle), findViewById(R.id.musicArtist), findViewById(R.id.musicPosition), findViewById(R.id.musicDuration), findViewById(R.id.musicSeek))
    cardsShown = prefs.getBoolean("cards", true); obdHud = prefs.getBoolean("obdHud", false)
    mirrorItemSize = (56 * resources.displayMetrics.density).toInt()
    map = MapView(this); (mapPane as ViewGroup).addView(map, 0, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)); motion = MapMotion(map); map.onUserMove = StopFollowing(this)
    clockView = ClockView(this).apply {
      white = prefs.getBoolean("clockWhite", true); smooth = prefs.getBoolean("clockSmooth", true); design = prefs.getInt("clockDesign", 0)
      playing = prefs.getBoolean("clockPlaying", false); hud = prefs.getBoolean("clockHud", false); scaleX = if (hud) -1f else 1f
    }
    clockPane.addView(clockView, 0, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
    panes = listOf(mapPane, musicBar, obdPane, clockPane, findViewById<View>(R.id.photosPane), mirrorPane)
    for (p in panes) paneParams[p] = p.layoutParams
    dashGrid.visibility = View.GONE
    phoneSign.setBounds(0, 0, (20 * resources.displayMetrics.density).toInt(), (20 * resources.displayMetrics.density).toInt())
    statusLine.setCompoundDrawablesRelative(phoneSign, null, null, null)
    startShow = PhotoShow(findViewById(R.id.startShow), { service?.link }, LocalPhoto(this), false)
    liveStartPane = findViewById(R.id.startShow)
    attach()
    pickLayout("both")
    applyCards(); applyInfoAlpha(); showObdHud(findViewById(R.id.obdHud), this)
    val sm = getSystemService(SensorManager::class.java)
    sensorPresent = sm?.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR) != null
    if (sensorPresent) compassListener = CarCompassListener(this)
    val intent = Intent(this, ScreenService::class.java)
    if (Build.VERSION.SDK_INT >= 26) startForegroundService(intent) else startService(intent)
    bindService(intent, connection, Context.BIND_AUTO_CREATE)
    showStartClock(true)
    // the splash covers everything and removes itself
    if (savedInstanceState == null) SplashView(this).let { it.setOnTouchListener(SplashMirrorTouchListener(it, 0)); root.addView(it, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)) }
  }

  /** Attaches the click, long-press, seek, layout and touch listeners of the layout's views. */
  private fun attach() {
    val idsByCode = intArrayOf(R.id.tilesClose, R.id.zoomIn, R.id.zoomOut, R.id.recenter, R.id.mapObdToggle, R.id.cardsButton, R.id.musicMute, R.id.musicToggle,
      R.id.navStart, R.id.navClear, R.id.navStop, R.id.musicPrev, R.id.navVoice, R.id.navReroute, R.id.barTiles, R.id.musicPlay, R.id.leftPrev,
      R.id.musicNext, R.id.barMute, R.id.barVolume, R.id.mapToggle, R.id.manualConnect, R.id.leftNext, R.id.connectManual, R.id.obdLog,
      R.id.connectClose, R.id.connectWifi)
    for ((code, id) in idsByCode.withIndex()) findViewById<View>(id).setOnClickListener(CarActivityClickListener(this, code))
    val codesById = mapOf(R.id.volumeText to 0, R.id.leftPlayPause to 1, R.id.updateButton to 2, R.id.connectLater to 3, R.id.mirrorSwitch to 5,
      R.id.volumeDown to 6, R.id.obdWeb to 7, R.id.obdPane to 8, R.id.volumeUp to 9, R.id.obdGrid to 10, R.id.obdAdapter to 12)
    for ((id, code) in codesById) findViewById<View>(id).setOnClickListener(CarActivityClickListener(code, this))
    clockPane.setOnClickListener(CarActivityClickListener(4, this))
    statusLine.setOnLongClickListener(CarActivityLongClickListener(this, 0))
    mapObdView.setOnLongClickListener(CarActivityLongClickListener(this, 1))
    findViewById<View>(R.id.cardsButton).setOnLongClickListener(CarActivityLongClickListener(this, 2))
    findViewById<View>(R.id.obdReadings).setOnClickListener(CarActivityButtonClickListener(this) { CarActivityLazyViews(this, 4)() })
    findViewById<TextView>(R.id.obdHud).let { it.setOnClickListener(CarActivityButtonClickListener(this, it, 3)) }
    volumeBar.setOnSeekBarChangeListener(CarActivityVolumeListener(this))
    music.bar.setOnSeekBarChangeListener(CarActivityMusicSeekListener(music, this))
    findViewById<EditText>(R.id.manualAddress).setOnEditorActionListener(CarActivityEditorActionListener(this, 0))
    findViewById<View>(R.id.startClose).setOnClickListener(CarActivityCloseClickListener(this, startShow, startClock, root, 0))
    startStatus.setOnClickListener { ShowConnect(this)(menuButton) }
    clockView?.let { cv ->
      val v = intArrayOf(R.id.clockWhite, R.id.clockSmooth, R.id.clockDesign, R.id.clockPlay, R.id.clockHud).map { findViewById<TextView>(it) }
      for (mode in 0..4) v[mode].setOnClickListener(ClockButtonListener(cv, prefs, this, v[3], v[0], v[1], v[2], v[4], mode))
      setUpClockShow(v[3], cv, v[0], v[1], v[2], v[4], this)
      val pick = PhotoShowCallback(prefs, this, cv)
      v[2].setOnLongClickListener {
        AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
          .setItems(ClockView.NAMES.map { n -> n.toString() }.toTypedArray()) { _, which -> cv.design = which; pick(which); setUpClockShow(v[3], cv, v[0], v[1], v[2], v[4], this) }.show()
        true
      }
    }
    for ((id, fn) in listOf<Pair<Int, () -> Unit>>(R.id.mirrorPrev to MirrorBarPrev(this), R.id.mirrorPlay to MirrorBarPlayPause(this), R.id.mirrorNext to MirrorBarNext(this),
        R.id.mirrorBoth to CarActivityPickLayout(this, "both"), R.id.mirrorMap to CarActivityPickLayout(this, "map"),
        R.id.mirrorDash to CarActivityPickLayout(this, "dash")))
      findViewById<View>(id).setOnClickListener(FunctionClickListener(fn, 0))
    mirrorView.setOnTouchListener(SplashMirrorTouchListener(this, 1))
    mirrorFab.setOnTouchListener(fabDrag())
    mirrorView.surfaceTextureListener = object : TextureView.SurfaceTextureListener {
      override fun onSurfaceTextureAvailable(t: SurfaceTexture, w: Int, h: Int) { if (single == "mirror") startMirror() }
      override fun onSurfaceTextureSizeChanged(t: SurfaceTexture, w: Int, h: Int) {}
      override fun onSurfaceTextureDestroyed(t: SurfaceTexture): Boolean { stopMirror(); return true }
      override fun onSurfaceTextureUpdated(t: SurfaceTexture) {}
    }
    content.addOnLayoutChangeListener(CarActivityLayoutListener(this, 0))
    dashBar.addOnLayoutChangeListener(CarActivityLayoutListener(this, 1))
    navBar.addOnLayoutChangeListener(CarActivityLayoutListener(this, 2))
    topRow.addOnLayoutChangeListener(CarActivityLayoutListener(this, 3))
    mirrorPane.addOnLayoutChangeListener(CarActivityLayoutListener(this, 4))
    obdGrid.addOnLayoutChangeListener(CarActivityLayoutListener(this, 5))
    navBar.addOnLayoutChangeListener(CarActivityLayoutListener(this, 7))
    mirrorPane.addOnLayoutChangeListener { _, l, t, r, b, ol, ot, or, ob -> if (r - l != or - ol || b - t != ob - ot) { handler.post(placeFab); handler.post(refit) } }
    obdPane.addOnLayoutChangeListener(LayoutChangeListener(obdGrid, this, 0))
    val nav = findViewById<LinearLayout>(R.id.navButtons)
    val ratios = ArrayList<IntArray>()
    for (i in 0 until nav.childCount) (nav.getChildAt(i).layoutParams as LinearLayout.LayoutParams).let { ratios.add(intArrayOf(it.width, it.height, it.marginStart, it.marginEnd)) }
    navBar.addOnLayoutChangeListener(CarActivityLayoutChangeListener(ratios, nav))
  }

  /** Drags the floating mirror button and saves its place as fractions of the pane; a tap folds or unfolds the bar. */
  private fun fabDrag() = object : View.OnTouchListener {
    var dx = 0f; var dy = 0f; var moved = false
    override fun onTouch(v: View, e: MotionEvent): Boolean {
      when (e.actionMasked) {
        MotionEvent.ACTION_DOWN -> { dx = v.x - e.rawX; dy = v.y - e.rawY; moved = false }
        MotionEvent.ACTION_MOVE -> { val x = (e.rawX + dx).toInt(); val y = (e.rawY + dy).toInt(); if (moved || Math.abs(x - v.x) + Math.abs(y - v.y) > 12) { moved = true; moveMirrorFab(x, y) } }
        MotionEvent.ACTION_UP -> if (moved) prefs.edit().putFloat("fabX", v.x / mirrorPane.width).putFloat("fabY", v.y / mirrorPane.height).apply()
          else { ToggleMirrorBar(this@CarActivity)() }
      }
      return true
    }
  }

  override fun onResume() {
    super.onResume()
    handler.removeCallbacks(mainTick); handler.post(mainTick)
    handler.removeCallbacks(obdTick); handler.postDelayed(obdTick, 4000)
    compassListener?.let { l -> getSystemService(SensorManager::class.java)?.let { it.registerListener(l, it.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR), SensorManager.SENSOR_DELAY_UI) } }
    render()
  }

  override fun onPause() {
    handler.removeCallbacks(mainTick); handler.removeCallbacks(obdTick)
    compassListener?.let { getSystemService(SensorManager::class.java)?.unregisterListener(it) }
    super.onPause()
  }

  override fun onDestroy() {
    service?.listeners?.remove(this)
    try { unbindService(connection) } catch (e: IllegalArgumentException) { }
    service = null
    layoutMenu?.dismiss(); stopMirror(); startShow.stop(); liveShow?.stop()
    if (photoLazy.isInitialized()) photoShow.stop()
    handler.removeCallbacksAndMessages(null)
    super.onDestroy()
  }

  // ---- render ----

  /** Redraws the screen from the service's state (or the car's own in OBD-only mode), the flags and the prefs. */
  override fun render() {
    val s = service ?: return
    // the car's own state also keeps the saved start-show slots (localNames) known while no phone is linked
    val st = s.state ?: s.localState(System.currentTimeMillis()).takeIf { s.obdOnly }
    val now = SystemClock.elapsedRealtime()
    renderLink(s, st)
    followLayout(s, st)
    renderMusic(s, st, now)
    renderNav(s, st, now)
    renderObdState(s, st)
    if (photoLazy.isInitialized() || single == "photos") photoShow.follow(st?.optJSONObject("photos"))
    val slides = s.localWeb.size.takeIf { it > 0 } ?: s.localNames.size
    if (slides > 0) startShow.follow(JSONObject().put("count", slides).put("interval", prefs.getInt("photosInterval", 8)).put("version", if (s.localWeb.isNotEmpty()) 2 else 1))
    findViewById<View>(R.id.updateButton).visibility = if (s.updateVersion > 260) View.VISIBLE else View.GONE
    cyclePauseButton.visibility = if (st?.optString("layout") == "cycle" || previewCycle) View.VISIBLE else View.GONE
    applyCards()
  }

  /** Link dots, status line, connect panel, PIN state and the start clock's automatic close. */
  private fun renderLink(s: ScreenService, st: JSONObject?) {
    val linked = s.connected
    phoneLooking = !linked && !s.obdOnly
    statusLine.text = if (linked) getString(R.string.car_linked, s.link.phoneName.ifEmpty { s.link.baseUrl ?: "" })
      else s.lastProblem?.takeIf { it.isNotBlank() } ?: if (s.obdOnly) "" else getString(R.string.car_waiting)
    screenDot.show(linked)
    val starting = startClock.visibility == View.VISIBLE && !startClosing
    if (starting) { startDot.show(linked); startObdDot.show(s.carObd.connected) }
    val adapter = ObdLink.target(this).isNotEmpty()
    obdDot.visibility = if (adapter) View.VISIBLE else View.GONE
    obdDotBlinks = adapter && !s.carObd.connected
    if (linked) {
      startStatus.text = getString(R.string.car_linked, s.link.phoneName.ifEmpty { s.link.baseUrl ?: "" })
      if (pinAwaiting) { pinChecking(false); showConnect = false }
      if (starting && SystemClock.elapsedRealtime() - closeAskedAt > 3500) { closeAskedAt = SystemClock.elapsedRealtime(); handler.postDelayed(closeStartClock, 3000) }
    } else if (pinAwaiting && s.pinRefusedAt > pinTriedAt) { pinChecking(false); openPinPad() }
    if (showConnect && linked && phonePickedAt == 0L && !pinAwaiting) showConnect = false
    connectPanel.visibility = if (showConnect) View.VISIBLE else View.GONE
    phoneScanning = showConnect && !linked
    if (!showConnect) { pinKeys?.visibility = View.GONE }
    pinField.text = if (pinAwaiting) getString(R.string.car_pin_checking) else s.link.pin
  }

  /** Follows the phone's layout: a change picks it, "cycle" is left to the tick, a hand close keeps "both" until it changes. */
  private fun followLayout(s: ScreenService, st: JSONObject?) {
    val want = st?.optString("layout")?.takeIf { it.isNotEmpty() } ?: return
    layoutAtClose?.let { if (want == it) return; layoutAtClose = null; phoneLayout = null }
    if (want == phoneLayout) return
    phoneLayout = want
    if (want == "cycle") cycleAt = 0L else pickLayout(want)
  }

  private fun renderMusic(s: ScreenService, st: JSONObject?, now: Long) {
    val m = st?.optJSONObject("music"); val item = m?.optJSONObject("item")
    music.title.text = item?.optString("title") ?: ""
    music.artist.text = item?.optString("artist") ?: ""
    val icon = if (s.playingNow) R.drawable.ic_pause else R.drawable.ic_play
    for (b in listOf(leftPlayPause, findViewById<View>(R.id.musicPlay), findViewById<View>(R.id.mirrorPlay), menuPlay)) (b as? ImageButton)?.setImageResource(icon)
    val muted = m?.optBoolean("muted", s.lastMuted) ?: s.lastMuted
    for (id in intArrayOf(R.id.musicMute, R.id.barMute)) findViewById<TextView>(id).setText(if (muted) R.string.car_unmute else R.string.car_mute)
    if (!volumeDragging && now - localVolumeAt > 3000) {
      val v = m?.optInt("volume", s.currentVolume) ?: s.currentVolume
      volumeBar.progress = v; volumeText.text = getString(R.string.percent, v)
    }
    if (now - voiceTappedAt > 5000) voiceOn = !s.voiceOff
    showVoice()
    showProgress()
  }

  /** Music position and length: the car's player when it plays, else the phone's figures. */
  fun showProgress() {
    val s = service ?: return
    val m = s.state?.optJSONObject("music"); val item = m?.optJSONObject("item")
    var pos = m?.optLong("positionMs") ?: 0L; var len = item?.optLong("durationMs") ?: 0L
    if (item != null && !s.outputPhone) try { pos = s.player.currentPosition; if (s.player.duration > 0) len = s.player.duration } catch (e: Exception) { }
    if (!seeking) { music.bar.max = len.toInt().coerceAtLeast(1); music.bar.progress = pos.toInt(); music.position.text = clock(pos.toInt()) }
    music.duration.text = if (len > 0) clock(len.toInt()) else ""
  }

  /** A position in ms as m:ss. */
  fun clock(ms: Int): CharSequence { val sec = ms / 1000; return String.format(Locale.US, "%d:%02d", sec / 60, sec % 60) }

  /** While the start clock shows and no phone is linked: what the service is doing. */
  fun waitingStatus() {
    val s = service
    startStatus.text = s?.lastProblem?.takeIf { it.isNotBlank() } ?: getString(R.string.car_waiting)
    startDot.show(s?.connected == true)
  }

  fun onUpdateDownloaded(r: Result<Any?>) {
    r.fold({ CarActivityLazyViews(this, 18, 0.toByte())(it, null) }, { CarActivityLazyViews(this, 18, 0.toByte())(null, it) })
  }

  /** Rounded translucent background of the small overlay buttons. */
  fun cornerBackground(): Drawable = android.graphics.drawable.GradientDrawable().apply {
    val d = resources.displayMetrics.density
    cornerRadius = 12 * d; setColor(0x8C1A1F26.toInt()); setStroke(d.toInt().coerceAtLeast(1), 0x33FFFFFF)
  }

  // ---- layouts and panes ----

  /** Switches to a layout: dash, cycle, both, map, music, obd, clock, photos, compass or mirror. */
  fun pickLayout(key: String) {
    if (key == "cycle") { cycleNext(); return }
    fromDash = showDash && key != "dash" && key != "both"
    shownLayout = key
    showDash = key == "dash"
    showMap = key == "dash" || key == "both" || key == "map"
    showMusic = key == "dash" || key == "both" || key == "music"
    showObd = key == "dash" || key == "obd"
    single = key.takeIf { it == "clock" || it == "photos" || it == "compass" || it == "mirror" }
    applyPanes()
  }

  /** Applies the layout the slideshow picked; the same one again changes nothing. */
  fun applyLayout(key: String) { if (key != shownLayout) { showDash = false; pickLayout(key) } }

  /** The layout slideshow's current layout: the next one every 20 s unless paused or the menu is open. */
  fun cycleLayout(state: JSONObject): String {
    val keys = cycleKeys(state)
    val now = SystemClock.elapsedRealtime()
    if (cycleAt == 0L) cycleAt = now
    else if (!cyclePaused && layoutMenu == null && now - cycleAt >= 20_000) { cycleIndex++; cycleAt = now }
    return keys[cycleIndex.mod(keys.size)]
  }

  private fun cycleKeys(state: JSONObject?): List<String> = listOfNotNull("map", "music",
    "obd".takeIf { (state?.optJSONObject("obd")?.optJSONArray("tiles")?.length() ?: 0) > 0 }, "clock",
    "photos".takeIf { (state?.optJSONObject("photos")?.optInt("count") ?: 0) > 0 }, "compass".takeIf { compassAvailable(state) })

  /** The menu's slideshow entry: shows the slideshow's next layout now. */
  fun cycleNext() {
    val keys = cycleKeys(service?.state)
    cycleIndex++; cycleAt = SystemClock.elapsedRealtime(); previewCycle = true
    applyLayout(keys[cycleIndex.mod(keys.size)])
  }

  fun toggleCyclePause(btn: ImageButton) = CarActivityPauseToggle(this, btn, 0).onClick(btn)

  fun showDashboard() = pickLayout("dash")

  /** Shows and hides the panes from the flags; in dash mode the panes are the dash grid's sections. */
  fun applyPanes() {
    val st = service?.state
    val photosPane = findViewById<View>(R.id.photosPane)
    val dashCompass = showDash && compassAvailable(st)
    val all = if (single == "compass" || dashCompass || compassLazy.isInitialized()) panes + compassPane else panes
    val keyed = if (!showDash) emptyMap() else listOfNotNull(("map" to mapPane).takeIf { showMap }, ("music" to musicPane).takeIf { showMusic }, ("obd" to obdPane).takeIf { showObd }, "clock" to clockPane,
      ("photos" to photosPane).takeIf { (st?.optJSONObject("photos")?.optInt("count") ?: 0) > 0 }, if (dashCompass) "compass" to compassPane else null).toMap()
    val sections = keyed.values
    // The grid lays the sections out in the phone's dashOrder; hiding it gives them back.
    if (showDash) dashGrid.show(keyed) else dashGrid.visibility = View.GONE
    for (p in all) {
      val inGrid = p in sections
      if (!inGrid && p.parent !== content) {
        (p.parent as? ViewGroup)?.removeView(p)
        content.addView(p, all.takeWhile { it !== p }.count { it.parent === content }, paneParams[p])
      }
      val wanted = inGrid || when (p) {
        mapPane -> showMap && single == null && !showDash; musicBar -> showMusic && single == null && !showDash; obdPane -> showObd && single == null && !showDash
        clockPane -> single == "clock"; photosPane -> single == "photos"; mirrorPane -> single == "mirror"; else -> single == "compass"
      }
      p.visibility = if (wanted) View.VISIBLE else View.GONE
    }
    (musicBar.layoutParams as? LinearLayout.LayoutParams)?.let { lp ->
      if (musicBar.parent === content && !showMap && !showDash) { lp.height = 0; lp.weight = 1f; musicBar.layoutParams = lp }
      else CarActivityLayoutListener(this, 0).onLayoutChange(content, 0, 0, 0, 0, 0, 0, 0, 0)
    }
    dashGrid.visibility = if (showDash) View.VISIBLE else View.GONE
    dashFrame?.visibility = if (!showDash) View.GONE else if (startClock.visibility == View.VISIBLE && !startClosing) View.INVISIBLE else View.VISIBLE
    dashboardButton.visibility = if (fromDash && !showDash) View.VISIBLE else View.GONE
    showCompass = single == "compass" || dashCompass
    if (single == "mirror") startMirror() else stopMirror()
    if (single == "photos" || photosPane in sections) { photoShow.follow(st?.optJSONObject("photos")); photoShow.start(); photosPlay.visibility = View.VISIBLE }
    else if (photoLazy.isInitialized()) photoShow.stop()
    if (single == "clock" || clockPane in sections) clockPlayCard.visibility = View.VISIBLE
    if (showObd) { obdTilesKey = ""; handler.post(CarActivityDeferredTask(this, 12)) }
    for (b in listOf(photosPlay, clockPlayCard)) b.alpha = 1f
    handler.removeCallbacks(fadeCards); handler.postDelayed(fadeCards, 4000)
    if (single == "clock") { clockButtonsAt = SystemClock.elapsedRealtime(); fadeClockButtons() }
    mapChip.visibility = if (mapPane.visibility == View.VISIBLE && map.renderer.location == null) View.VISIBLE else View.GONE
    map.invalidate()
  }

  /** The map OBD readings and the info cards over the map, per the "cards" and "mapObd" prefs. */
  fun applyCards() {
    val tiles = mapObdTiles(service?.state)
    mapObdView.text = tiles.joinToString("\n") { tileText(it) }
    mapObdView.visibility = if (prefs.getBoolean("mapObd", false) && tiles.isNotEmpty()) View.VISIBLE else View.GONE
    findViewById<View>(R.id.cards).visibility = if (cardsShown) View.VISIBLE else View.GONE
    findViewById<View>(R.id.cardsButton).alpha = if (cardsShown) 1f else 0.5f
  }

  /** Opacity of the info backgrounds over the map, pref "infoOpacity" in percent (20 to 100). */
  fun applyInfoAlpha() {
    val alpha = prefs.getInt("infoOpacity", 50).coerceIn(20, 100) * 255 / 100
    for (v in listOf(navBar, mapObdView, mileageView)) v.background?.mutate()?.alpha = alpha
  }

  /** One round 58 dp button of the layout menu; its click runs the action with the button. */
  fun layoutMenuRoundButton(d: Float, icon: Int, tint: Int, label: String, action: (ImageButton) -> Unit): ImageButton =
    ImageButton(this).apply {
      setImageResource(icon); contentDescription = label; scaleType = ImageView.ScaleType.FIT_CENTER
      val pad = (14 * d).toInt(); setPadding(pad, pad, pad, pad)
      background = android.graphics.drawable.GradientDrawable().apply { shape = android.graphics.drawable.GradientDrawable.OVAL; setColor(tint) }
      setOnClickListener(CarActivityButtonClickListener(action, this))
    }

  /** Previous or next from the layout menu; the menu stays 6 s more. */
  fun sendMediaKey(code: Int) {
    service?.music(if (code == android.view.KeyEvent.KEYCODE_MEDIA_NEXT) "next" else "prev")
    handler.removeCallbacks(closeLayoutMenu); handler.postDelayed(closeLayoutMenu, 6000)
  }

  fun startPhotoSlides() { layoutMenu?.dismiss(); pickLayout("photos"); render() }

  /** Stops the photo slideshow before another layout takes the screen. */
  fun removeSlidePlayer() { if (photoLazy.isInitialized()) photoShow.stop() }

  fun toggleMirror() { layoutMenu?.dismiss(); pickLayout(if (single == "mirror") (phoneLayout?.takeIf { it != "mirror" && it != "cycle" } ?: "both") else "mirror") }

  fun showSlidesPrefs() = SlideSettings(this)(menuButton)

  fun showConnectPanel() = ShowConnect(this)(menuButton)

  // ---- top bar ----

  /** Centres the top row in the bar, as far as the buttons on either side leave room. */
  fun centreTopRow() {
    val host = topRow.parent as? View ?: return
    if (host.width == 0 || topRow.width == 0) return
    val barCentre = dashBar.width / 2f - host.left
    topRow.translationX = (barCentre - topRow.width / 2f).coerceIn(0f, (host.width - topRow.width).toFloat().coerceAtLeast(0f))
  }

  /** Scales the bar's buttons to its height (44 dp is full size). */
  fun sizeToolbars(h: Int) {
    val d = resources.displayMetrics.density
    thinBar = h < 40 * d
    val left = findViewById<LinearLayout>(R.id.leftButtons)
    val base = ArrayList<IntArray>()
    for (i in 0 until left.childCount) base.add(if (left.getChildAt(i) is ImageButton) intArrayOf(44, 44, 0, 0, 9) else intArrayOf(56, 40, 0, 0, 4))
    left.post(LayoutScaleRunnable(left, base, (h / (44 * d)).coerceIn(0.6f, 1.5f) * d))
    handler.post(centre); if (thinBar) handler.post(CarActivityDeferredTask(this, 11))
  }

  /** Mileage text size from the map pane's height. */
  fun sizeMileage() = mileageView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (mapPane.height / 12f).coerceIn(14 * resources.displayMetrics.density, 40 * resources.displayMetrics.density))

  /** Keeps the mileage label above the nav bar. */
  fun placeMileage() { mileageView.translationY = if (navBar.visibility == View.VISIBLE) -navBar.height.toFloat() else 0f }

  // ---- map and navigation ----

  fun zoomBy(d: Int) { map.renderer.zoom = (map.renderer.zoom + d).coerceIn(3, 19); map.invalidate() }

  fun recenter(follow: Boolean) { setFollowing(follow); map.invalidate() }

  fun setFollowing(follow: Boolean) {
    if (follow) motion.recenter() else motion.following = false
    findViewById<View>(R.id.recenter).visibility = if (follow) View.GONE else View.VISIBLE
  }

  private fun renderNav(s: ScreenService, st: JSONObject?, now: Long) {
    val nav = st?.optJSONObject("nav")
    val route = s.route
    motion.route(route)
    val fix = s.carFix
    if (nav?.optBoolean("hasLocation") == true) {
      val bearing = if (nav.has("bearing")) nav.optDouble("bearing").toFloat() else null
      motion.onFix(nav.optDouble("lat"), nav.optDouble("lon"), nav.optDouble("speedKmh", 0.0), bearing)
      if (bearing != null) { phoneHeadingAt = now; if (showCompass) compassView.heading = bearing }
    } else if (fix != null) {
      val bearing = if (fix.hasBearing()) fix.bearing else null
      motion.onFix(fix.latitude, fix.longitude, fix.speed * 3.6, bearing)
      if (bearing != null && fix.speed > 2f && fix !== courseFix) { courseFix = fix; gpsCourseAt = now; if (showCompass) compassView.heading = bearing }
    }
    val note = rerouteNote?.takeIf { now < rerouteNoteUntil }
    val rerouting = rerouteAskedAt != 0L && now - rerouteAskedAt < 15_000
    navText.text = note ?: if (rerouting) getString(R.string.kalaam_rerouting) else nav?.optJSONObject("announce")?.optString("text") ?: ""
    // while the phone is linked the map keeps the bar, so navigation can be started from the car
    navBar.visibility = if (motion.navigating || note != null || rerouting || (s.connected && mapPane.visibility == View.VISIBLE)) View.VISIBLE else View.GONE
    mapChip.visibility = if (mapPane.visibility == View.VISIBLE && map.renderer.location == null && motion.to == null) View.VISIBLE else View.GONE
    val mileage = st?.optInt("mileage") ?: 0
    mileageView.visibility = if (mileage > 0 && mapPane.visibility == View.VISIBLE) View.VISIBLE else View.GONE
    if (mileage > 0) {
      mileageView.text = getString(R.string.car_mileage, mileage)
      mileageView.setTextColor(st?.optInt("mileageColour")?.takeIf { it != 0 } ?: Color.WHITE)
      handler.post(mileageSize)
    }
  }

  /** The OBD tiles shown on the map: the picked ids (pref mapObdIds), or the first two; at most two. */
  fun mapObdTiles(state: JSONObject?): List<JSONObject> {
    val tiles = state?.optJSONObject("obd")?.optJSONArray("tiles") ?: return emptyList()
    val all = (0 until tiles.length()).mapNotNull { tiles.optJSONObject(it) }
    val ids = (prefs.getString("mapObdIds", "") ?: "").split(",").filter { it.isNotEmpty() }
    return (if (ids.isEmpty()) all else all.filter { it.optString("id") in ids }).take(2)
  }

  private fun tileText(t: JSONObject): String = t.optString("name") + " " +
    (if (t.has("value")) String.format(Locale.US, "%.${t.optInt("decimals").coerceIn(0, 3)}f", t.optDouble("value")) else "–") + " " + t.optString("unit")

  /** The voice button's word from voiceOn. */
  fun showVoice() = findViewById<TextView>(R.id.navVoice).setText(if (voiceOn) R.string.car_voice_on else R.string.car_voice_off)

  // ---- music, volume, tiles ----

  fun toggleMute() { val s = service ?: return; s.music(if (s.state?.optJSONObject("music")?.optBoolean("muted", s.lastMuted) ?: s.lastMuted) "unmute" else "mute"); render() }

  fun showVolume() {
    val v = service?.currentVolume ?: return
    volumeBar.progress = v; volumeText.text = getString(R.string.percent, v)
    volumePanel.visibility = View.VISIBLE; volumePanel.bringToFront(); keepVolumeShown()
  }

  fun keepVolumeShown() { handler.removeCallbacks(hideVolume); handler.postDelayed(hideVolume, 4000) }

  fun nudgeVolume(d: Int) {
    val s = service ?: return
    val v = (volumeBar.progress + d).coerceIn(0, 100)
    volumeBar.progress = v; volumeText.text = getString(R.string.percent, v)
    localVolumeAt = SystemClock.elapsedRealtime(); s.setVolume(v, true); keepVolumeShown()
  }

  /** One row of the YouTube list; a row with an id or an item plays it on the phone. */
  fun ytRow(l1: String, l2: String, payload: Any?): View = LinearLayout(this).apply {
    orientation = LinearLayout.VERTICAL
    val d = resources.displayMetrics.density; setPadding((8 * d).toInt(), (8 * d).toInt(), (8 * d).toInt(), (8 * d).toInt())
    addView(TextView(context).apply { text = l1; textSize = 18f; setTextColor(Color.WHITE) })
    if (l2.isNotEmpty()) addView(TextView(context).apply { text = l2; textSize = 14f; setTextColor(0xFFB0BEC5.toInt()) })
    if (payload != null) setOnClickListener {
      val body = JSONObject().put("action", "play")
      if (payload is JSONObject) body.put("id", payload.optString("id")).put("item", payload) else body.put("id", payload.toString())
      service?.send("/cmd", body)
      handler.removeCallbacks(hideTiles); tilesPanel.visibility = View.GONE
    }
  }

  // ---- OBD ----

  private fun renderObdState(s: ScreenService, st: JSONObject?) {
    val obd = st?.optJSONObject("obd") ?: s.carObd.json()
    if (obdPane.visibility == View.VISIBLE) renderObd(obd)
    val tiles = obd.optJSONArray("tiles")
    val now = SystemClock.elapsedRealtime()
    val hit = (0 until (tiles?.length() ?: 0)).mapNotNull { tiles!!.optJSONObject(it) }
      .firstOrNull { it.optBoolean("breached") && (alertHidden["obd:" + it.optString("id")] ?: 0L) < now }
    if (hit == null) { if (alertLazy.isInitialized()) alertBox.visibility = View.GONE; return }
    val key = "obd:" + hit.optString("id")
    alertBox.tag = key
    alertText.text = "⚠ " + tileText(hit)
    alertAction.setText(R.string.car_alert_action)
    alertAction.setOnClickListener(CarActivityCloseClickListener(this, hit.optString("action").ifEmpty { "alert" }, key, alertBox, 1))
    alertBox.visibility = View.VISIBLE
  }

  /** Draws the OBD tiles: all of them, or in dash mode the carousel's page of two. */
  fun renderObd(obd: JSONObject?) {
    val tiles = obd?.optJSONArray("tiles")
    val all = (0 until (tiles?.length() ?: 0)).mapNotNull { tiles!!.optJSONObject(it) }
    val per = if (showDash) 2 else 8
    val pages = ((all.size + per - 1) / per).coerceAtLeast(1)
    val page = all.drop(dashObdIndex.mod(pages) * per).take(per)
    val key = page.joinToString("|") + obdHud + per
    if (key == obdTilesKey) return
    obdTilesKey = key
    obdGrid.removeAllViews()
    obdMessage.text = obd?.optString("status")?.takeIf { it.isNotBlank() } ?: getString(R.string.map_obd_none)
    obdMessage.visibility = if (all.isEmpty()) View.VISIBLE else View.GONE
    for (t in page) obdGrid.addView(obdTile(t), LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f))
    obdGrid.scaleX = if (obdHud) -1f else 1f
    handler.post(CarActivityUpdater(this, obdGrid.height))
  }

  private fun obdTile(t: JSONObject): View {
    if (AnalogDial.isDial(t.optString("id"))) return AnalogDial(this).apply { set(t) }
    val colour = t.optInt("colour").takeIf { it != 0 } ?: Color.WHITE
    return LinearLayout(this).apply {
      orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER; background = cornerBackground()
      addView(TextView(context).apply { text = t.optString("name"); textSize = 16f; setTextColor(0xFFB0BEC5.toInt()); gravity = Gravity.CENTER })
      addView(TextView(context).apply {
        text = if (t.has("value")) String.format(Locale.US, "%.${t.optInt("decimals").coerceIn(0, 3)}f", t.optDouble("value")) else "–"
        textSize = 40f; setTextColor(colour); gravity = Gravity.CENTER
      })
      addView(TextView(context).apply { text = t.optString("unit"); textSize = 14f; setTextColor(0xFFB0BEC5.toInt()); gravity = Gravity.CENTER })
    }
  }

  /** Sizes the tiles' values to the grid height (height, or the grid's own when 0). */
  fun sizeObdTile(height: Int) {
    val h = if (height > 0) height else obdGrid.height
    val n = obdGrid.childCount
    if (h <= 0 || n == 0) return
    val px = minOf(h / 3.2f, obdGrid.width / (n * 3.5f))
    for (i in 0 until n) ((obdGrid.getChildAt(i) as? LinearLayout)?.getChildAt(1) as? TextView)?.setTextSize(TypedValue.COMPLEX_UNIT_PX, px)
  }

  fun updateObdOverlay() = sizeObdTile(obdGrid.height)

  fun toggleObdPause(btn: ImageButton) = CarActivityPauseToggle(this, btn, 1).onClick(btn)

  /** The OBD buttons fade 5 s after the last press. */
  fun fadeObdButtons() {
    val left = 5000 - (SystemClock.elapsedRealtime() - obdButtonsAt)
    handler.removeCallbacks(obdFade)
    if (left > 0) { obdButtons.animate().cancel(); obdButtons.alpha = 1f; handler.postDelayed(obdFade, left) }
    else obdButtons.animate().alpha(0.2f).setDuration(600).start()
  }

  fun closeDashAlert() = CarActivityClickListener(11, this).onClick(alertBox)

  /** A tap on the start screen's OBD dot: choose (or choose again) the adapter. */
  fun connectObd() { service?.carObd?.choose(this) }

  // ---- clock ----

  /** The clock's buttons fade 4 s after the last touch. */
  fun fadeClockButtons() {
    val left = 4000 - (SystemClock.elapsedRealtime() - clockButtonsAt)
    handler.removeCallbacks(clockFade)
    if (left > 0) { clockButtons.animate().cancel(); clockButtons.alpha = 1f; handler.postDelayed(clockFade, left) }
    else clockButtons.animate().alpha(0.15f).setDuration(600).start()
  }

  /** The heading readout over the mirror pane, sized to it. */
  fun updateCompassOverlay() {
    val t = headingText ?: overlayText(Gravity.TOP or Gravity.END).also { headingText = it }
    val h = compassView.heading
    t.text = if (h == null) "" else String.format(Locale.US, "%03d°", Math.round(h) % 360)
    t.visibility = if (h == null || !sensorPresent) View.GONE else View.VISIBLE
    t.setTextSize(TypedValue.COMPLEX_UNIT_PX, (mirrorPane.height / 24f).coerceAtLeast(12 * resources.displayMetrics.density))
  }

  /** The slope and roll readout over the mirror pane, sized to it. */
  fun updateInclinationOverlay() {
    val t = inclinationText ?: overlayText(Gravity.TOP or Gravity.START).also { inclinationText = it }
    val s = compassView.slope; val r = compassView.roll
    t.text = if (s == null || r == null) "" else String.format(Locale.US, "↗ %.0f°  ↻ %.0f°", s, r)
    t.visibility = if (s == null || r == null) View.GONE else View.VISIBLE
    t.setTextSize(TypedValue.COMPLEX_UNIT_PX, (mirrorPane.height / 24f).coerceAtLeast(12 * resources.displayMetrics.density))
  }

  private fun overlayText(gravity: Int) = TextView(this).apply {
    setTextColor(Color.WHITE); background = cornerBackground(); val p = (6 * resources.displayMetrics.density).toInt(); setPadding(p, p, p, p)
    (mirrorPane as ViewGroup).addView(this, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, gravity).apply { setMargins(p, p, p, p) })
  }

  // ---- photos, slides, start clock ----

  /** A play/pause button at the bottom end of a pane's card. */
  fun cardPlayButton(pane: ViewGroup, playing: () -> Any?, action: () -> Any?): ImageButton {
    val d = resources.displayMetrics.density
    val btn = ImageButton(this).apply {
      scaleType = ImageView.ScaleType.FIT_CENTER; background = cornerBackground()
      val p = (14 * d).toInt(); setPadding(p, p, p, p)
    }
    @Suppress("UNCHECKED_CAST")
    btn.setOnClickListener(CardPlayClickListener({ action(); Unit }, btn, playing as () -> Unit))
    pane.addView(btn, FrameLayout.LayoutParams((64 * d).toInt(), (64 * d).toInt(), Gravity.BOTTOM or Gravity.END).apply { setMargins(0, 0, (20 * d).toInt(), (20 * d).toInt()) })
    cardPlayButtonLook(btn, playing)
    return btn
  }

  /** One start-show picture from a URL (http or file), decoded near the given width. */
  fun startPicture(url: String, width: Int): Bitmap? = try {
    val bytes = URL(url).openStream().use { it.readBytes() }
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
    var sample = 1; while (width > 0 && bounds.outWidth / (sample * 2) >= width) sample *= 2
    BitmapFactory.decodeByteArray(bytes, 0, bytes.size, BitmapFactory.Options().apply { inSampleSize = sample })
  } catch (e: Exception) { null }

  fun pickSlide(slot: Int, d: Float, captions: ArrayList<TextView>, group: ViewGroup, overlay: FrameLayout, images: ArrayList<ImageView>, bitmaps: Array<Bitmap?>) =
    SlideAddClickListener(slot, this, d, captions, group, overlay, images, bitmaps).onClick(overlay)

  fun pasteSlides(d: Float, group: ViewGroup, captions: ArrayList<TextView>, overlay: FrameLayout, images: ArrayList<ImageView>, bitmaps: Array<Bitmap?>) =
    SlidePasteClickListener(this, d, group, captions, overlay, images, bitmaps).onClick(overlay)

  fun loadSlide(slot: Int, group: ViewGroup, overlay: FrameLayout, captions: ArrayList<TextView>, images: ArrayList<ImageView>, bitmaps: Array<Bitmap?>) =
    showSlideSettingsLoad(slot, group, overlay, this, captions, images, bitmaps)

  /** Shows or hides the start screen's bar with its dots, status and close button. */
  fun startBar(shown: Boolean) {
    findViewById<View>(R.id.startBar).visibility = if (shown) View.VISIBLE else View.GONE
    if (!shown) { startDot.hide(); startObdDot.hide() }
  }

  /** Shows the start clock with its pictures, or closes it as its close button does. */
  fun showStartClock(shown: Boolean) {
    if (!shown) { if (startClock.visibility == View.VISIBLE && !startClosing) findViewById<View>(R.id.startClose).performClick(); return }
    startClock.animate().cancel(); startClock.alpha = 1f; startClock.visibility = View.VISIBLE; startClock.bringToFront()
    startClosing = false; startBar(true); startDot.show(service?.connected == true); startObdDot.show(service?.carObd?.connected == true)
    startShow.start(); handler.removeCallbacks(liveTick); handler.post(liveTick)
    dashFrame?.let { if (it.visibility == View.VISIBLE) it.visibility = View.INVISIBLE }
  }

  /** Brings a web photo set in over the start pictures, or keeps showing the one in place. */
  fun showLiveStart(set: WebPhotos.Playlist, intervalS: Int) {
    liveStart = set
    val pane = liveStartPane as? FrameLayout ?: return
    val files = (service?.localNames ?: emptyList()).map { File(File(filesDir, "startshow"), it).toURI().toString() }
    val pick = PhotoShowCallback(set, files, this)
    val show = liveShow ?: run {
      val layer = FrameLayout(this)
      PhotoShowCallback(startClock, layer, pane, 1)()
      liveStartLayer = layer
      PhotoShow(layer, { service?.link }, null, false).also { liveShow = it }
    }
    show.source = { i, w -> pick(i, w) as Bitmap? }
    show.follow(JSONObject().put("count", set.sets.sumOf { it.size }).put("interval", intervalS).put("version", set.salt))
    show.start()
  }

  /** Stops the live start set; unless the start clock is fading out with it, its layer goes too. */
  fun stopLiveStart(keepLayer: Boolean) {
    handler.removeCallbacks(liveTick)
    liveShow?.stop(); liveShow = null; liveStart = null
    if (!keepLayer) liveStartLayer?.let { (it.parent as? ViewGroup)?.removeView(it) }
    liveStartLayer = null
  }

  // ---- phone, PIN, connect ----

  /** The PIN pad's keys, once the service is there to take the PIN. */
  private fun buildPinPad(s: ScreenService) {
    val pad = pinKeys as? GridLayout ?: return
    val box = pinBox ?: return; val input = pinInput ?: return
    if (pad.childCount > 0) return
    input.showSoftInputOnFocus = false
    val keepPadLit = CarActivityFunction(box, this)
    val d = resources.displayMetrics.density
    for (k in listOf("1", "2", "3", "4", "5", "6", "7", "8", "9", "\u232B", "0", "\u2715"))
      pad.addView(Button(this).apply { text = k; textSize = 22f; setOnClickListener(CarActivityPinKeyListener(k, keepPadLit, input, pad, this@CarActivity, s)) },
        GridLayout.LayoutParams().apply { width = (72 * d).toInt(); height = (56 * d).toInt() })
    input.setOnTouchListener(CarActivityTouchListener(this, { keepPadLit(); Unit }, pad))
  }

  /** Starts or ends the wait for the phone's answer to a PIN; the answer is given 8 s. */
  fun pinChecking(checking: Boolean) {
    pinAwaiting = checking
    handler.removeCallbacks(pinTimeout)
    if (checking) handler.postDelayed(pinTimeout, 8000) else pinInput?.alpha = 1f
    pinField.text = if (checking) getString(R.string.car_pin_checking) else service?.link?.pin ?: ""
  }

  /** Opens the PIN pad in the connect panel after a phone is picked or a PIN refused. */
  fun openPinPad() {
    showConnect = true; connectPanel.visibility = View.VISIBLE; connectPanel.bringToFront()
    pinInput?.setText(""); pinKeys?.visibility = View.VISIBLE; phoneList?.visibility = View.GONE
    pinBox?.let { it.visibility = View.VISIBLE; CarActivityFunction(it, this)() }
  }

  /** Fills the phone list with the found phones; a pick goes to CarActivityButtonClickListener id 0. */
  fun showPhones(list: List<PhoneLink.Found>) {
    if (list.isNotEmpty() || phonePickedAt == 0L) lastFound = list
    val box = phoneList as? LinearLayout ?: return
    box.removeAllViews(); box.visibility = View.VISIBLE
    val d = resources.displayMetrics.density
    for (f in list) box.addView(TextView(this).apply {
      text = if (f.name.isEmpty()) f.host else f.name + "  " + f.host; textSize = 20f; setTextColor(Color.WHITE)
      setPadding((12 * d).toInt(), (12 * d).toInt(), (12 * d).toInt(), (12 * d).toInt())
      setOnClickListener(CarActivityButtonClickListener(this@CarActivity, f, 0))
    })
  }

  /** Connects to the address typed in the manual row (saved as "manual"). */
  fun connectByHand() {
    val field = findViewById<EditText>(R.id.manualAddress)
    val host = field.text.toString().trim()
    val s = service ?: return
    if (host.isEmpty()) return
    // pasted pairing text (an address and a PIN) pairs as a paste does; a bare host or host:port is the manual host
    if (!host.matches(Regex("""[\w.-]+(:\d{1,5})?"""))) ScreenServiceWeb(s).pasteLink(host)
    else { s.link.prefs.edit().putString("manual", host).apply(); s.link.baseUrl = null }
    s.poke.offer(Unit)
    (getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(field.windowToken, 0)
    findViewById<View>(R.id.manualRow).visibility = View.GONE
  }

  // ---- mirror ----

  /** Unfolds or folds the mirror bar; unfolded, it folds again after 6 s. */
  fun showMirrorBar(shown: Boolean) {
    mirrorScroll.visibility = if (shown) View.VISIBLE else View.GONE
    handler.removeCallbacks(foldMirrorBar)
    if (shown) handler.postDelayed(foldMirrorBar, 6000)
  }

  /** Places the floating mirror button, kept inside the pane. */
  fun moveMirrorFab(x: Int, y: Int) {
    mirrorFab.x = x.coerceIn(0, (mirrorPane.width - mirrorItemSize).coerceAtLeast(0)).toFloat()
    mirrorFab.y = y.coerceIn(0, (mirrorPane.height - mirrorItemSize).coerceAtLeast(0)).toFloat()
  }

  /** Fits the phone's picture into the pane, turned a quarter when that fills it better. */
  fun fitMirror() {
    val video = mirrorVideo ?: return
    val pw = mirrorPane.width.toFloat(); val ph = mirrorPane.height.toFloat()
    if (pw <= 0f || ph <= 0f || video[0] <= 0 || video[1] <= 0) return
    mirrorTurned = (video[0] > video[1]) != (pw > ph)
    val w = if (mirrorTurned) video[1].toFloat() else video[0].toFloat(); val h = if (mirrorTurned) video[0].toFloat() else video[1].toFloat()
    val scale = minOf(pw / w, ph / h)
    // the view takes the shown box; a turned picture is squeezed to the box's other shape and turned inside it
    val vw = w * scale; val vh = h * scale
    val lp = mirrorView.layoutParams as FrameLayout.LayoutParams
    if (lp.width != vw.toInt() || lp.height != vh.toInt()) { lp.width = vw.toInt(); lp.height = vh.toInt(); lp.gravity = Gravity.CENTER; mirrorView.layoutParams = lp }
    mirrorView.setTransform(Matrix().apply { if (mirrorTurned) { postScale(vh / vw, vw / vh, vw / 2, vh / 2); postRotate(90f, vw / 2, vh / 2) } })
  }

  private fun startMirror() {
    val s = service ?: return
    if (mirror != null) return
    val texture = mirrorView.surfaceTexture ?: return
    val status = ShowMirrorCallback(this, s)
    var player: MirrorPlayer? = null
    player = MirrorPlayer({ service?.link }, { m: String? -> status(m); Unit }) { player?.let { mirrorVideo = intArrayOf(it.width, it.height) }; fitMirror() }
    mirror = player.also { it.wanted = true; it.start(Surface(texture)) }
    handler.post(placeFab)
  }

  private fun stopMirror() {
    val player = mirror ?: return
    mirror = null; player.wanted = false; player.stop()
    mirrorStatus.visibility = View.GONE; showMirrorBar(false)
  }

  companion object {
    /** Whether the unit has a rotation-vector sensor; set when the screen starts. */
    @Volatile var sensorPresent = false

    /** A card button's play or pause icon from its look (the playing query); it fades again 4 s later. */
    fun cardPlayButtonLook(btn: ImageButton, look: () -> Any?) {
      btn.setImageResource(if (look() == true) R.drawable.ic_pause else R.drawable.ic_play)
      btn.alpha = 1f
      (btn.context as? CarActivity)?.let { it.handler.removeCallbacks(it.fadeCards); it.handler.postDelayed(it.fadeCards, 4000) }
    }

    /** Rebuilds one slide cell from files/startshow/slotN.jpg after a load or a reset. */
    fun showSlideSettingsLoad(slot: Int, root: ViewGroup, page: FrameLayout, activity: CarActivity, notes: ArrayList<TextView>, images: ArrayList<ImageView>, thumbs: Array<Bitmap?>) {
      if (page.parent == null) return
      val f = File(File(activity.filesDir, "startshow"), "slot$slot.jpg")
      val w = (root.width / 4).takeIf { it > 0 } ?: 320
      val b = if (f.exists()) activity.startPicture(f.toURI().toString(), w) else null
      images[slot].setImageBitmap(b)
      thumbs[slot]?.recycle(); thumbs[slot] = b
      notes[slot].text = if (b == null) "+" else ""
    }

    /** The clock's option labels from its state: playing, white, smooth, design and head-up. */
    fun setUpClockShow(dot: TextView, clockView: ClockView, bw: TextView, moving: TextView, theme: TextView, mirror: TextView, activity: CarActivity) {
      dot.text = if (clockView.playing) "❚❚" else "▶"
      bw.text = if (clockView.white) "○ White" else "● Dark"
      moving.text = if (clockView.smooth) "∿ Smooth" else "⋯ Ticks"
      theme.text = "\u25f7 " + ClockView.NAMES[clockView.design.mod(ClockView.NAMES.size)]
      mirror.text = if (clockView.hud) "HUD on" else "HUD"
      activity.clockView?.invalidate()
      activity.handler.post(TaskRunnable(activity.clockPlayCard, CarActivityLazyViews(activity, 7)))   // the pane's play card follows
    }

    /** The web share's address (or the error text) and its QR code. */
    fun showWebShare(service: ScreenService, hint: TextView, activity: CarActivity, qr: ImageView, dm: Float, text: String?) {
      val url = if (service.web.running) ownAddress()?.let { "http://$it:${service.web.port.takeIf { p -> p > 0 } ?: 8080}/" } else null
      hint.text = text ?: url ?: activity.getString(R.string.obd_web_switch)
      if (url == null) { qr.setImageBitmap(null); qr.visibility = View.GONE; return }
      val side = (200 * dm).toInt()
      val bits = QRCodeWriter().encode(url, BarcodeFormat.QR_CODE, side, side)
      val px = IntArray(side * side) { if (bits[it % side, it / side]) Color.BLACK else Color.WHITE }
      qr.setImageBitmap(Bitmap.createBitmap(px, side, side, Bitmap.Config.ARGB_8888)); qr.visibility = View.VISIBLE
    }

    /** The unit's own IPv4 address, a Wi-Fi one first. */
    private fun ownAddress(): String? = try {
      java.net.NetworkInterface.getNetworkInterfaces().toList().filter { it.isUp && !it.isLoopback }.sortedBy { if (it.name.startsWith("wlan")) 0 else 1 }
        .flatMap { it.inetAddresses.toList() }.firstOrNull { it is java.net.Inet4Address }?.hostAddress
    } catch (e: Exception) { null }

    /** The head-up toggle's label, and the OBD grid turned to match. */
    fun showObdHud(label: TextView, activity: CarActivity) {
      label.text = if (activity.obdHud) "HUD on" else "HUD"
      activity.obdGrid.scaleX = if (activity.obdHud) -1f else 1f
    }

    /** The compass can be offered with the unit's own sensor or a heading from the phone. */
    fun compassAvailable(state: JSONObject?): Boolean = sensorPresent || state?.optJSONObject("nav")?.has("bearing") == true

    /** Adds one point of a stroke, normalised to the view and turned back when the picture is turned, with its time from the stroke's start. */
    fun mirrorTouchAdd(act: CarActivity, w: Float, h: Float, turned: Boolean, x: Float, y: Float, t: Long) {
      val nx = (x / w).coerceIn(0f, 1f); val ny = (y / h).coerceIn(0f, 1f)
      act.touchPoints?.put(JSONObject().put("x", (if (turned) ny else nx).toDouble()).put("y", (if (turned) 1f - nx else ny).toDouble()).put("t", t - act.touchDownAt))
    }
  }

// Round status dot: steady green while linked, blinking amber otherwise
inner class LinkDot(val view: View) {
  private val activity = this@CarActivity
  var linked: Boolean? = null
  val blink = LinkDotBlink(this, activity)

  fun hide() { view.visibility = View.GONE; activity.handler.removeCallbacks(blink); linked = null }

  fun show(linked: Boolean) {
    view.visibility = View.VISIBLE
    // Repaints only when the state changes; hide sets linked to null, so the next show always
    // repaints.
    if (this.linked != linked) {
      this.linked = linked
      val drawable = GradientDrawable(); drawable.shape = GradientDrawable.OVAL; drawable.setColor(if (linked) 0xFF00E676.toInt() else 0xFFFFD600.toInt()); view.background = drawable
      (view as? ImageView)?.setColorFilter(0xFF000000.toInt())
      val handler = activity.handler
      handler.removeCallbacks(blink); view.animate().cancel(); view.alpha = 1f
      if (!linked) handler.postDelayed(blink, 500)
    }
  }
}
}

/** End of the start clock's fade-out: the clock leaves, its live layer goes and the panes take the screen. */
class CarActivityStartClockFadeEnd(private val clock: FrameLayout, private val host: FrameLayout, private val layer: FrameLayout?, private val activity: CarActivity) : () -> Unit {
  override fun invoke() {
    clock.visibility = View.GONE; clock.alpha = 1f
    layer?.let { clock.removeView(it) }
    host.requestLayout()
    activity.applyPanes()
  }
}

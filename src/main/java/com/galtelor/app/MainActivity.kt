/*
 * Runs a video portal client: a login form posts credentials as JSON, and on success the main
 * layout plays either one live HLS stream or a list of on-demand videos through a Media3
 * ExoPlayer. The mediaItems list is the shared playlist. buildLiveMediaItem, buildMenu and
 * playCustomCastVideo refill it, and initializePlayer then builds a fresh player from it, or hands
 * it to a CastPlayer when a cast session is available. Devices with the leanback feature get a
 * focusable poster row and D-pad handling instead of the phone's scrolling card list, swipe
 * refresh and cast button. Cast intents and broadcast commands drive playback remotely, and a
 * pending cast request waits for login to finish before it plays.
 */
package com.galtelor.app

import android.app.AlertDialog
import android.app.PictureInPictureParams
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.media.AudioManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.Rational
import android.view.Gravity
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.DecelerateInterpolator
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.graphics.toColorInt
import androidx.core.net.toUri
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.core.widget.NestedScrollView
import androidx.media3.cast.CastPlayer
import androidx.media3.cast.SessionAvailabilityListener
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.MimeTypes
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.trackselection.AdaptiveTrackSelection
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import androidx.mediarouter.app.MediaRouteButton
import androidx.mediarouter.app.MediaRouteDialogFactory
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.bumptech.glide.Glide
import com.google.android.gms.cast.framework.CastButtonFactory
import com.google.android.gms.cast.framework.CastContext
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException

/**
 * Every lateinit view below is assigned in onCreate right after setContentView, so any method that
 * touches them must run after that point. Whether the user is logged in is never kept in its own
 * flag: loginLayout and mainAppLayout visibility serve as that state, and many handlers test
 * mainAppLayout.visibility == VISIBLE.
 */
class MainActivity : AppCompatActivity() {

    // --- UI Components ---
    internal lateinit var playerView: PlayerView
    internal lateinit var loginLayout: NestedScrollView
    private lateinit var mainAppLayout: ConstraintLayout

    internal lateinit var nowPlayingTitle: TextView
    private lateinit var nowPlayingDesc: TextView
    private lateinit var playlistContainerPanel: LinearLayout
    private lateinit var buttonContainer: LinearLayout

    private lateinit var usernameInput: EditText
    private lateinit var passwordInput: EditText
    private lateinit var loginButton: Button

    internal lateinit var offlineMessage: TextView // Accessed from Listener

    private lateinit var swipeRefresh: SwipeRefreshLayout
    private lateinit var mobileScrollView: NestedScrollView

    private lateinit var castButton: MediaRouteButton

    // --- TV UI Components ---
    private lateinit var tvBottomFade: View
    private lateinit var liveBackgroundPoster: ImageView
    private lateinit var tvInfoContainer: LinearLayout
    private lateinit var tvNowPlayingTitle: TextView
    private lateinit var tvNowPlayingDesc: TextView
    /**
     * Its visibility doubles as the TV mode marker: GONE means full-screen playback, which
     * dispatchKeyEvent and the back handler check, while VISIBLE means the poster row is being
     * browsed.
     */
    internal lateinit var tvPlaylistScroll: HorizontalScrollView 
    private lateinit var tvButtonContainer: LinearLayout

    // --- Logic & Player ---
    private var player: ExoPlayer? = null
    /**
     * Assigned only in the local-playback branch of initializePlayer, so it is still uninitialized
     * while playback has only ever gone to a cast device.
     */
    private lateinit var trackSelector: DefaultTrackSelector
    /**
     * Written from the OkHttp callback thread during login and read by showMainApp on the UI
     * thread to load the live background image.
     */
    private var posterUrl: String = ""
    /**
     * The same client instance serves both the login POST and the update check.
     */
    private val client = OkHttpClient()

    /**
     * The current playlist. Index i in this list matches the Int tag of the i-th card or poster
     * that buildMenu creates, and highlightActiveRow and the focus code depend on that match.
     */
    private val mediaItems = mutableListOf<MediaItem>()
    /**
     * Base live URL exactly as the server returned it; buildLiveMediaItem adds a fresh
     * cache-busting query parameter each time it builds from it.
     */
    private var liveStreamUrl: String = ""

    // Flags
    internal var isLiveAccount: Boolean = false
    internal var isTvApp: Boolean = false
    /**
     * Only toggleTvFullScreen writes this; onPictureInPictureModeChanged reads it to decide
     * whether to bring back the playlist panel.
     */
    private var isTvFullScreen: Boolean = false
    private var isZoomedInLandscape = false

    // Auto-Refresh
    internal val liveRetryHandler = Handler(Looper.getMainLooper())
    /**
     * Rebuilds the live item with a new timestamp and restarts the player as a refresh. The guard
     * turns a queued run into a no-op once the account is not live or the main layout is hidden;
     * performLogout also removes it from the handler.
     */
    internal val liveRetryRunnable = Runnable {
        if (isLiveAccount && mainAppLayout.visibility == View.VISIBLE) {
            buildLiveMediaItem()
            initializePlayer(0, isRefresh = true)
        }
    }

    /**
     * Stays null on TV and when the cast setup in onCreate throws, and in those cases
     * initializePlayer always plays locally.
     */
    private var castPlayer: CastPlayer? = null
    /**
     * These three hold a cast request that arrived before login. handleTvCastIntent fills them,
     * and the success path of authenticateUser reads and clears them, so the request plays only
     * once.
     */
    private var pendingCastUrl: String? = null
    private var pendingCastTitle: String? = null
    private var pendingCastPosition: Long = 0L

    override fun onCreate(savedInstanceState: Bundle?) {
        // Edge-to-edge lets content draw under the system bars; the insets listener further down
        // pads swipeRefresh back so content is not covered.
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        // Keeps the display awake for as long as this window is shown, not just while video plays.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // Lets the layout extend into the display cutout along the short edges, which matters
            // in landscape full-screen playback.
            window.attributes.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
        }
        
        setContentView(R.layout.activity_main)

        // 1. Initialize Views
        playerView = findViewById(R.id.playerView)
        loginLayout = findViewById(R.id.loginLayout)
        mainAppLayout = findViewById(R.id.mainAppLayout)
        nowPlayingTitle = findViewById(R.id.nowPlayingTitle)
        nowPlayingDesc = findViewById(R.id.nowPlayingDesc)
        playlistContainerPanel = findViewById(R.id.playlistContainerPanel)
        buttonContainer = findViewById(R.id.buttonContainer)
        usernameInput = findViewById(R.id.usernameInput)
        passwordInput = findViewById(R.id.passwordInput)
        loginButton = findViewById(R.id.loginButton)
        offlineMessage = findViewById(R.id.offlineMessage)
        swipeRefresh = findViewById(R.id.swipeRefresh)
        mobileScrollView = findViewById(R.id.mobileScrollView)
        // Fades the phone controller as the page scrolls. For example, at density 2 the limit is
        // 260 px, so scrollY 130 gives alpha 0.5, and scrollY 400 gives -0.54, which is clamped to
        // 0.
        mobileScrollView.setOnScrollChangeListener { _: NestedScrollView, _: Int, scrollY: Int, _: Int, _: Int ->
            if (!isTvApp && !isLiveAccount) {
                val fadeOutLimit = dpToPx(130).toFloat()
                val newAlpha = 1f - (scrollY.toFloat() / fadeOutLimit)
                setMobileControlsAlpha(newAlpha.coerceIn(0f, 1f))
            }
        }

        castButton = findViewById(R.id.mediaRouteButton)

        // TV Components
        tvBottomFade = findViewById(R.id.tvBottomFade)
        liveBackgroundPoster = findViewById(R.id.liveBackgroundPoster)
        tvInfoContainer = findViewById(R.id.tvInfoContainer)
        tvNowPlayingTitle = findViewById(R.id.tvNowPlayingTitle)
        tvNowPlayingDesc = findViewById(R.id.tvNowPlayingDesc)
        tvPlaylistScroll = findViewById(R.id.tvPlaylistScroll)
        tvButtonContainer = findViewById(R.id.tvButtonContainer)

        // Apply Insets
        ViewCompat.setOnApplyWindowInsetsListener(window.decorView) { _: View, windowInsets: WindowInsetsCompat ->
            val insets = windowInsets.getInsets(
                WindowInsetsCompat.Type.systemBars()
            )
            swipeRefresh.setPadding(0, insets.top, 0, insets.bottom)
            windowInsets
        }
        // BOTTOM_TOP puts the first, darkest colour at the bottom, so the TV info area fades from
        // near-black up to transparent.
        val gradientFade = GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP,
            intArrayOf(Color.parseColor("#E6000000"), Color.parseColor("#99000000"), Color.TRANSPARENT))
        tvBottomFade.background = gradientFade

        // The check runs asynchronously on every creation and only shows a dialog if the server
        // reports a newer version code.
        checkForUpdates()

        // Restore Credentials
        val sharedPref = getSharedPreferences("Cine6ixPrefs", Context.MODE_PRIVATE)
        val savedUser = sharedPref.getString("SAVED_USER", "")
        val savedPass = sharedPref.getString("SAVED_PASS", "")
        if (savedUser!!.isNotEmpty() && savedPass!!.isNotEmpty()) {
            usernameInput.setText(savedUser)
            passwordInput.setText(savedPass)
        }

        // TV vs Mobile Init
        isTvApp = packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK)
        if (isTvApp) {
            swipeRefresh.isEnabled = false
            castButton.visibility = View.GONE
            nowPlayingTitle.visibility = View.GONE
            nowPlayingDesc.visibility = View.GONE
            (nowPlayingTitle.parent as? View)?.visibility = View.GONE
            mobileScrollView.visibility = View.GONE
        } else {
            // Mobile cast setup
            try {
                GaltelorUniversalCastManager.startDiscovery(this)
                val castContext = CastContext.getSharedInstance(this)
                CastButtonFactory.setUpMediaRouteButton(applicationContext, castButton)
                // Swaps the standard media-route chooser and controller dialogs for the Galtelor
                // fragments.
                castButton.dialogFactory = object : MediaRouteDialogFactory() {
                    override fun onCreateChooserDialogFragment() = GaltelorChooserFragment()
                    override fun onCreateControllerDialogFragment() = GaltelorControllerFragment()
                }
                
                // The listener returns true for every touch event, so the button's built-in click
                // never fires. The Galtelor chooser opens only on ACTION_UP, with the media taken
                // at that moment.
                castButton.setOnTouchListener { _, event ->
                    if (event.action == MotionEvent.ACTION_UP) {
                        // Grab current active stream from exoplayer if playing, else fallback
                        val currentMedia = player?.currentMediaItem ?: mediaItems.firstOrNull()
                        // Falls back in order: the player's current item URI, then the first
                        // playlist item, then liveStreamUrl, which is still empty before any
                        // login.
                        val mediaUrl = currentMedia?.localConfiguration?.uri?.toString() ?: liveStreamUrl
                        val mediaTitle = currentMedia?.mediaMetadata?.title?.toString() ?: "Galtelor Video Feature"
                        
                        GaltelorUniversalCastManager.showChooserDialog(this, mediaUrl, mediaTitle) {
                            // Pause the local stream once a non-Google-Cast target has been chosen
                            val activeTarget = GaltelorUniversalCastManager.activeCastTarget
                            if (activeTarget != null && activeTarget.type != GaltelorUniversalCastManager.TargetType.GOOGLE_CAST) {
                                player?.pause()
                            }
                        }
                    }
                    true // Consume click action so standard listeners aren't triggered
                }
                
                // CastPlayer needs the shared CastContext obtained above, so it is created only
                // after that call succeeds.
                castPlayer = CastPlayer(castContext)
                setupCastListener()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        swipeRefresh.setColorSchemeColors(Color.parseColor("#C5A059"))
        swipeRefresh.setProgressBackgroundColorSchemeColor(Color.parseColor("#1A1A1C"))

        // Only live accounts reload on pull. For VOD the spinner simply stops, and showMainApp
        // enables swipe refresh only for live accounts on phones anyway.
        swipeRefresh.setOnRefreshListener {
            // Case 1: On Login Page -> Just stop spinning
            if (loginLayout.visibility == View.VISIBLE) {
                swipeRefresh.isRefreshing = false
                return@setOnRefreshListener
            }

            // Case 2: On Live Stream -> Reboot Player
            if (isLiveAccount) {
                buildLiveMediaItem()
                initializePlayer(0, isRefresh = true)
            }

            swipeRefresh.isRefreshing = false
        }

        // Both fields are trimmed before the check. The button stays disabled until
        // resetLoginButton runs on failure or logout; a successful login leaves it disabled, but
        // by then the login layout is hidden.
        loginButton.setOnClickListener {
            val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
            currentFocus?.windowToken?.let { imm.hideSoftInputFromWindow(it, 0) }
            val us = usernameInput.text.toString().trim()
            val ps = passwordInput.text.toString().trim()
            if (us.isNotEmpty() && ps.isNotEmpty()) {
                loginButton.text = "AUTHENTICATING..."
                loginButton.isEnabled = false
                authenticateUser(us, ps)
            } else {
                Toast.makeText(this, "Please enter both credentials", Toast.LENGTH_SHORT).show()
            }
        }
        // The IME Done key reuses the button's path through performClick, so the validation and
        // the request stay in one place.
        passwordInput.setOnEditorActionListener { _: TextView?, actionId: Int, _: KeyEvent? ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
                currentFocus?.windowToken?.let { imm.hideSoftInputFromWindow(it, 0) }
                loginButton.performClick()
                return@setOnEditorActionListener true
            }
            false
        }
        // Checked in this order: a live account in the main layout logs out. On TV, the first back
        // press brings the poster row back from full-screen playback, and the next one logs out. A
        // phone in landscape only releases the orientation lock. Any other main-layout case logs
        // out, and the login screen finishes the activity.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (isLiveAccount && mainAppLayout.visibility == View.VISIBLE) {
                    performLogout()
                } else if (isTvApp && mainAppLayout.visibility == View.VISIBLE) {
                    if (tvPlaylistScroll.visibility == View.GONE) {
                        showTvUi()
                    } else {
                        performLogout()
                    }
                }
                else if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE && !isTvApp) {
                    // UNSPECIFIED releases the landscape lock set by the fullscreen button, so the
                    // screen follows the device sensor again instead of being forced back.
                    requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
                } else if (mainAppLayout.visibility == View.VISIBLE) {
                    performLogout()
                } else {
                    finish()
                }
            }
        })

        if (isTvApp) {
            GaltelorTvCastService.start(this)
        }
        
        // Handle incoming TV casting intent on cold start
        intent?.let { handleTvCastIntent(it) }
    }

    /**
     * Only acts during TV full-screen playback, while the poster row is GONE. The first D-pad or
     * Enter press only turns on and shows the controller, and the press is used up so it does not
     * also trigger a control. Once the controller is fully visible, keys pass to super for normal
     * focus navigation.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (isTvApp && mainAppLayout.visibility == View.VISIBLE && tvPlaylistScroll.visibility == View.GONE) {
            if (event.action == KeyEvent.ACTION_DOWN) {
                // This logic will now wake up the controls for both VOD and Live streams on Android TV
                if (event.keyCode == KeyEvent.KEYCODE_DPAD_CENTER || event.keyCode == KeyEvent.KEYCODE_ENTER ||
                    event.keyCode == KeyEvent.KEYCODE_DPAD_UP || event.keyCode == KeyEvent.KEYCODE_DPAD_DOWN ||
                    event.keyCode == KeyEvent.KEYCODE_DPAD_LEFT || event.keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {

                    if (!playerView.useController) {
                        // If controller is off, turn it on and show it, consuming the key press.
                        playerView.useController = true
                        playerView.showController()
                        return true
                    }
                    else if (!playerView.isControllerFullyVisible) {
                        // If controller is on but fading, just show it again, consuming the key press.
                        playerView.showController()
                        return true
                    }
                }
            }
        }
        return super.dispatchKeyEvent(event)
    }

    /**
     * Switches the player between covering the whole screen and sitting under the header. The same
     * LayoutParams object is changed in both branches and assigned back at the end, which makes
     * the player lay out again.
     */
    private fun toggleTvFullScreen(enable: Boolean) {
        val headerView = findViewById<View>(R.id.topHeaderBar)
        val params = playerView.layoutParams as ConstraintLayout.LayoutParams

        if (enable) {
            isTvFullScreen = true
            headerView.visibility = View.GONE
            playlistContainerPanel.visibility = View.GONE

            // --- UNIFIED FULLSCREEN LOGIC ---
            // Force the controller to be completely disabled
            if (isTvApp) {
                playerView.useController = false
                playerView.controllerAutoShow = false
                playerView.hideController()
            }
            // Set player to cover the entire screen
            params.height = ConstraintLayout.LayoutParams.MATCH_PARENT
            params.dimensionRatio = null
            // The old top-to-bottom anchor is unset before anchoring to the parent top. Leaving
            // both set would give the player two top constraints.
            params.topToBottom = ConstraintLayout.LayoutParams.UNSET
            params.topToTop = ConstraintLayout.LayoutParams.PARENT_ID
            playerView.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
            playerView.requestFocus()

        } else {
            isTvFullScreen = false
            headerView.visibility = View.VISIBLE
            playlistContainerPanel.visibility = View.VISIBLE

            // --- UNIFIED EXIT FULLSCREEN LOGIC ---
            if (isTvApp) {
                // Force the controller to be completely disabled
                playerView.useController = false
                playerView.controllerAutoShow = false
                playerView.hideController()

                // Set player to a fixed height
                params.height = dpToPx(250)
                params.dimensionRatio = null

            } else {
                // Mobile layout
                params.height = 0
                params.dimensionRatio = "16:10"
            }

            // Re-anchor the player below the header
            params.topToTop = ConstraintLayout.LayoutParams.UNSET
            params.topToBottom = R.id.topHeaderBar
            playerView.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_ZOOM

            // Posted so it runs after the layout pass. It then looks up the card whose Int tag
            // equals the current item index, falling back to 0 when there is no player, and gives
            // it focus.
            buttonContainer.post {
                val playingIndex = player?.currentMediaItemIndex ?: 0
                buttonContainer.findViewWithTag<View>(playingIndex)?.requestFocus()
            }
        }
        playerView.layoutParams = params
    }

    /**
     * Sends the credentials as a JSON body; JSONObject takes care of escaping quotes and other
     * special characters. enqueue runs the callbacks on an OkHttp worker thread, which is why
     * every UI change below goes through runOnUiThread.
     */
    private fun authenticateUser(username: String, pass: String) {
        val jsonPayload = JSONObject()
            .put("username", username)
            .put("password", pass)
            .toString()
        val body: RequestBody = jsonPayload.toRequestBody("application/json; charset=utf-8".toMediaType())
        val request: Request = Request.Builder()
            .url("https://media-portal.example/app/login.php")
            .post(body)
            .build()

        client.newCall(request).enqueue(object : Callback {
            // Any IOException, such as no connection or a timeout, re-enables the button so the
            // user can try again.
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread {
                    resetLoginButton()
                    Toast.makeText(this@MainActivity, "Network Error", Toast.LENGTH_LONG).show()
                }
            }

            // The HTTP status code is not checked. Whatever body comes back is parsed, and a
            // non-JSON body throws into the outer catch, which shows the server-error toast.
            override fun onResponse(call: Call, response: Response) {
                val responseBody = response.body
                if (responseBody != null) {
                    try {
                        val json = JSONObject(responseBody.string())
                        // Only a "status" of exactly "success" counts. A missing or different
                        // value is reported as invalid credentials.
                        if (json.optString("status") == "success") {
                            val accountType = json.optString("type")

                            // --- GET THE POSTER URL FROM THE RESPONSE ---
                            posterUrl = json.optString("poster_url", "")

                            // Credentials are saved only after a successful response, which is
                            // what lets onCreate prefill them on the next start.
                            val sharedPref = getSharedPreferences("Cine6ixPrefs", Context.MODE_PRIVATE)
                            val editor = sharedPref.edit()
                            editor.putString("SAVED_USER", username)
                            editor.putString("SAVED_PASS", pass)
                            editor.apply()

                            runOnUiThread {
                                // A pending cast request wins over the account's normal content.
                                // The fields are cleared before playback starts so no later login
                                // plays it again. isLiveAccount is set here only so showMainApp
                                // lays out correctly; playCustomCastVideo then sets it back to
                                // false and plays a single item.
                                if (pendingCastUrl != null && pendingCastTitle != null) {
                                    val url = pendingCastUrl!!
                                    val title = pendingCastTitle!!
                                    val pos = pendingCastPosition
                                    pendingCastUrl = null
                                    pendingCastTitle = null
                                    pendingCastPosition = 0L
                                    isLiveAccount = accountType == "live"
                                    showMainApp()
                                    if (isLiveAccount) {
                                        liveStreamUrl = json.optString("stream_url")
                                    }
                                    playCustomCastVideo(url, title, pos)
                                } else {
                                    // A live account gets one stream, and "vod" builds the menu.
                                    // Any other type shows the main layout with an empty playlist
                                    // and no player.
                                    isLiveAccount = accountType == "live"
                                    showMainApp()
                                    if (isLiveAccount) {
                                        liveStreamUrl = json.optString("stream_url")
                                        buildLiveMediaItem()
                                        initializePlayer(0, isRefresh = false)
                                    } else if (accountType == "vod") {
                                        try {
                                            val videos = json.getJSONArray("videos")
                                            buildMenu(videos)
                                        } catch (e: JSONException) {
                                            e.printStackTrace()
                                            performLogout()
                                            Toast.makeText(this@MainActivity, "Server Error: Could not read data", Toast.LENGTH_LONG).show()
                                        }
                                    }
                                }
                            }
                        } else {
                            runOnUiThread {
                                resetLoginButton()
                                Toast.makeText(this@MainActivity, "Invalid Credentials", Toast.LENGTH_LONG).show()
                            }
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                        runOnUiThread {
                            resetLoginButton()
                            Toast.makeText(this@MainActivity, "Server Error: Could not read data", Toast.LENGTH_LONG).show()
                        }
                    }
                }
            }
        })
    }

    /**
     * Replaces the whole playlist with a single live item. The timestamp parameter makes each
     * rebuild a new URL. For example, "live.m3u8?x=1" becomes "live.m3u8?x=1&t=<millis>", and a
     * URL with no query gets "?t=" instead.
     */
    private fun buildLiveMediaItem() {
        mediaItems.clear()
        val separator = if (liveStreamUrl.contains("?")) "&" else "?"
        val finalUrl = liveStreamUrl + separator + "t=" + System.currentTimeMillis()

        // Live latency tuning
        val liveConfig = MediaItem.LiveConfiguration.Builder()
            .setTargetOffsetMs(10_000) 
            .setMinPlaybackSpeed(0.95f)
            .setMaxPlaybackSpeed(1.05f)
            .build()

        // The live configuration aims 10 seconds behind the live edge, and the player may run
        // between 0.95x and 1.05x speed to drift back to that offset.
        val mediaItem = MediaItem.Builder()
            .setUri(finalUrl.toUri())
            .setMimeType(MimeTypes.APPLICATION_M3U8)
            .setLiveConfiguration(liveConfig) 
            .build()
        mediaItems.add(mediaItem)
    }

    /**
     * The result is truncated, not rounded. For example, 130 dp at density 2.625 is 341.25, which
     * becomes 341 px.
     */
    private fun dpToPx(dp: Int): Int {
        val density = resources.displayMetrics.density
        return (dp * density).toInt()
    }

    // --- Helper function to fade mobile controls ---
    private fun setMobileControlsAlpha(alpha: Float) {
        val controlIds = listOf(
            "exo_bottom_bar",
            "exo_controls_background",
            "exo_center_controls",
            "exo_controller",
            "exo_basic_controls"
        )

        for (idName in controlIds) {
            val resId = resources.getIdentifier(idName, "id", packageName)
            if (resId != 0) {
                val v = playerView.findViewById<View>(resId)
                if (v != null) {
                    v.alpha = alpha
                    v.isClickable = alpha > 0.1f
                }
            }
        }
    }

    // --- UNIFIED MENU BUILDER ---
    private fun buildMenu(videosArray: JSONArray) {
        buttonContainer.removeAllViews()
        mediaItems.clear()

        for (i in 0..<videosArray.length()) {
            val vObj = videosArray.getJSONObject(i)
            // getString throws JSONException when a key is missing and ends the whole build; the
            // optional fields fall back to defaults.
            val title = vObj.getString("video_title")
            val streamUrl = vObj.getString("stream_url")
            val desc = vObj.optString("desc", "Cinematic Wedding Showcase")
            val thumb = vObj.optString("thumb", "")

            val metadata: MediaMetadata = MediaMetadata.Builder()
                .setTitle(title)
                .setArtworkUri(if (thumb.isNotEmpty()) thumb.toUri() else null)
                .build()

            // The MIME type depends only on whether ".mp4" appears anywhere in the URL, ignoring
            // case. For example, "clip.MP4?sig=x" is treated as MP4, and everything else as HLS.
            val mimeType = if (streamUrl.contains(".mp4", ignoreCase = true)) {
                MimeTypes.VIDEO_MP4 
            } else {
                MimeTypes.APPLICATION_M3U8 
            }

            val videoMediaItem: MediaItem = MediaItem.Builder()
                .setUri(streamUrl.toUri())
                .setMimeType(mimeType)
                .setMediaMetadata(metadata)
                .build()
            mediaItems.add(videoMediaItem)

            if (isTvApp) {
                val poster = FrameLayout(this)
                // The Int tag lets showTvUi find this poster again with findViewWithTag and move
                // focus back to the item that is playing.
                poster.tag = i
                val params = LinearLayout.LayoutParams(dpToPx(200), dpToPx(112))
                params.setMargins(dpToPx(12), dpToPx(16), dpToPx(16), dpToPx(16))
                poster.layoutParams = params
                poster.isClickable = true
                poster.isFocusable = true
                val tvBgShape = GradientDrawable()
                tvBgShape.shape = GradientDrawable.RECTANGLE
                tvBgShape.cornerRadius = dpToPx(10).toFloat()
                tvBgShape.setColor(Color.TRANSPARENT)
                poster.background = tvBgShape
                poster.setPadding(dpToPx(3), dpToPx(3), dpToPx(3), dpToPx(3))

                val image = ImageView(this)
                image.layoutParams = FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
                image.scaleType = ImageView.ScaleType.CENTER_CROP
                val radiusShape = GradientDrawable()
                radiusShape.shape = GradientDrawable.RECTANGLE
                radiusShape.cornerRadius = dpToPx(6).toFloat()
                radiusShape.setColor(Color.parseColor("#121214"))
                image.background = radiusShape
                image.clipToOutline = true

                if (thumb.isNotEmpty()) {
                    Glide.with(this).load(thumb).into(image)
                }
                poster.addView(image)

                // A touch click and a D-pad Enter or Center press both start the item at index i
                // and switch to full-screen playback.
                poster.setOnClickListener {
                    initializePlayer(i, isRefresh = false)
                    hideTvUi()
                }
                // Only ACTION_DOWN of Center or Enter is handled. Returning true stops the same
                // key from also firing the click listener, so the player is not started twice.
                poster.setOnKeyListener { _: View?, keyCode: Int, event: KeyEvent? ->
                    if (event!!.action == KeyEvent.ACTION_DOWN) {
                        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
                            initializePlayer(i, isRefresh = false)
                            hideTvUi()
                            return@setOnKeyListener true
                        }
                    }
                    false
                }

                // A focused poster grows to 1.15x its size, so the first one is shifted right and
                // the last one left to keep them inside the row. With a single video, isFirst wins
                // because of the else-if.
                val isFirst = (i == 0)
                val isLast = (i == videosArray.length() - 1)

                // Each poster has its own GradientDrawable, so recolouring the focus border here
                // changes only this poster. The TV info text follows focus, not the item that is
                // playing.
                poster.setOnFocusChangeListener { vFocus: View, hasFocus: Boolean ->
                    val bgShape = vFocus.background as GradientDrawable
                    var translation = 0f
                    if (hasFocus) {
                        tvNowPlayingTitle.text = title
                        tvNowPlayingDesc.text = desc
                        vFocus.elevation = 12f
                        if (isFirst) translation = dpToPx(16).toFloat()
                        else if (isLast) translation = -dpToPx(16).toFloat()
                        vFocus.animate().scaleX(1.15f).scaleY(1.15f)
                            .translationX(translation).setDuration(200).start()
                        bgShape.setColor("#C5A059".toColorInt()) 
                    } else {
                        vFocus.elevation = 0f
                        vFocus.animate().scaleX(1.0f).scaleY(1.0f)
                            .translationX(0f).setDuration(200).start()
                        bgShape.setColor(Color.TRANSPARENT)
                    }
                }
                tvButtonContainer.addView(poster)

            } else {
                val playlistCard = LinearLayout(this)
                // highlightActiveRow reads this Int tag, and so do the focus restore in
                // toggleTvFullScreen and this card's own focus listener.
                playlistCard.tag = i
                playlistCard.orientation = LinearLayout.VERTICAL
                val cardParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                cardParams.setMargins(dpToPx(6), dpToPx(8), dpToPx(6), dpToPx(8))
                playlistCard.layoutParams = cardParams
                playlistCard.setPadding(dpToPx(4), dpToPx(4), dpToPx(4), dpToPx(4))

                val cardBgShape = GradientDrawable()
                cardBgShape.shape = GradientDrawable.RECTANGLE
                cardBgShape.cornerRadius = dpToPx(4).toFloat()
                cardBgShape.setColor("#141416".toColorInt())
                cardBgShape.setStroke(dpToPx(1), "#1A1A1E".toColorInt())
                playlistCard.background = cardBgShape

                playlistCard.isClickable = true
                playlistCard.isFocusable = true
                playlistCard.gravity = Gravity.CENTER_HORIZONTAL

                val posterFrame = FrameLayout(this)
                val posterParams = LinearLayout.LayoutParams(
                    dpToPx(140), dpToPx(210)) 
                posterFrame.layoutParams = posterParams

                val frameBgShape = GradientDrawable()
                frameBgShape.shape = GradientDrawable.RECTANGLE
                frameBgShape.cornerRadius = dpToPx(3).toFloat()
                frameBgShape.setColor("#1E1E22".toColorInt())
                posterFrame.background = frameBgShape
                posterFrame.clipToOutline = true

                val thumbView = ImageView(this)
                thumbView.layoutParams = FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                thumbView.scaleType = ImageView.ScaleType.CENTER_CROP
                if (thumb.isNotEmpty()) {
                    Glide.with(this).load(thumb).into(thumbView)
                }
                posterFrame.addView(thumbView)

                val shadowView = View(this)
                shadowView.layoutParams = FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(80), Gravity.BOTTOM)
                val shadowGrad = GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP,
                    intArrayOf(Color.parseColor("#CC000000"), Color.TRANSPARENT))
                shadowView.background = shadowGrad
                posterFrame.addView(shadowView)

                val overlayBtn = ImageView(this)
                overlayBtn.layoutParams = FrameLayout.LayoutParams(dpToPx(28), dpToPx(28), Gravity.CENTER)
                val btnShape = GradientDrawable()
                btnShape.shape = GradientDrawable.OVAL
                btnShape.setColor("#D90A0A0C".toColorInt())
                btnShape.setStroke(
                    (overlayBtn.resources.displayMetrics.density * 1.5f).toInt(),
                    "#E6C5A059".toColorInt()
                )
                overlayBtn.background = btnShape
                overlayBtn.setImageResource(android.R.drawable.ic_media_play)
                overlayBtn.setColorFilter(Color.parseColor("#C5A059"))
                overlayBtn.setPadding(dpToPx(6), dpToPx(6), dpToPx(6), dpToPx(6))
                posterFrame.addView(overlayBtn)

                playlistCard.addView(posterFrame)

                val infoBox = LinearLayout(this)
                infoBox.orientation = LinearLayout.VERTICAL
                infoBox.gravity = Gravity.CENTER_HORIZONTAL
                val infoParams = LinearLayout.LayoutParams(
                    dpToPx(140),    ViewGroup.LayoutParams.WRAP_CONTENT)
                infoParams.setMargins(0, dpToPx(8), 0, 0)
                infoBox.layoutParams = infoParams

                val titleText = TextView(this)
                titleText.id = View.generateViewId()
                // highlightActiveRow finds the title by this tag to turn it gold for the active
                // card.
                titleText.tag = "title_text"
                titleText.text = title
                titleText.setTextColor(Color.WHITE)
                titleText.textSize = 12.5f
                titleText.gravity = Gravity.CENTER
                titleText.setTypeface(null, Typeface.BOLD)
                titleText.setLineSpacing(1.0f, 1.0f)
                titleText.maxLines = 2
                titleText.ellipsize = TextUtils.TruncateAt.END
                infoBox.addView(titleText)

                playlistCard.addView(infoBox)

                // The phone title and description are updated here because initializePlayer does
                // not touch them.
                playlistCard.setOnClickListener {
                    nowPlayingTitle.text = title
                    nowPlayingDesc.text = desc
                    initializePlayer(i, isRefresh = false)
                }

                // When focus leaves, the card returns to its active or inactive look depending on
                // whether its tag matches the player's current index. With no player the index
                // falls back to 0, so card 0 then looks active.
                playlistCard.setOnFocusChangeListener { vFocus: View, hasFocus: Boolean ->
                    val focusBgShape = vFocus.background as GradientDrawable
                    if (hasFocus) {
                        focusBgShape.setColor("#1B1B20".toColorInt()) 
                        focusBgShape.setStroke(dpToPx(1), "#C5A059".toColorInt()) 
                        vFocus.elevation = 6f
                    } else {
                        val activeIndex = player?.currentMediaItemIndex ?: 0
                        val cardPlaying = playlistCard.tag == activeIndex
                        if (!cardPlaying) {
                            focusBgShape.setColor("#141416".toColorInt()) 
                            focusBgShape.setStroke(dpToPx(1), "#1A1A1E".toColorInt()) 
                        } else {
                            focusBgShape.setColor("#1C1C22".toColorInt()) 
                            focusBgShape.setStroke(dpToPx(1), "#C5A059".toColorInt()) 
                        }
                        vFocus.elevation = 0f
                    }
                }

                // Cards slide in one after another: card i starts after i*45 ms. For example, card
                // 4 starts at 180 ms and finishes at 730 ms.
                playlistCard.alpha = 0f
                playlistCard.translationX = dpToPx(35).toFloat()
                playlistCard.animate()
                    .alpha(1f).translationX(0f).setDuration(550)
                    .setInterpolator(DecelerateInterpolator())
                    .setStartDelay((i * 45).toLong()).start()

                buttonContainer.addView(playlistCard)
            }
        }

        if (mediaItems.isNotEmpty()) {
            // Index 0 exists here, because a non-empty mediaItems means the loop read at least one
            // entry.
            val firstVideo = videosArray.getJSONObject(0)
            val tInitial = firstVideo.getString("video_title")
            val dInitial = firstVideo.optString("desc", "Cinematic Wedding Showcase")

            nowPlayingTitle.text = tInitial
            nowPlayingDesc.text = dInitial

            if (isTvApp) {
                tvNowPlayingTitle.text = tInitial
                tvNowPlayingDesc.text = dInitial
            }

            initializePlayer(0, isRefresh = false)

            // On TV the player fills the screen behind the poster row, and showTvUi then puts
            // focus on the poster of the playing item.
            if (isTvApp) {
                val topPanelParams = playerView.layoutParams as ConstraintLayout.LayoutParams
                topPanelParams.height = ConstraintLayout.LayoutParams.MATCH_PARENT
                topPanelParams.dimensionRatio = null
                topPanelParams.topToBottom = ConstraintLayout.LayoutParams.UNSET
                topPanelParams.topToTop = ConstraintLayout.LayoutParams.PARENT_ID
                playerView.layoutParams = topPanelParams
                playerView.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_ZOOM

                showTvUi()
            }
        }
    }

    private fun resetLoginButton() {
        loginButton.text = "ACCESS PORTAL"
        loginButton.isEnabled = true
    }

    /**
     * Expects isLiveAccount to be set already, because every visibility choice below depends on
     * it. Swipe refresh is turned on only for live accounts on phones.
     */
    private fun showMainApp() {
        loginLayout.visibility = View.GONE
        mainAppLayout.visibility = View.VISIBLE
        swipeRefresh.isEnabled = isLiveAccount && !isTvApp

        // These panels are typed nullable and reached with ?., so a layout without them does not
        // crash.
        val liveBrandPanel: View? = findViewById(R.id.liveBrandingPanel)
        val nowPlayingMetaPanel: View? = findViewById(R.id.nowPlayingMetadataPanel)
        val nowPlayingDiv: View? = findViewById(R.id.nowPlayingDivider)

        // --- LIVE-SPECIFIC UI LOGIC ---
        if (isLiveAccount) {
            // 1. Hide the VOD playlist for the entire Live layout
            playlistContainerPanel.visibility = View.GONE
            findViewById<View>(R.id.playlistSectionTitle)?.visibility = View.GONE

            // 2. Hide the metadata block and show the live branding panel (mobile only)
            nowPlayingMetaPanel?.visibility = View.GONE
            nowPlayingDiv?.visibility = View.GONE
            liveBrandPanel?.visibility = if (isTvApp) View.GONE else View.VISIBLE

            nowPlayingTitle.text = ""
            nowPlayingDesc.text = ""

            // 3. Keep the background poster logic
            if (posterUrl.isNotEmpty()) {
                liveBackgroundPoster.visibility = View.VISIBLE
                Glide.with(this).load(posterUrl).into(liveBackgroundPoster)
            }

        } else {
            // --- VOD UI LOGIC ---
            // Explicitly ensure native VOD structures are enabled when the Live block is skipped
            playlistContainerPanel.visibility = if (isTvApp) View.GONE else View.VISIBLE
            // The section title is hidden in the VOD branch as well as the live one.
            findViewById<View>(R.id.playlistSectionTitle)?.visibility = View.GONE
            nowPlayingMetaPanel?.visibility = if (isTvApp) View.GONE else View.VISIBLE
            nowPlayingDiv?.visibility = if (isTvApp) View.GONE else View.VISIBLE
            liveBrandPanel?.visibility = View.GONE
        }

        // TV always puts the player at full size. Live accounts also go through
        // toggleTvFullScreen(true), which hides the header and playlist panel and switches the
        // controller off.
        if (isTvApp) {
            val headerView = findViewById<View>(R.id.topHeaderBar)
            headerView?.visibility = View.GONE
            val topPanelParams = playerView.layoutParams as ConstraintLayout.LayoutParams
            topPanelParams.height = ConstraintLayout.LayoutParams.MATCH_PARENT
            topPanelParams.dimensionRatio = null
            topPanelParams.topToTop = ConstraintLayout.LayoutParams.PARENT_ID
            topPanelParams.topToBottom = ConstraintLayout.LayoutParams.UNSET
            playerView.layoutParams = topPanelParams
            playerView.resizeMode = if (isLiveAccount) AspectRatioFrameLayout.RESIZE_MODE_FIT else AspectRatioFrameLayout.RESIZE_MODE_ZOOM
            
            if (isLiveAccount) {
                toggleTvFullScreen(true)
                // Ensure no accidental TV fading overlay or text controls pop up in Live stream
                tvBottomFade.visibility = View.GONE
                tvInfoContainer.visibility = View.GONE
                tvPlaylistScroll.visibility = View.GONE
            } else {
                // Ensure VOD TV is fully displayed
                tvBottomFade.visibility = View.VISIBLE
                tvInfoContainer.visibility = View.VISIBLE
                tvPlaylistScroll.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Goes back to the login screen. Only the password is removed from preferences, so SAVED_USER
     * stays; onCreate still prefills nothing, because it needs both values.
     */
    private fun performLogout() {
        // 1. Reset Flags and Layouts
        isLiveAccount = false
        swipeRefresh.isEnabled = false
        mainAppLayout.visibility = View.GONE
        offlineMessage.visibility = View.GONE
        loginLayout.visibility = View.VISIBLE 
        liveBackgroundPoster.visibility = View.GONE
        liveBackgroundPoster.setImageDrawable(null)

        // 2. Reset UI Inputs
        resetLoginButton()
        usernameInput.text.clear()
        passwordInput.text.clear()
        getSharedPreferences("Cine6ixPrefs", Context.MODE_PRIVATE).edit().remove("SAVED_PASS").apply()
        buttonContainer.removeAllViews()
        if (isTvApp) {
            tvButtonContainer.removeAllViews()
            tvBottomFade.visibility = View.GONE
            tvInfoContainer.visibility = View.GONE
            tvPlaylistScroll.visibility = View.GONE
        }
        mediaItems.clear()
        nowPlayingTitle.text = "Loading Stream..."
        nowPlayingDesc.text = "Connecting to Galtelor servers"

        // 3. Clear Handlers and Player
        liveRetryHandler.removeCallbacks(liveRetryRunnable)
        player?.stop()
        player?.clearMediaItems()
        player?.release() 

        // The view is detached from the player before the reference is dropped, so the view no
        // longer points at a released player.
        playerView.player = null
        player = null
    }

    /**
     * Each call releases the current player and builds a new one from mediaItems, so callers must
     * fill the list first. It also resets the controller, hides unwanted buttons, and then either
     * sends playback to the cast device or builds the local player.
     */
    private fun initializePlayer(startIndex: Int, isRefresh: Boolean) {
        player?.release() 

        if (!isTvApp) {
            playerView.useController = true
            playerView.controllerAutoShow = false
            playerView.hideController()
        } else {
            // Default state for TV is controls OFF
            playerView.useController = false
            playerView.controllerAutoShow = false
            playerView.hideController()
        }

        // Looked up by name like the fade helper above: names that do not resolve and views
        // missing from the layout are skipped.
        val btnsToHide = mutableListOf(
            "exo_settings", "exo_subtitle", "exo_rew", "exo_ffwd",
            "exo_rew_with_amount", "exo_ffwd_with_amount", "exo_prev", "exo_next")

        // Hide the fullscreen button on TV
        if (isTvApp) {
            btnsToHide.add("exo_fullscreen")
        }

        for (idName in btnsToHide) {
            val resId = resources.getIdentifier(idName, "id", packageName)
            if (resId != 0) {
                val v = playerView.findViewById<View>(resId)
                v?.visibility = View.GONE
            }
        }

        val bgsToClear = listOf("exo_bottom_bar", "exo_controls_background")
        for (idName in bgsToClear) {
            val resId = resources.getIdentifier(idName, "id", packageName)
            if (resId != 0) {
                playerView.findViewById<View>(resId)?.setBackgroundColor(Color.TRANSPARENT)
            }
        }

        // Custom logic for Mobile Fullscreen Button (bypasses TV custom logic)
        if (!isTvApp) {
            // In landscape, the button forces portrait and then, after 2 s, goes back to
            // UNSPECIFIED so the sensor controls rotation again. In portrait, it locks to sensor
            // landscape until this button or back releases it.
            playerView.setFullscreenButtonClickListener { _: Boolean ->
                if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                    playerView.postDelayed({ requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED }, 2000)
                } else {
                    requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                }
            }
        }

        adjustProgressBarMargin(resources.configuration.orientation)

        // A live account shows the offline message on a first start and hides it on a refresh; VOD
        // always hides it.
        if (isLiveAccount) offlineMessage.visibility = if (!isRefresh) View.VISIBLE else View.GONE
        else offlineMessage.visibility = View.GONE

        // --- CASTING LOGIC ---
        // If a cast session is active, play there instead of locally.
        if (castPlayer?.isCastSessionAvailable == true) {
            player?.pause() // Pause local player

            // Attach the UI controller to the CastPlayer
            playerView.player = castPlayer

            // Prepare and play on the cast device
            castPlayer?.setMediaItems(mediaItems, startIndex, 0L)
            castPlayer?.prepare()
            castPlayer?.play()

            // Ensure the "offline" message isn't shown, as we are now casting
            offlineMessage.visibility = View.GONE
            Toast.makeText(this, "Playing on Cast device...", Toast.LENGTH_SHORT).show()
            
            // Casting complete, bypass initializing local player. 
            // Cast session disconnection is handled by the session availability listener.
            return
        }

        // --- LOCAL PLAYER LOGIC (if not casting) ---
        trackSelector = DefaultTrackSelector(this)
        // The factory arguments are, in order: minimum time before switching to higher quality
        // 2000 ms, maximum before switching down 25000 ms, media kept after a discard 25000 ms,
        // and 0.8 of the measured bandwidth used.
        val factory = AdaptiveTrackSelection.Factory(2000, 25000, 25000, 0.8f)
        trackSelector = DefaultTrackSelector(this, factory)
        // Limits video track selection to the physical display size; true allows for the
        // orientation changing.
        trackSelector.setParameters(trackSelector.buildUponParameters().setViewportSizeToPhysicalDisplaySize(this, true).build())

        // Buffer settings, in order: minimum 1.5 s, maximum 15 s, 1 s needed to start, and 1.5 s
        // needed to resume after a rebuffer.
        val loadControl = DefaultLoadControl.Builder().setBufferDurationsMs(1500, 15000, 1000, 1500).build()
        // Passing true makes the player request and handle audio focus itself for movie content.
        val audioAttributes = AudioAttributes.Builder().setUsage(C.USAGE_MEDIA).setContentType(C.AUDIO_CONTENT_TYPE_MOVIE).build()
        // Every HTTP request sends this fixed user agent plus Referer and Origin headers, and
        // redirects may switch between http and https.
        val dataSourceFactory = DefaultDataSource.Factory(this, DefaultHttpDataSource.Factory().setUserAgent("Mozilla/5.0 (Windows NT 10.0; Win64; x64) Chrome/124.0.0.0 Safari/537.36").setDefaultRequestProperties(
            mapOf("Referer" to "https://media-portal.example/", "Origin" to "https://media-portal.example")).setAllowCrossProtocolRedirects(true))
        val mediaSourceFactory = DefaultMediaSourceFactory(this).setDataSourceFactory(dataSourceFactory)

        player = ExoPlayer.Builder(this).setMediaSourceFactory(mediaSourceFactory).setTrackSelector(trackSelector)
            .setLoadControl(loadControl).setAudioAttributes(audioAttributes, true).build()

        playerView.player = player
        // player!! is non-null here because the player was built two lines above.
        player?.addListener(MainActivityPlayerListener(player!!, this)) 

        player?.setMediaItems(mediaItems)
        // Live playback starts at the default position, which is the live edge minus the target
        // offset; VOD starts at the chosen item from 0 ms.
        if (isLiveAccount) player?.seekToDefaultPosition() else player?.seekTo(startIndex, 0L)
        player?.prepare()
        player?.playWhenReady = true 
    }

    /**
     * When a session becomes available, the local item index and position move to the cast device.
     * When it ends, the cast position is read, then the local player is rebuilt at that index and
     * seeked.
     */
    private fun setupCastListener() {
        castPlayer?.setSessionAvailabilityListener(object : SessionAvailabilityListener {
            override fun onCastSessionAvailable() {
                val lastIndex = player?.currentMediaItemIndex ?: 0
                val lastPos = player?.currentPosition ?: 0L
                player?.pause()
                playerView.player = castPlayer
                if (mediaItems.isNotEmpty()) {
                    castPlayer?.setMediaItems(mediaItems, lastIndex, lastPos)
                    castPlayer?.prepare()
                    castPlayer?.play()
                }
            }
            override fun onCastSessionUnavailable() {
                val lastPos = castPlayer?.currentPosition ?: 0L
                val lastIndex = castPlayer?.currentMediaItemIndex ?: 0
                castPlayer?.stop()
                // A negative index, as an empty cast timeline can report, is mapped to 0 so the
                // local player starts on the first item.
                initializePlayer(if (lastIndex < 0) 0 else lastIndex, false)
                player?.seekTo(lastPos)
                player?.play()
            }
        })
    }

    /**
     * Does nothing on TV. Landscape hides the header, the cast button and the system bars, which
     * come back briefly with a swipe, and fills the screen with the player in FIT mode. Portrait
     * restores the 16:10 frame under the header.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        if (isTvApp) return
        adjustProgressBarMargin(newConfig.orientation)
        val topPanel = findViewById<View>(R.id.topHeaderBar)
        val params = playerView.layoutParams as ConstraintLayout.LayoutParams
        val insetsController = WindowCompat.getInsetsController(window, window.decorView)

        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            topPanel.visibility = View.GONE
            castButton.visibility = View.GONE
            insetsController.hide(WindowInsetsCompat.Type.systemBars())
            insetsController.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            params.height = ConstraintLayout.LayoutParams.MATCH_PARENT
            params.dimensionRatio = null
            params.topToBottom = ConstraintLayout.LayoutParams.UNSET
            params.topToTop = ConstraintLayout.LayoutParams.PARENT_ID
            isZoomedInLandscape = false
            playerView.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
        } else {
            topPanel.visibility = View.VISIBLE
            if (!isTvApp) castButton.visibility = View.VISIBLE
            insetsController.show(WindowInsetsCompat.Type.systemBars())
            params.height = 0 
            params.dimensionRatio = "16:10"
            params.topToTop = ConstraintLayout.LayoutParams.UNSET
            params.topToBottom = R.id.topHeaderBar 
            playerView.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_ZOOM 
        }
        playerView.layoutParams = params
    }

    /**
     * The padding is 0 dp times density, so the bottom padding ends up 0 px whatever the
     * orientation.
     */
    private fun adjustProgressBarMargin(orientation: Int) {
        val paddingDp = 0 
        val paddingPixel = (paddingDp * resources.displayMetrics.density).toInt()
        playerView.setPadding(0, 0, 0, paddingPixel)
    }

    /**
     * Phone only. Every card gets a new background drawable: the card whose tag equals
     * selectedIndex gets a gold border and a gold title, and all others get the default look. For
     * example, with selectedIndex 2, only the card tagged 2 is gold.
     */
    internal fun highlightActiveRow(selectedIndex: Int) {
        if (isTvApp) return 
        for (i in 0..<buttonContainer.childCount) {
            val child = buttonContainer.getChildAt(i)
            if (child is LinearLayout && child.tag is Int) {
                val cardIndex = child.tag as Int
                val tView = child.findViewWithTag<TextView>("title_text")
                if (cardIndex == selectedIndex) {
                    val activeBg = GradientDrawable()
                    activeBg.shape = GradientDrawable.RECTANGLE
                    activeBg.cornerRadius = dpToPx(4).toFloat()
                    activeBg.setColor("#1C1C22".toColorInt()) 
                    activeBg.setStroke(dpToPx(1), "#C5A059".toColorInt()) 
                    child.background = activeBg
                    child.clipToOutline = true
                    tView?.setTextColor("#C5A059".toColorInt())
                    child.scaleX = 1.0f
                    child.scaleY = 1.0f
                } else {
                    val inactiveBg = GradientDrawable()
                    inactiveBg.shape = GradientDrawable.RECTANGLE
                    inactiveBg.cornerRadius = dpToPx(4).toFloat()
                    inactiveBg.setColor("#141416".toColorInt()) 
                    inactiveBg.setStroke(dpToPx(1), "#1A1A1E".toColorInt()) 
                    child.background = inactiveBg
                    tView?.setTextColor(Color.WHITE)
                    child.scaleX = 1.0f
                    child.scaleY = 1.0f
                }
            }
        }
    }

    /**
     * The receiver is registered in onResume, so this unregister keeps the two paired. In
     * picture-in-picture mode the method returns before pausing, so the video keeps playing in the
     * small window.
     */
    override fun onPause() {
        try {
            unregisterReceiver(tvCastReceiver)
        } catch (e: Exception) {
            // Safe fail if not registered
        }
        super.onPause()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && isInPictureInPictureMode) return
        player?.pause()
    }

    /**
     * RECEIVER_NOT_EXPORTED means broadcasts from other apps are not delivered. Because
     * registration lasts only while the activity is resumed, commands sent while it is paused are
     * lost.
     */
    override fun onResume() {
        super.onResume()
        val filter = IntentFilter("com.galtelor.app.TV_CAST_COMMAND")
        ContextCompat.registerReceiver(this, tvCastReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
        if (mainAppLayout.visibility == View.VISIBLE) player?.play()
    }

    /**
     * removeCallbacksAndMessages(null) clears every pending retry, not only liveRetryRunnable.
     * Discovery is stopped on every device, although it is started only on phones.
     */
    override fun onDestroy() {
        super.onDestroy()
        GaltelorUniversalCastManager.stopDiscovery()
        liveRetryHandler.removeCallbacksAndMessages(null)
        player?.release() 
        castPlayer?.release()
        player = null
    }

    /**
     * Switches TV from browsing to full-screen playback. Setting the poster row to GONE is the
     * marker that dispatchKeyEvent and the back handler check. Focus moves to playerView so D-pad
     * presses reach it.
     */
    private fun hideTvUi() {
        tvBottomFade.visibility = View.GONE
        tvInfoContainer.visibility = View.GONE
        tvPlaylistScroll.visibility = View.GONE
        playerView.useController = false
        playerView.controllerAutoShow = false
        playerView.hideController()
        val fullParams = playerView.layoutParams as ConstraintLayout.LayoutParams
        fullParams.height = ConstraintLayout.LayoutParams.MATCH_PARENT
        fullParams.dimensionRatio = null
        fullParams.topToBottom = ConstraintLayout.LayoutParams.UNSET
        fullParams.topToTop = ConstraintLayout.LayoutParams.PARENT_ID
        playerView.layoutParams = fullParams
        playerView.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
        playerView.requestFocus()
    }

    /**
     * Brings back the browsing overlay over a zoomed player and puts focus on the poster whose tag
     * matches the current item, or poster 0 when there is no player.
     */
    private fun showTvUi() {
        tvBottomFade.visibility = View.VISIBLE
        tvInfoContainer.visibility = View.VISIBLE
        tvPlaylistScroll.visibility = View.VISIBLE
        
        // Controls are only shown manually via the D-pad
        playerView.controllerAutoShow = false
        playerView.hideController()
        
        // Constant full-display TV setup
        playerView.useController = false
        playerView.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_ZOOM

        val playingIndex = player?.currentMediaItemIndex ?: 0
        tvButtonContainer.findViewWithTag<View>(playingIndex)?.requestFocus()
    }

    // --- OTA Update Checker ---

    private fun checkForUpdates() {
        val request = Request.Builder()
            .url("https://media-portal.example/app/check_update.php")
            .get()
            .build()

        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                e.printStackTrace()
                // Silent failure on network timeout
            }

            override fun onResponse(call: Call, response: Response) {
                val responseBody = response.body
                if (responseBody != null) {
                    try {
                        val json = JSONObject(responseBody.string())
                        if (json.optString("status") == "success") {
                            val latestVersionCode = json.optInt("latest_version_code", 0)
                            val downloadUrl = json.optString("download_url", "")
                            val updateMessage = json.optString("update_message", "A new update is available.")
                            val isForceUpdate = json.optBoolean("force_update", false)

                            if (latestVersionCode > BuildConfig.VERSION_CODE && downloadUrl.isNotEmpty()) {
                                runOnUiThread {
                                    showUpdateDialog(updateMessage, downloadUrl, isForceUpdate)
                                }
                            }
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        })
    }

    /**
     * A forced update cannot be cancelled, has no Later button, and finishes the activity after
     * opening the download link. The styling is applied after show() because the dialog's window
     * and buttons are only ready then. Focus on the positive button lets a D-pad user confirm
     * straight away.
     */
    private fun showUpdateDialog(message: String, downloadUrl: String, isForceUpdate: Boolean) {
        val builder = AlertDialog.Builder(this)
        builder.setTitle("Update Available")
        builder.setMessage(message)
        builder.setCancelable(!isForceUpdate)

        builder.setPositiveButton("Download Update") { _, _ ->
            val intent = Intent(Intent.ACTION_VIEW, downloadUrl.toUri())
            startActivity(intent)
            if (isForceUpdate) {
                finish()
            }
        }

        if (!isForceUpdate) {
            builder.setNegativeButton("Later") { dialog, _ ->
                dialog.dismiss()
            }
        }

        val dialog: AlertDialog = builder.create()
        dialog.show()

        // Match TV & Mobile app aesthetic palette (Cinematic Gold & Deep Charcoal)
        val cinematicBg = GradientDrawable()
        cinematicBg.shape = GradientDrawable.RECTANGLE
        cinematicBg.cornerRadius = 40f  
        cinematicBg.setColor(Color.parseColor("#CC0A0A0A"))  
        cinematicBg.setStroke(2, Color.parseColor("#C5A059")) 
        dialog.window?.setBackgroundDrawable(cinematicBg)

        dialog.window?.setDimAmount(0.6f) 
        dialog.getButton(AlertDialog.BUTTON_POSITIVE)?.requestFocus()
    }

    // --- PiP Lifecycle Hooks ---

    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        if (player?.isPlaying == true) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (mainAppLayout.visibility == View.VISIBLE) {
                    val pipRatio = Rational(16, 9)
                    val pipParams: PictureInPictureParams = PictureInPictureParams.Builder()
                        .setAspectRatio(pipRatio).build()
                    enterPictureInPictureMode(pipParams)
                }
            }
        }
    }

    /**
     * If the activity stops while still in picture-in-picture, as happens when that window is
     * closed, the whole task is removed instead of leaving a hidden activity behind.
     */
    override fun onStop() {
        super.onStop()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (isInPictureInPictureMode) finishAndRemoveTask()
        }
    }

    /**
     * Entering picture-in-picture hides the header, playlist, cast button and controller. Leaving
     * it shows the playlist again only for VOD outside TV full-screen, and the cast button only on
     * phones.
     */
    override fun onPictureInPictureModeChanged(
        isInPictureInPictureMode: Boolean,
        newConfig: Configuration
    ) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)
        val headerView: View = findViewById(R.id.topHeaderBar)
        if (isInPictureInPictureMode) {
            headerView.visibility = View.GONE
            playlistContainerPanel.visibility = View.GONE
            castButton.visibility = View.GONE
            playerView.useController = false
        } else {
            headerView.visibility = View.VISIBLE
            if (!isTvApp) castButton.visibility = View.VISIBLE
            if (!isTvFullScreen && !isLiveAccount) {
                playlistContainerPanel.visibility = View.VISIBLE
            }
        }
    }

    /**
     * setIntent makes later getIntent calls return this intent rather than the launch intent.
     */
    override fun onNewIntent(newIntent: Intent) {
        super.onNewIntent(newIntent)
        setIntent(newIntent)
        handleTvCastIntent(newIntent)
    }

    /**
     * Needs a cast_url extra. The extras are removed once read so the same intent is not acted on
     * twice. If the user is logged in and the intent names no user or the same saved user,
     * playback starts at once. Otherwise the request is stored and a login starts with the
     * credentials from the intent. For example, logged in as "a" with cast_user "b", it logs in
     * again as "b" first.
     */
    private fun handleTvCastIntent(incomingIntent: Intent) {
        val url = incomingIntent.getStringExtra("cast_url") ?: return
        val title = incomingIntent.getStringExtra("cast_title") ?: "Galtelor Video"
        val username = incomingIntent.getStringExtra("cast_user") ?: ""
        val password = incomingIntent.getStringExtra("cast_pass") ?: ""
        val position = incomingIntent.getIntExtra("cast_position", 0).toLong()

        // Clear intent extras so the cast request is handled only once
        incomingIntent.removeExtra("cast_url")
        incomingIntent.removeExtra("cast_title")
        incomingIntent.removeExtra("cast_user")
        incomingIntent.removeExtra("cast_pass")
        incomingIntent.removeExtra("cast_position")

        val sharedPref = getSharedPreferences("Cine6ixPrefs", Context.MODE_PRIVATE)
        val currentUser = sharedPref.getString("SAVED_USER", "")

        val isUserAlreadyLoggedIn = loginLayout.visibility == View.GONE && mainAppLayout.visibility == View.VISIBLE
        if (isUserAlreadyLoggedIn && (username.isEmpty() || username == currentUser)) {
            playCustomCastVideo(url, title, position)
        } else {
            // Store the pending cast and log in first
            pendingCastUrl = url
            pendingCastTitle = title
            pendingCastPosition = position
            usernameInput.setText(username)
            passwordInput.setText(password)
            runOnUiThread {
                loginButton.text = "AUTHENTICATING..."
                loginButton.isEnabled = false
                authenticateUser(username, password)
            }
        }
    }


    /**
     * Replaces the playlist with one VOD item from any thread, since the work is posted to the UI
     * thread. A URL containing ".m3u8" becomes HLS with the live settings, and any other URL
     * becomes MP4. A positionMs of 0 starts from the beginning, and on TV playback goes straight
     * to full screen.
     */
    fun playCustomCastVideo(url: String, title: String, positionMs: Long) {
        runOnUiThread {
            // 1. Prepare variables for the new video
            isLiveAccount = false
            mediaItems.clear()

            val liveConfig = if (url.contains(".m3u8", ignoreCase = true)) {
                MediaItem.LiveConfiguration.Builder()
                    .setTargetOffsetMs(10_000)
                    .setMinPlaybackSpeed(0.95f)
                    .setMaxPlaybackSpeed(1.05f)
                    .build()
            } else null

            val mediaItemBuilder = MediaItem.Builder()
                .setUri(url.toUri())
                .setMediaMetadata(MediaMetadata.Builder().setTitle(title).build())

            if (url.contains(".m3u8", ignoreCase = true)) {
                mediaItemBuilder.setMimeType(MimeTypes.APPLICATION_M3U8)
                if (liveConfig != null) {
                    mediaItemBuilder.setLiveConfiguration(liveConfig)
                }
            } else {
                mediaItemBuilder.setMimeType(MimeTypes.APPLICATION_MP4)
            }

            mediaItems.add(mediaItemBuilder.build())

            // 2. Run standard player preparation flow
            initializePlayer(0, false)

            if (positionMs > 0) {
                player?.seekTo(positionMs)
            }

            if (isTvApp) {
                toggleTvFullScreen(true)
            }
        }
    }


    /**
     * Handles only the TV cast action, and only when command_json is present.
     */
    private val tvCastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action == "com.galtelor.app.TV_CAST_COMMAND") {
                val jsonStr = intent.getStringExtra("command_json") ?: return
                handleTvCastCommand(jsonStr)
            }
        }
    }

    /**
     * Parses the command JSON and runs it on the UI thread; unknown commands are ignored and
     * malformed JSON is only logged. For "volume", only the sign of amount matters: 5 raises the
     * music stream by one step, while 0 or a missing amount lowers it by one.
     */
    private fun handleTvCastCommand(jsonStr: String) {
        try {
            val cmdObj = JSONObject(jsonStr)
            val command = cmdObj.optString("command")
            runOnUiThread {
                when (command) {
                    "pause" -> player?.pause()
                    "stop" -> {
                        player?.stop()
                        if (isTvApp) toggleTvFullScreen(false)
                    }
                    "resume" -> player?.play()
                    "volume" -> {
                        val level = cmdObj.optInt("amount", 0)
                        val am = getSystemService(Context.AUDIO_SERVICE) as? AudioManager
                        if (am != null) {
                            val direction = if (level > 0) AudioManager.ADJUST_RAISE else AudioManager.ADJUST_LOWER
                            am.adjustStreamVolume(AudioManager.STREAM_MUSIC, direction, AudioManager.FLAG_SHOW_UI)
                        }
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}

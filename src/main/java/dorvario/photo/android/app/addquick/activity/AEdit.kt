/*
 * Hosts a single image editor: it loads a picked or stored image into a GraffitiView, lets the
 * user adjust, flip, zoom and rotate it, and then exports the edited bitmap to shared storage
 * before opening ASave with a shareable URI. onCreate reads the image URI from default preferences
 * and passes it to loadImageFromUri, which launches loadBitmapSuspend on a Main-dispatcher scope
 * and posts a load timeout on the handler. The save tab calls startSave, which launches
 * saveImageSuspend and posts a save timeout. saveImageSuspend writes through saveToMediaStore or
 * saveToFile and ends in onSaved or afterSave. The timeouts and the coroutines coordinate through
 * the finished, saveFinished and cancelled flags, while busy and state keep taps and a second save
 * out during a save. Banner and interstitial ads are set up alongside the editor and torn down in
 * onDestroy.
 */
package dorvario.photo.android.app.addquick.activity

import android.app.Activity
import android.app.AlertDialog
import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Bitmap.CompressFormat
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.view.ContextThemeWrapper
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.preference.PreferenceManager
import dorvario.photo.android.app.addquick.GraffitiView
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import common.AdSettings
import common.AnimRes
import common.AppUtils
import common.ColorRes
import common.IntegerRes
import common.StringRes
import common.ViewIds
import databinding.AEditBinding
import util.DensityUtils
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * A single onClick routes every tab, tool, label and reset button that initViews registers with
 * this activity.
 */
class AEdit : Activity(), View.OnClickListener {
    /**
     * Exposed as a plain field with no accessors. It is read from the launching intent in onCreate
     * and cleared each time startPicker runs.
     */
    @JvmField var fromCrop = false
    private var adView: AdView? = null
    /**
     * True while an interstitial request is in flight. Both load callbacks clear it, and onCreate
     * checks it so that a second request is not started.
     */
    private var adRequested = false
    /**
     * Recomputed when the banner loads and each time it opens. onAdClosed removes the banner once
     * this is false.
     */
    private var adAllowed = true
    private var interstitialAd: InterstitialAd? = null
    /**
     * Guards startSave against re-entry. It is cleared by resetState and by the exception path in
     * saveImageSuspend.
     */
    private var busy = false
    /**
     * Counts calls to afterSave. Only from the third failure onward does afterSave release memory
     * first.
     */
    private var actionCount = 0
    /**
     * True from the start of loadBitmapSuspend until its view is attached. leaveIfNotLoading acts
     * only when this is false.
     */
    private var loading = false
    /**
     * Set on the IO thread once the GraffitiView has been constructed. onLoadTimeout does nothing
     * when it is already true.
     */
    private var finished = false
    /**
     * Set by onSaveTimeout, so a save coroutine that still resumes after its IO block returns
     * without reporting a result a second time.
     */
    private var cancelled = false
    /**
     * Holds one of the STATE_* constants. onClick ignores taps while it is STATE_BUSY or
     * STATE_PROCESSING, and the back key opens the exit dialog only in STATE_IDLE.
     */
    private var state = STATE_IDLE
    /**
     * Cleared by startSave and set when the IO block of saveImageSuspend finishes. onSaveTimeout
     * checks it.
     */
    private var saveFinished = false
    /**
     * True after onResume and false after onStop. It decides whether toasts show and whether a
     * successful save navigates away.
     */
    private var isResumed = true
    /**
     * Read from preferences and never incremented here. onSaved asks for a rating when it leaves
     * remainder 3 after division by 4.
     */
    private var photoCount = 0
    private var ratingEnabled = true
    private var adShowCount = 0
    private var graffitiView: GraffitiView? = null
    private var graffitiLayout: RelativeLayout? = null
    private lateinit var binding: AEditBinding
    /**
     * Built by onSaved from savedPath and handed to ASave under the SEND_IMAGE_URI extra.
     */
    private var shareUri: String? = null
    /**
     * On API 29 and up this is a MediaStore content URI string; on older versions it is an
     * absolute file path. onSaved depends on that difference when it builds shareUri.
     */
    private var savedPath: String? = null
    /**
     * The export bitmap taken from graffitiView.saveImg. It can be recycled by startSave through
     * recycleBitmap, by recycleIfNotPhoto after writing, and by onDestroy.
     */
    private var bitmap: Bitmap? = null
    /**
     * selectedTab and selectedLabel hold view ids. selectTab uses them to restore the colours of
     * the previous tab before it highlights the new one.
     */
    private var selectedTab = 0
    private var selectedLabel = 0
    /**
     * The view id of the panel currently shown. onClick compares it to skip re-selecting the same
     * tab.
     */
    private var currentPanel = 0
    /**
     * These three format fields default to JPEG and are switched together by setFormatFromUri, so
     * the MIME type, file extension and compressor always agree.
     */
    private var mimeType = "image/jpeg"
    private var fileExtension = ".jpg"
    private var compressFormat: Bitmap.CompressFormat = FORMAT_JPEG
    /**
     * If no load is in progress (loading is false), it shows the timeout toast and leaves for
     * ATop; during a load it does nothing.
     */
    fun leaveIfNotLoading() {
        if (!loading) {
            AppUtils.showToast(applicationContext, getString(StringRes.load_timeout))
            returnToTop()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = AEditBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // On API 30 and up the status bar is hidden through the WindowInsetsController; older
        // versions fall back to the deprecated full-screen window flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val controller = window.insetsController
            controller?.hide(WindowInsets.Type.statusBars())
        } else {
            @Suppress("DEPRECATION")
            window.setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
            )
        }
        // Resets the failure counter and the URI, so that only the stored preference read below
        // decides which image loads.
        actionCount = 0
        imageUri = null
        // Returns early when ads are disabled, and otherwise reserves the banner height and starts
        // the banner load.
        setupBanner(
            binding.editAdsSpace,
            binding.adViewContainer,
            getString(StringRes.ad_edit_banner_id)
        )
        // Requests an interstitial only when none is in flight and none is already held.
        if (!adRequested && interstitialAd == null) {
            adRequested = true
            loadInterstitial(getString(StringRes.ad_edit_inter_id))
        }
        try {
            // Marks whether this screen was opened after cropping. A missing extra yields false.
            fromCrop = intent.getBooleanExtra("From_ACropActivity_Cropped", false)
        } catch (e: Exception) {
            // Safeguard
        }
        // The stored URI defaults to the no_image string resource. The check before
        // loadImageFromUri compares against that same resource to detect that nothing was stored.
        val sharedPref = PreferenceManager.getDefaultSharedPreferences(applicationContext)
        try {
            imageUri = Uri.parse(
                sharedPref.getString(
                    getString(StringRes.pref_image_uri_key),
                    getString(StringRes.no_image)
                )
            )
        } catch (e: Exception) {
            // Safeguard
        }
        try {
            // Defaults when the keys are absent: a save count of 0 and rating enabled.
            photoCount = sharedPref.getInt(getString(StringRes.pref_save_count_key), 0)
            ratingEnabled = sharedPref.getBoolean(getString(StringRes.pref_rating_key), true)
        } catch (_: Exception) {
            // Safeguard
        }
        // For any locale other than Locale.JAPAN (ja_JP), rating is switched off and the false
        // value is persisted. A US locale therefore writes false once, and later launches skip
        // this branch because the stored value is false. A plain "ja" locale without a country
        // also counts as not equal.
        if (ratingEnabled && Locale.getDefault() != Locale.JAPAN) {
            ratingEnabled = false
            try {
                val editor = sharedPref.edit()
                editor.putBoolean(getString(StringRes.pref_rating_key), ratingEnabled)
                editor.apply()
            } catch (_: Exception) {
                // Safeguard
            }
        }
        // initViews must run before any load starts, because loadBitmapSuspend adds the view into
        // graffitiLayout, which initViews looks up.
        initViews()
        currentPanel = ViewIds.panel_adjust
        selectedTab = ViewIds.tab_adjust
        selectedLabel = ViewIds.label_adjust
        // selectedTab already equals the target here, so selectTab resets and then re-highlights
        // the same adjust tab and label.
        selectTab(selectedTab, selectedLabel)
        loadSettingsWidths()
        // Load the stored image, or ask for one
        if (imageUri != null && imageUri.toString() != getString(StringRes.no_image)) {
            // A stored URI starts the asynchronous load. Otherwise the error toast shows and the
            // picker opens through resetAndPickImage.
            loadImageFromUri(imageUri)
        } else if (graffitiView == null) {
            System.gc()
            resetAndPickImage(1)
        }
        if (imageUri != null) {
            // This is the only call to setFormatFromUri, so the output format follows the URI read
            // at startup.
            setFormatFromUri(imageUri)
        }
    }

    /**
     * Picks the export format from the source MIME type; a null type is treated as JPEG. A GIF or
     * WebP source, for example image/webp, switches to PNG with ".png". Other types keep the JPEG
     * defaults, and any exception, including a null argument hitting !!, also leaves them
     * unchanged.
     */
    private fun setFormatFromUri(data: Uri?) {
        try {
            var t = contentResolver.getType(data!!)
            if (t == null) {
                t = "image/jpeg"
            }
            if (AppUtils.isGif(t) || AppUtils.isWebp(t)) {
                compressFormat = FORMAT_PNG
                mimeType = "image/png"
                fileExtension = ".png"
            }
        } catch (_: Exception) {
        }
    }

    /**
     * Create the GraffitiView for the image URI off the UI thread (suspend).
     */
    private suspend fun loadBitmapSuspend() {
        var loadingText: String
        try {
            loadingText = getString(StringRes.loading)
            // Shows the spinner before the heavy work so the user sees it while the view is being
            // built.
            setLoading(true, loadingText)
            // loading and finished are reset here, and onLoadTimeout reads finished to decide
            // whether this load missed its deadline.
            loading = true
            finished = false
            // The GraffitiView is constructed on the IO dispatcher; thisContext is used because
            // this inside the block is the coroutine scope. finished is set there, before the view
            // is attached on the main thread.
            withContext(Dispatchers.IO) {
                graffitiView = GraffitiView(thisContext, imageUri)
                finished = true
            }
        } catch (_: Exception) {
            // On failure it returns with the spinner still up and loading still true. The posted
            // load timeout then finds finished false, hides the spinner and returns to the top
            // screen if the activity is resumed.
            return
        }
        try {
            // Back on the main thread, the view is attached and the layout is sized to the view's
            // float dimensions truncated to Int; for example, 1079.6 becomes 1079 px.
            graffitiView?.let {
                graffitiLayout?.addView(it)
                val w = it.viewW.toInt()
                val h = it.viewH.toInt()
                setEditViewSize(w, h)
                it.invalidate()
            }
            loadingText = getString(StringRes.loading)
            setLoading(false, loadingText)
            loading = false
        } catch (_: Exception) {
        }
    }

    /**
     * Find the views and attach the listeners.
     */
    private fun initViews() {
        // GraffitiView
        graffitiLayout = findViewById(ViewIds.graffiti_layout)
        // Back button
        findViewById<View>(ViewIds.back_button).setOnClickListener(this)
        // Compare button
        val compareButton = findViewById<TextView>(ViewIds.compare_button)
        // A touch listener rather than a click listener, so that pressing and releasing can each
        // act. While the button is held the original image is shown. Returning true consumes the
        // DOWN event, which keeps the matching UP event coming to this listener.
        compareButton.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View, event: MotionEvent): Boolean {
                if (event.action == MotionEvent.ACTION_DOWN) {
                    if (graffitiView != null) {
                        graffitiView!!.setFlag_seeOriginal(true)
                        // On the adjust tab the panel is hidden while the original is shown and
                        // restored on release, following the inverted meaning of setPanelVisible.
                        if (selectedTab == ViewIds.tab_adjust) {
                            setPanelVisible(true)
                        }
                    }
                } else if (event.action == MotionEvent.ACTION_UP) {
                    if (graffitiView != null) {
                        graffitiView!!.setFlag_seeOriginal(false)
                        if (selectedTab == ViewIds.tab_adjust) {
                            setPanelVisible(false)
                        }
                    }
                }
                return true
            }
        })

        // Tabs
        findViewById<View>(ViewIds.tab_adjust).setOnClickListener(this)
        findViewById<View>(ViewIds.tab_move).setOnClickListener(this)
        findViewById<View>(ViewIds.tab_save).setOnClickListener(this)
        // Flip, zoom, rotate and reset buttons
        findViewById<View>(ViewIds.flip_button_1).setOnClickListener(this)
        findViewById<View>(ViewIds.flip_button_2).setOnClickListener(this)
        findViewById<View>(ViewIds.zoom_in_button).setOnClickListener(this)
        findViewById<View>(ViewIds.zoom_out_button).setOnClickListener(this)
        findViewById<View>(ViewIds.reset_button).setOnClickListener(this)
        findViewById<View>(ViewIds.rotate_button).setOnClickListener(this)
        // Flip, zoom, rotate and reset labels
        findViewById<View>(ViewIds.flip_label_1).setOnClickListener(this)
        findViewById<View>(ViewIds.flip_label_2).setOnClickListener(this)
        findViewById<View>(ViewIds.zoom_in_label).setOnClickListener(this)
        findViewById<View>(ViewIds.zoom_out_label).setOnClickListener(this)
        findViewById<View>(ViewIds.reset_label).setOnClickListener(this)
        findViewById<View>(ViewIds.rotate_label).setOnClickListener(this)
        // Reset buttons
        findViewById<View>(ViewIds.reset_alpha_button).setOnClickListener(this)
        findViewById<View>(ViewIds.reset_brightness_button).setOnClickListener(this)
        findViewById<View>(ViewIds.reset_saturation_button).setOnClickListener(this)
        findViewById<View>(ViewIds.reset_contrast_button).setOnClickListener(this)
        findViewById<View>(ViewIds.reset_hue_button).setOnClickListener(this)
        // SeekBars
        val seekBarPaintAlpha = findViewById<SeekBar>(ViewIds.seekbar_alpha)
        seekBarPaintAlpha.setOnSeekBarChangeListener(object :
            SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(
                seekBar: SeekBar,
                progress: Int,
                fromUser: Boolean
            ) {
                // The alpha slider value is passed through unchanged, and its reset in
                // setSeekBarProgress sets it to 0.
                graffitiView?.setPaintAlpha(progress)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {}
            override fun onStopTrackingTouch(seekBar: SeekBar) {}
        })
        val seekBarBrightness = findViewById<SeekBar>(ViewIds.seekbar_brightness)
        seekBarBrightness.setOnSeekBarChangeListener(object :
            SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(
                seekBar: SeekBar,
                progress: Int,
                fromUser: Boolean
            ) {
                // Brightness is centred on 50: a progress of 50 sends 0, 20 sends -30 and 80 sends
                // +30.
                graffitiView?.setBrightPaint((progress - 50).toFloat())
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {}
            override fun onStopTrackingTouch(seekBar: SeekBar) {}
        })
        val seekBarContrast = findViewById<SeekBar>(ViewIds.seekbar_contrast)
        seekBarContrast.setOnSeekBarChangeListener(object :
            SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(
                seekBar: SeekBar,
                progress: Int,
                fromUser: Boolean
            ) {
                // Contrast and saturation pass the raw progress as a float, and their reset puts
                // the slider at max / 2.
                graffitiView?.setContrast(progress.toFloat())
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {}
            override fun onStopTrackingTouch(seekBar: SeekBar) {}
        })
        val seekBarSaturation = findViewById<SeekBar>(ViewIds.seekbar_saturation)
        seekBarSaturation.setOnSeekBarChangeListener(object :
            SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(
                seekBar: SeekBar,
                progress: Int,
                fromUser: Boolean
            ) {
                graffitiView?.setSaturation(progress.toFloat())
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {}
            override fun onStopTrackingTouch(seekBar: SeekBar) {}
        })
        val seekBarHue = findViewById<SeekBar>(ViewIds.seekbar_hue)
        seekBarHue.setOnSeekBarChangeListener(object :
            SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(
                seekBar: SeekBar,
                progress: Int,
                fromUser: Boolean
            ) {
                // Hue is centred on 180: a progress of 180 sends 0, 90 sends -90 and 270 sends
                // +90.
                graffitiView?.setHue((progress - 180).toFloat())
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {}
            override fun onStopTrackingTouch(seekBar: SeekBar) {}
        })
    }

    /**
     * Load timeout: if the image has not loaded yet, release memory and
     * return to top with a toast.
     */
    private var loadTimeoutTask: Runnable? = null

    /**
     * Creates a fresh Runnable on each call. loadImageFromUri posts it right after launching a
     * load.
     */
    private fun createLoadTimeoutTask() {
        loadTimeoutTask = Runnable { onLoadTimeout() }
    }

    /**
     * Runs on the main thread when the load deadline expires. It exits early if the GraffitiView
     * was already built.
     */
    private fun onLoadTimeout() {
        if (finished) {
            return
        }
        AppUtils.releaseMemory(applicationContext)
        setLoading(false, "")
        // cancel ends the whole scope's job, unlike the cancelChildren used for a save timeout.
        scope.cancel()
        // When the activity is stopped, memory is still released and the spinner hidden, but no
        // toast is shown and the screen does not navigate.
        if (!isResumed) {
            return
        }
        AppUtils.showToast(this, getString(StringRes.load_timeout))
        returnToTop()
    }

    /**
     * Coroutines start on the UI thread and switch to IO only inside withContext. CoroutineScope
     * adds a Job, which is what onLoadTimeout and onDestroy cancel.
     */
    private val scope = CoroutineScope(Dispatchers.Main)
    // Posts the load and save timeouts, so that onDestroy can remove them.
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Multiplied by 1000 into milliseconds when the timeout is posted.
     */
    private var loadTimeoutSeconds = 20

    // save timeout: if saving hasn't finished within saveTimeoutSeconds, cancel it and continue
    private var saveTimeoutTask: Runnable? = null

    /**
     * Creates a fresh Runnable on each save. startSave posts it; it is not removed when a save
     * completes, so onSaveTimeout relies on saveFinished.
     */
    private fun createSaveTimeoutTask() {
        saveTimeoutTask = Runnable { onSaveTimeout() }
    }

    /**
     * Runs on the main thread saveTimeoutSeconds after startSave. saveFinished is set only at the
     * end of the IO block in saveImageSuspend, so a save that has finished makes this a no-op.
     * Otherwise the save coroutine is cancelled and the failure path runs from here instead.
     */
    private fun onSaveTimeout() {
        if (saveFinished) {
            return
        }
        try {
            // Only the save is cancelled: the scope stays open for the next save.
            scope.coroutineContext.cancelChildren()
            // cancelled is set before afterSave so that the save coroutine, if it resumes past its
            // IO block, returns instead of reporting a second time.
            cancelled = true
            afterSave()
        } catch (_: Exception) {
            // Safeguard
        }
    }

    /**
     * With the default of 20 seconds, startSave posts the save timeout 20000 ms ahead.
     */
    private var saveTimeoutSeconds = 20
    /**
     * Used inside coroutine lambdas, where this refers to the coroutine scope rather than the
     * activity.
     */
    private val thisContext: Context
        get() = this@AEdit
    /**
     * Computed on each access from the container's current pixel width converted to dp. Before the
     * first layout pass, that width is 0.
     */
    private val adSize: AdSize
        get() {
            val screenWidthPx = binding.adViewContainer.width
            val adWidthDp: Int = AppUtils.toDp(this, screenWidthPx)
            return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(
                this, adWidthDp
            )
        }

    /**
     * Checks isAdAllowed against the current time. On refusal it records that and returns without
     * a request, leaving the empty AdView in its container.
     */
    private fun loadBannerAd(adContainer: RelativeLayout, adUnitId: String) {
        val now = System.currentTimeMillis()
        if (!AppUtils.isAdAllowed(applicationContext, now)) {
            adAllowed = false
            return
        }
        adAllowed = true
        // The safe calls matter because only setupBanner creates adView, and onAdClosed can set it
        // back to null.
        adView?.adUnitId = adUnitId
        adView?.setAdSize(adSize)
        val request = AdRequest.Builder().build()
        adView?.adListener = object : AdListener() {
            override fun onAdFailedToLoad(loadAdError: LoadAdError) {
            }

            // Each opened banner counts toward max_ad_opens. Once that limit is reached, or
            // isAdAllowed refuses, the banner is removed when the ad is closed.
            override fun onAdOpened() {
                // For example, if max_ad_opens is 3, the third open sets adAllowed to false
                // whatever isAdAllowed returned.
                adShowCount++
                val cur = System.currentTimeMillis()
                adAllowed = AppUtils.isAdAllowed(applicationContext, cur)
                if (adShowCount >= resources.getInteger(IntegerRes.max_ad_opens)) {
                    adAllowed = false
                }
            }

            override fun onAdClicked() {
            }

            override fun onAdClosed() {
                // Remove the banner once ads are no longer allowed
                if (!adAllowed) {
                    if (adView != null) {
                        adView?.removeAllViews()
                        adView = null
                    }
                    adContainer.removeAllViews()
                }
            }
        }
        adView?.loadAd(request)
    }

    private val thisActivity: Context
        get() = this@AEdit

    /**
     * Show a Material dialog; only the exit dialog is defined.
     *
     * @param id which dialog to show (see DIALOG_* constants)
     */
    private fun showExitDialog(id: Int) {
        // Wraps the context in the platform Material dialog theme. Only DIALOG_EXIT adds a message
        // and buttons, so any other id shows an empty dialog.
        val alertDialogBuilder = AlertDialog.Builder(
            ContextThemeWrapper(
                this,
                android.R.style.Theme_Material_Dialog
            )
        )
        if (id == DIALOG_EXIT) {
            alertDialogBuilder.setMessage(getString(StringRes.exit_confirm))
            alertDialogBuilder.setPositiveButton(
                getString(StringRes.ok)
            ) { dialog, which ->
                val intent = Intent(thisActivity, ATop::class.java)
                startActivity(intent)
                this.finish()
            }
            // A null listener lets the cancel button simply dismiss the dialog.
            alertDialogBuilder.setNegativeButton(getString(StringRes.cancel), null)
        }
        // The dialog from create is discarded; show builds and displays its own.
        alertDialogBuilder.create()
        alertDialogBuilder.show()
    }

    /**
     * Show retry dialog when no image came back from the picker.
     */
    private fun showRetryDialog() {
        // Tapping OK or cancelling the dialog with back or an outside tap reopens the picker; only
        // the negative button returns to the top screen.
        val alertDialogBuilder = AlertDialog.Builder(
            ContextThemeWrapper(
                this,
                android.R.style.Theme_Material_Dialog
            )
        )
        alertDialogBuilder.setMessage(getString(StringRes.load_error))
        alertDialogBuilder.setPositiveButton(
            getString(StringRes.ok)
        ) { dialog, which ->
            startPicker()
        }
        alertDialogBuilder.setNegativeButton(
            getString(StringRes.back_to_top)
        ) { dialog, which ->
            returnToTop()
        }
        alertDialogBuilder.setOnCancelListener { dialog -> startPicker() }
        alertDialogBuilder.create()
        alertDialogBuilder.show()
    }

    /**
     * Build a file name from the prefix and the current date and time.
     *
     * @return the file name with the given extension.
     */
    private fun makeFileName(extension: String): String {
        // The name is prefix + "_" + timestamp + extension. A Japanese locale gives eight date
        // digits, an underscore and six time digits, while other locales give a three-letter
        // English month followed by day, year and time. Names are unique only to the second, so
        // two saves within the same second produce the same name.
        val now = System.currentTimeMillis()
        val calendar = Calendar.getInstance()
        calendar.timeInMillis = now
        var dateFormat: DateFormat
        if (Locale.getDefault() == Locale.JAPAN) {
            dateFormat = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.JAPAN)
        } else {
            dateFormat = SimpleDateFormat("MMMddyyyy_HHmmss", Locale.US)
        }
        return getString(StringRes.file_prefix)+"_" + dateFormat.format(
            calendar.time
        ) + extension
    }

    /**
     * scanning for save image
     */
    private fun scanMediaFile(path: String) {
        // Scans the saved item with the current mimeType. There is no completion callback, so the
        // scan is not awaited, and any exception is swallowed.
        try {
            MediaScannerConnection.scanFile(
                this,
                arrayOf(path),
                arrayOf<String>(mimeType),
                null
            )
        } catch (_: Exception) {
            // Safeguard
        }
    }

    /**
     * Recycle and dispose of the bitmap instance.
     */
    private fun recycleBitmap(image: Bitmap?) {
        // The isRecycled check makes repeat calls on the same bitmap harmless. System.gc is only a
        // hint to the runtime.
        if (image != null && !image.isRecycled) {
            image.recycle()
        }
        System.gc()
    }

    /**
     * Return to the idle state after saving.
     */
    private fun resetState() {
        // Returns state to idle and clears busy, so taps and a new save are accepted again.
        state = STATE_IDLE
        busy = false
        graffitiView?.setSaveTime(false)
    }

    @Synchronized
    @Throws(IOException::class)
    private fun saveToMediaStore(
        mediaStoreContext: Context,
        bitmap: Bitmap,
        imageCompressFormat: CompressFormat,
        mimeType: String,
        displayName: String
    ): Boolean {
        var uri: Uri? = null
        // With the standard separator this yields "Pictures/" followed by the folder_name
        // resource.
        val relativeLocation =
            Environment.DIRECTORY_PICTURES + File.separator + getString(
                StringRes.folder_name
            )
        val values = ContentValues()
        values.put(MediaStore.Images.Media.DISPLAY_NAME, displayName)
        values.put(MediaStore.Images.Media.MIME_TYPE, mimeType)
        // The RELATIVE_PATH column exists only from API 29, so older versions write without it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.Images.Media.RELATIVE_PATH, relativeLocation)
        }
        val contentResolver: ContentResolver = mediaStoreContext.contentResolver
        var stream: OutputStream? = null
        try {
            // A null row from insert becomes an IOException; uri is still null in that case, so
            // the catch block has nothing to delete.
            uri = contentResolver.insert(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values
            )
                ?: // Something went wrong
                throw IOException("Failed to create new MediaStore record.")
            stream = contentResolver.openOutputStream(uri)
            if (stream == null) {
                // Could not create a file
                throw IOException("Failed to get output stream.")
            }
            // A false result from compress is turned into an IOException, so the partially written
            // row is deleted in the catch block.
            if (!bitmap.compress(imageCompressFormat, 100, stream)) {
                // Could not save the bitmap
                throw IOException("Failed to save bitmap.")
            }
            // Success
            setSavedPath(uri.toString())
        } catch (e: NullPointerException) {
            // A NullPointerException returns false without deleting the inserted row.
            return false
        } catch (ioe: IOException) {
            // Roll back, just delete the record we created
            if (uri != null) {
                contentResolver.delete(uri, null, null)
            }
            return false
        } finally {
            // The finally block closes the stream on every path, including the early returns from
            // the catch blocks.
            stream?.close()
        }
        return true
    }

    /**
     * The pre-API-29 path writes directly to a file chosen by getOutputFile. A recycled bitmap
     * returns false before any file is opened.
     */
    @Synchronized
    private fun saveToFile(bitmap: Bitmap, imageCompressFormat: CompressFormat, displayName: String): Boolean {
        if (bitmap.isRecycled) {
            return false
        }
        var fos: FileOutputStream? = null
        val saveFile = getOutputFile(displayName)
        var isSuccess = false
        try {
            fos = FileOutputStream(saveFile)
            val compressed = bitmap.compress(imageCompressFormat, 100, fos)
            // The stream is closed right after compressing and again in finally; the second close
            // has no further effect on FileOutputStream.
            fos.close()
            isSuccess = compressed
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            try {
                fos?.close()
            } catch (_: Exception) {
                // Safeguard
            }
        }
        // savedPath is set to the target file whether or not compression succeeded, and the return
        // value alone tells the caller which happened.
        setSavedPath(saveFile.absolutePath)
        return isSuccess
    }

    /**
     * The shared failure path, reached from a failed save, an exception or the save timeout. It
     * hides the spinner, resets state and counts the failure. Memory is released only when
     * actionCount exceeds 1: the first two calls skip it (counts 0 and 1), and the third and later
     * calls run it.
     */
    private fun afterSave() {
        if (actionCount > 1) {
            AppUtils.releaseMemory(applicationContext)
        }
        if (isResumed) {
            // The failure toast appears only while the activity is resumed.
            AppUtils.showToast(applicationContext, getString(StringRes.save_failed))
        }
        setLoading(false, "")
        resetState()
        actionCount += 1
    }

    private suspend fun saveImageSuspend() {
        if (graffitiView == null) {
            return
        }
        var result = false
        try {
            val loadingText = getString(StringRes.saving)
            setLoading(true, loadingText)
            // The export bitmap is taken from the view on the main thread, before the switch to
            // IO.
            bitmap = graffitiView!!.saveImg
            // try to save image
            withContext(Dispatchers.IO) {
                result = false
                if (bitmap != null) {
                    var success = false
                    // From API 29 the image goes through MediaStore and an IOException resets
                    // state; older versions write a file.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        try {
                            // Save the image using MediaStore and store the result
                            val done = saveToMediaStore(
                                applicationContext, bitmap!!, compressFormat, mimeType, makeFileName(fileExtension)
                            )
                            if (done) {
                                success = true
                            }
                        } catch (e: IOException) {
                            resetState()
                        }
                    } else {
                        // Save the image using the regular file method
                        success = saveToFile(bitmap!!, compressFormat, makeFileName(fileExtension))
                    }
                    // result is published for the code after the IO block.
                    result = success
                    // Recycled once written, never before: a recycled bitmap can't be compressed.
                    recycleIfNotPhoto()
                }
                // Marks the IO work as done for onSaveTimeout. It is set whether the save
                // succeeded or not, so a slow failure still reaches afterSave from this coroutine
                // rather than from the timer.
                saveFinished = true
            }
            // The timeout already ran afterSave, so returning here keeps the failure from being
            // reported twice.
            if (cancelled) {
                return
            }
            // Keeps the overlay up with its text hidden until openSaveActivity or afterSave hides
            // it.
            setLoading(true, "")
            // On success while resumed, onSaved navigates; while stopped, only the state is reset,
            // so no share URI is built.
            if (result) {
                if (isResumed) {
                    onSaved(result)
                } else {
                    resetState()
                }
            } else {
                afterSave()
            }
        } catch (_: Exception) {
            // Any other exception clears busy and falls into the failure path.
            busy = false
            afterSave()
        }
    }

    /**
     * After a successful save it scans the item, builds shareUri and chooses where to go. If
     * result is false, only the state is reset.
     */
    private fun onSaved(result: Boolean) {
        if (result) {
            savedPath?.let { scanMediaFile(it) }
            // On API 29 and up savedPath is already a content URI string, so it is shared as is.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                shareUri = savedPath
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    // From API 24 to 28 the file is wrapped in a FileProvider URI whose authority
                    // is the package name followed by ".provider".
                    val authority = applicationContext.packageName + ".provider"
                    val photoURI: Uri =
                        FileProvider.getUriForFile(this, authority, File(savedPath!!))
                    shareUri = photoURI.toString()
                } else {
                    shareUri = "file://" + Uri.parse(savedPath)
                }
            }
            if (!isResumed) {
                if (currentPanel == ViewIds.panel_adjust) {
                    findViewById<View>(ViewIds.panel_adjust).visibility = View.VISIBLE
                }
            } else {
                // Asks for a rating when enabled and photoCount is 3, 7, 11 and so on.
                if (ratingEnabled && photoCount != 0 && photoCount % 4 == 3) {
                    openSaveActivity(true)
                    AppUtils.showToast(
                        applicationContext, getString(StringRes.saved)
                    )
                } else if (interstitialPending && interstitialAd != null) {
                    showInterstitial()
                } else {
                    openSaveActivity(false)
                    AppUtils.showToast(
                        applicationContext, getString(StringRes.saved)
                    )
                }
            }
        } else {
            resetState()
        }
        state = STATE_IDLE
        // On the adjust tab the panel is hidden (true hides it). A non-OK return from ASave shows
        // it again in onActivityResult.
        if (selectedTab == ViewIds.tab_adjust) {
            setPanelVisible(true)
        }
    }

    private var mediaStoreEnabled = true

    /**
     * The result returns to onActivityResult under REQUEST_GET_CONTENT. fromCrop is cleared
     * because the next image does not come from cropping.
     */
    private fun startPicker() {
        fromCrop = false
        System.gc()
        val intent = Intent()
        intent.action = Intent.ACTION_GET_CONTENT
        intent.type = "image/*"
        startActivityForResult(intent, REQUEST_GET_CONTENT)
    }

    /**
     * Does nothing when ads are disabled. Otherwise it sets the background's height to the banner
     * height converted from dp to px, then creates, adds and loads the AdView.
     */
    private fun setupBanner(bg: RelativeLayout, adContainer: RelativeLayout, adUnitId: String) {
        if (!AdSettings.isAdEnabled(this)) {
            return
        }
        val lp = bg.layoutParams
        lp.height = DensityUtils.toPx(AppUtils.getBannerHeightDp(applicationContext)).toInt()
        adView = AdView(this)
        adContainer.addView(adView)
        loadBannerAd(adContainer, adUnitId)
    }

    /**
     * Animates only on a real change: asking for VISIBLE on a visible view, or GONE on a gone one,
     * does nothing. Other visibility values, such as INVISIBLE, are ignored.
     */
    private fun toggleLayout(layoutId: Int, visibility: Int) {
        val layout = findViewById<View>(layoutId)
        when (visibility) {
            View.VISIBLE -> if (layout.visibility == View.GONE) {
                val animation: Animation =
                    AnimationUtils.loadAnimation(this, AnimRes.panel_show)
                layout.animation = animation
                layout.visibility = View.VISIBLE
            }

            View.GONE -> if (layout.visibility == View.VISIBLE) {
                val animation: Animation =
                    AnimationUtils.loadAnimation(this, AnimRes.panel_hide)
                layout.animation = animation
                layout.visibility = View.GONE
            }
        }
    }

    /**
     * The old tab and label are restored before the fields are overwritten, so the order of these
     * steps matters. Tab ids must resolve to ImageViews and label ids to TextViews, because the
     * typed findViewById calls cast them.
     */
    private fun selectTab(newTab: Int, newLabel: Int) {
        findViewById<View>(selectedTab).setBackgroundColor(
            ContextCompat.getColor(this, ColorRes.tab_background)
        )
        findViewById<View>(selectedLabel).setBackgroundColor(
            ContextCompat.getColor(this, ColorRes.tab_background)
        )
        val oldIcon = findViewById<ImageView>(selectedTab)
        oldIcon.clearColorFilter()
        val oldLabelText = findViewById<TextView>(selectedLabel)
        oldLabelText.setTextColor(ContextCompat.getColor(this, ColorRes.tab_text))
        selectedTab = newTab
        selectedLabel = newLabel
        findViewById<View>(selectedTab).setBackgroundColor(
            ContextCompat.getColor(this, ColorRes.tab_selected_background)
        )
        findViewById<View>(selectedLabel).setBackgroundColor(
            ContextCompat.getColor(this, ColorRes.tab_selected_background)
        )
        val newIcon = findViewById<ImageView>(selectedTab)
        newIcon.setColorFilter(ContextCompat.getColor(this, ColorRes.tab_selected_foreground))
        val newLabelText = findViewById<TextView>(selectedLabel)
        newLabelText.setTextColor(ContextCompat.getColor(this, ColorRes.tab_selected_foreground))
    }

    /**
     * Set by loadInterstitial as soon as a request is made, not when it succeeds; onSaved also
     * checks that an ad is actually held.
     */
    private var interstitialPending = false

    // Start loading the image and post the load timeout
    private fun loadImageFromUri(data: Uri?) {
        // A null URI does nothing and posts no timeout.
        if (data != null) {
            // loadBitmapSuspend builds the view from imageUri, so a picked image replaces it here.
            imageUri = data
            try {
                // Show loading indicator and load bitmap off UI thread via helper
                scope.launch { loadBitmapSuspend() }
            } catch (_: Exception) { // error
                resetAndPickImage(1)
            }
            // The timeout task is created and posted after the coroutine is launched, so every
            // started load has a deadline.
            createLoadTimeoutTask() // load timeout (loadTimeoutSeconds)
            if (loadTimeoutTask != null) {
                try {
                    // loadTimeoutSeconds 20 gives a 20000 ms deadline for the load.
                    // Each call posts its own timeout task.
                    handler.postDelayed(loadTimeoutTask!!, loadTimeoutSeconds * 1000L)
                } catch (_: Exception) {

                }
            }
        }
    }

    /**
     * Reads the save mode preference, which defaults to "save". Any value other than "photo"
     * recycles the export bitmap once it has been written; in "photo" mode the bitmap is kept. It
     * runs on the IO thread within saveImageSuspend.
     */
    private fun recycleIfNotPhoto() {
        val sharedPref =
            PreferenceManager.getDefaultSharedPreferences(applicationContext)
        val saveMode = sharedPref.getString(resources.getString(StringRes.pref_save_mode_key), "save")
        if (saveMode != "photo") {
            bitmap?.recycle()
        }
    }

    /**
     * Returns without requesting anything, and without setting interstitialPending, when ads are
     * disabled.
     */
    private fun loadInterstitial(adUnitId: String) {
        if (!AdSettings.isAdEnabled(this)) {
            return
        }
        val intAdRequest = AdRequest.Builder().build()
        InterstitialAd.load(
            this,
            adUnitId,
            intAdRequest,
            object : InterstitialAdLoadCallback() {
                override fun onAdLoaded(interstitialAd: InterstitialAd) {
                    // this@AEdit is needed because the callback parameter shadows the activity
                    // field of the same name.
                    this@AEdit.interstitialAd = interstitialAd

                    adRequested = false
                }

                override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                    // The callback has no such property, so this assignment resolves to the
                    // activity's field.
                    interstitialAd = null
                    adRequested = false
                }
            }
        )
        interstitialPending = true
    }

    /**
     * Showing makes the overlay visible; empty text hides the label and other text shows it.
     * Hiding sets only the overlay to gone and leaves the label's visibility as it was.
     */
    private fun setLoading(isShow: Boolean, text: String) {
        if (isShow) {
            if (binding.loadingLayout.visibility == View.GONE) {
                binding.loadingLayout.visibility = View.VISIBLE
            }
            if (text != "") {
                binding.loadingText.visibility = View.VISIBLE
                binding.loadingText.text = text
            } else {
                binding.loadingText.visibility = View.GONE
            }
        } else {
            binding.loadingLayout.visibility = View.GONE
        }
    }

    fun getImageUri(): Uri? {
        return imageUri
    }

    private fun setSavedPath(savedPath: String) {
        this.savedPath = savedPath
    }

    /**
     * Widths are in pixels. Assigning layoutParams back makes each view request a new layout.
     */
    private fun setViewWidths(viewIds: ArrayList<Int>, width: Int) {
        for (id in viewIds) {
            val params = findViewById<View>(id).layoutParams
            params.width = width
            findViewById<View>(id).layoutParams = params
        }
    }

    /**
     * The stored screen width defaults to 200 when absent. Tabs and labels get a third of it and
     * tools get a sixth, using integer division: 1080 gives 360 and 180, and the default gives 66
     * and 33.
     */
    private fun loadSettingsWidths() {
        val res = resources
        var screenWidth = 0
        try {
            val sharedPref =
                PreferenceManager.getDefaultSharedPreferences(applicationContext)
            screenWidth = sharedPref.getInt(res.getString(StringRes.pref_screen_width_key), 200)
        } catch (_: Exception) {
            // Safeguard
        }
        // Widths of the tab buttons and labels
        val tabIds = ArrayList<Int>()
        tabIds.clear()
        tabIds.add(ViewIds.tab_adjust)
        tabIds.add(ViewIds.tab_move)
        tabIds.add(ViewIds.tab_save)
        tabIds.add(ViewIds.label_adjust)
        tabIds.add(ViewIds.label_move)
        tabIds.add(ViewIds.label_save)
        setViewWidths(tabIds, screenWidth / 3)

        // Widths of the flip, zoom, rotate and reset buttons and labels
        val toolIds = ArrayList<Int>()
        toolIds.clear()
        toolIds.add(ViewIds.flip_button_1)
        toolIds.add(ViewIds.flip_button_2)
        toolIds.add(ViewIds.zoom_in_button)
        toolIds.add(ViewIds.zoom_out_button)
        toolIds.add(ViewIds.rotate_button)
        toolIds.add(ViewIds.reset_button)
        toolIds.add(ViewIds.flip_label_1)
        toolIds.add(ViewIds.flip_label_2)
        toolIds.add(ViewIds.zoom_in_label)
        toolIds.add(ViewIds.zoom_out_label)
        toolIds.add(ViewIds.rotate_label)
        toolIds.add(ViewIds.reset_label)
        setViewWidths(toolIds, screenWidth / 6)
    }

    /**
     * The callback is attached before show. Dismissing the ad opens ASave and requests the next
     * ad. Showing or failing to show clears the reference so that the same ad is not shown twice;
     * a failure to show opens nothing.
     */
    private fun showInterstitial() {
        if (interstitialAd != null) {
            interstitialAd!!.fullScreenContentCallback = object : FullScreenContentCallback() {
                override fun onAdDismissedFullScreenContent() {
                    openSaveActivity(false)
                    interstitialAd = null
                    loadInterstitial(
                        getString(StringRes.ad_edit_inter_id)
                    )
                }

                override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                    // Called when ad fails to show.
                    interstitialAd = null
                }

                override fun onAdShowedFullScreenContent() {
                    // Called when ad is shown.
                    interstitialAd = null
                }
            }
            if (interstitialAd != null) {
                interstitialAd!!.show(this)
            }
        }
    }

    /**
     * The busy guard drops a second tap while a save is running. The previous export bitmap is
     * recycled, and the flags are reset before launch so that values from an earlier save cannot
     * affect this one. The timeout is posted last.
     */
    private fun startSave() {
        if (busy) return

        busy = true
        state = STATE_PROCESSING

        // release bitmap immediately (safe)
        try {
            recycleBitmap(bitmap)
        } catch (_: Exception) {
        }

        try {
            // set flags on UI / main thread
            saveFinished = false
            cancelled = false
            // launch coroutine on Main dispatcher
            scope.launch {
                // saveImageSuspend runs on IO internally
                saveImageSuspend()
            }
        } catch (_: Exception) {
            // starting the coroutine failed -> fallback / recover state
            resetState()
        }

        // create the save timeout and post it on the main thread
        createSaveTimeoutTask()
        saveTimeoutTask?.let {
            try {
                // saveTimeoutSeconds 20 gives 20000 ms before onSaveTimeout runs.
                handler.postDelayed(it, saveTimeoutSeconds * 1000L)
            } catch (_: Exception) {
            }
        }
    }

    /**
     * Hides the overlay and passes the share URI and the rating request under their extra keys.
     * The result comes back as REQUEST_SAVE.
     */
    private fun openSaveActivity(askRating: Boolean) {
        setLoading(false, "")
        val intent = Intent(
            applicationContext, ASave::class.java
        )
        intent.putExtra("SEND_IMAGE_URI", shareUri)
        intent.putExtra("SEND_AKE_RATING", askRating)
        startActivityForResult(intent, REQUEST_SAVE)
        overridePendingTransition(AnimRes.activity_enter, AnimRes.activity_exit)
    }

    /**
     * Shows the load error toast, releases memory and opens the picker; op is not read.
     */
    private fun resetAndPickImage(op: Int) {
        System.gc()
        AppUtils.showToast(applicationContext, getString(StringRes.load_error))
        AppUtils.releaseMemory(applicationContext)
        startPicker()
    }

    /**
     * Adds CALL_TOP set to true and finishes, so this editor leaves the back stack.
     */
    private fun returnToTop() {
        val newIntent = Intent(applicationContext, ATop::class.java)
        newIntent.putExtra("CALL_TOP", true)
        startActivity(newIntent)
        finish()
    }

    /**
     * Receiving activity result
     */
    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        intent: Intent?
    ) {
        super.onActivityResult(requestCode, resultCode, intent)
        // A non-OK return from ASave shows the adjust panel again, rereads the count and rating
        // preferences, resets state and stays. An OK result falls through to returnToTop.
        if (requestCode == REQUEST_SAVE) {
            if (resultCode != RESULT_OK) {
                if (selectedTab == ViewIds.tab_adjust) {
                    setPanelVisible(false)
                }
                val sharedPref =
                    PreferenceManager.getDefaultSharedPreferences(applicationContext)
                try {
                    photoCount = sharedPref.getInt(getString(StringRes.pref_save_count_key), 0)
                    ratingEnabled = sharedPref.getBoolean(getString(StringRes.pref_rating_key), true)
                } catch (_: Exception) {
                }
                resetState()
                return
            }
        } else {
            // Request codes other than the two picker codes are ignored.
            if (requestCode != REQUEST_PICK && requestCode != REQUEST_GET_CONTENT) {
                return
            }
            if (resultCode == RESULT_OK && intent != null) {
                var outputFileUri: Uri? = null
                if (intent.data != null) {
                    outputFileUri = intent.data
                } else {
                    // Without intent data, the URI falls back to the pictureUri key in this
                    // activity's private getPreferences file, with "" as the default.
                    outputFileUri = Uri.parse(getPreferences(MODE_PRIVATE).getString("pictureUri", ""))
                }
                if (outputFileUri == null) {
                    showRetryDialog()
                    return
                }
                loadImageFromUri(outputFileUri)
                return
            }
            // A cancelled pick leaves for ATop only when no image has loaded yet. With an image on
            // screen, or with any other result code, the editor stays.
            if (resultCode != RESULT_CANCELED || graffitiView != null) {
                return
            }
        }
        returnToTop()
    }

    /**
     * key press event
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Back is always consumed. It opens the exit dialog only in STATE_IDLE, so pressing back
        // during a save does nothing; other keys report false.
        when (keyCode) {
            KeyEvent.KEYCODE_BACK -> {
                if (state == STATE_IDLE) {
                    showExitDialog(DIALOG_EXIT)
                }
                return true
            }
        }
        return false
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        // isResumed is set here and cleared in onStop rather than onPause, so a paused but still
        // visible editor counts as resumed.
        isResumed = true
    }

    override fun onStop() {
        isResumed = false
        super.onStop()
    }

    override fun onDestroy() {
        // Pending loads, saves and timeouts end here, so none acts on the destroyed activity.
        scope.cancel()
        handler.removeCallbacksAndMessages(null)
        adView?.destroy()
        recycleBitmap(bitmap)
        bitmap = null
        if (graffitiView != null) {
            // The view's own resources are released, and the layout is emptied and nulled;
            // setEditViewSize needs that layout and fails with !! once it is null.
            graffitiView!!.release()
        }
        graffitiLayout?.removeAllViews()
        graffitiLayout = null
        // Clear images, backgrounds and listeners to avoid memory leaks.
        try {
            // Walks the whole view tree from the root to drop drawables, backgrounds and
            // listeners. Failures are ignored so that super.onDestroy still runs.
            clearViews(findViewById(ViewIds.activity_aedit))
        } catch (e: Exception) {
            // Safeguard
        }
        System.gc()
        super.onDestroy()
    }

    /**
     * Get output file object of photos
     */
    private fun getOutputFile(name: String?): File {
        // Prefers Pictures/ followed by the folder_name resource under public storage, then the
        // same folder at the storage root. If neither exists, it creates the Pictures one with
        // mkdir, which makes only the last level, and returns a file there in either case.
        var path = Environment.getExternalStoragePublicDirectory(
            Environment.DIRECTORY_PICTURES
        ).path + "/" + getString(StringRes.folder_name)
        val folder = File(path)
        if (folder.exists()) {
            return File(path, name)
        }
        path = Environment.getExternalStorageDirectory().path + "/" + getString(StringRes.folder_name)
        if (File(path).exists()) {
            return File(path, name)
        }
        if (!folder.exists()) {
            folder.mkdir()
        }
        return File(folder, name)
    }

    override fun onClick(v: View) {
        val resId = v.id
        // Every tap is ignored during a save, including the back button and tool buttons.
        if (state == STATE_BUSY || state == STATE_PROCESSING) return
        if (resId == ViewIds.back_button) {
            showExitDialog(DIALOG_EXIT)
        } else if (resId == ViewIds.tab_adjust) {
            // Re-selecting the current tab does nothing. Otherwise the current panel animates out,
            // the new one animates in, the tab is highlighted and the view switches modes.
            if (currentPanel == ViewIds.panel_adjust) {
                return
            }
            toggleLayout(currentPanel, View.GONE)
            currentPanel = ViewIds.panel_adjust
            toggleLayout(ViewIds.panel_adjust, View.VISIBLE)
            selectTab(ViewIds.tab_adjust, ViewIds.label_adjust)
            if (graffitiView == null) return
            // The adjust tab turns off move touches, blur and compare; the move tab below differs
            // by setting the menu flag false and enabling move touches.
            graffitiView!!.setMenuGone(true)
            graffitiView!!.setTouchMove(false)
            graffitiView!!.setBlurMode(false)
            if (graffitiView == null) return
            graffitiView!!.setCompareMode(false)
        } else if (resId == ViewIds.tab_move) {
            if (currentPanel == ViewIds.panel_move) {
                return
            }
            toggleLayout(currentPanel, View.GONE)
            currentPanel = ViewIds.panel_move
            toggleLayout(ViewIds.panel_move, View.VISIBLE)
            selectTab(ViewIds.tab_move, ViewIds.label_move)
            if (graffitiView == null) return
            graffitiView!!.setMenuGone(false)
            graffitiView!!.setTouchMove(true)
            graffitiView!!.setBlurMode(false)
            if (graffitiView == null) return
            graffitiView!!.setCompareMode(false)
        } else if (resId == ViewIds.tab_save) {
            if (graffitiView != null) {
                // The view is reset before startSave, which reads the export bitmap from it.
                graffitiView!!.resetView()
                startSave()
            }
        } else if (resId == ViewIds.reset_alpha_button) {
            graffitiView?.resetTint()
            // Each reset restores the view's value and then moves the matching slider, whose
            // listener sends the new progress to the view again.
            setSeekBarProgress(1)
        } else if (resId == ViewIds.reset_brightness_button) {
            graffitiView?.resetBrightness()
            setSeekBarProgress(2)
        } else if (resId == ViewIds.reset_saturation_button) {
            graffitiView?.resetWarmth()
            setSeekBarProgress(3)
        } else if (resId == ViewIds.reset_contrast_button) {
            graffitiView?.resetContrast()
            setSeekBarProgress(4)
        } else if (resId == ViewIds.reset_hue_button) {
            graffitiView?.resetWarmth()
            setSeekBarProgress(5)
        } else if (resId == ViewIds.flip_button_1 || resId == ViewIds.flip_label_1) {
            graffitiView?.setFlip(1)
        } else if (resId == ViewIds.flip_button_2 || resId == ViewIds.flip_label_2) {
            graffitiView?.setFlip(2)
        } else if (resId == ViewIds.zoom_in_button || resId == ViewIds.zoom_in_label) {
            // Zoom in and zoom out pass fixed factors of 1.2 and 0.8.
            graffitiView?.setMoveZoom(1.2f)
        } else if (resId == ViewIds.zoom_out_button || resId == ViewIds.zoom_out_label) {
            graffitiView?.setMoveZoom(0.8f)
        } else if (resId == ViewIds.rotate_button || resId == ViewIds.rotate_label) {
            graffitiView?.rotateImage()
        } else if (resId == ViewIds.reset_button || resId == ViewIds.reset_label) {
            graffitiView?.resetView()
        }
    }

    /**
     * Maps 1 to alpha, 2 to brightness, 3 to saturation, 4 to contrast and 5 to hue. An unknown
     * number keeps the alpha id but takes the midpoint branch. Alpha goes to 0 and every other
     * slider goes to max / 2; with a max of 100, brightness lands on 50, which its listener turns
     * into 0. A changed progress fires the slider's listener.
     */
    fun setSeekBarProgress(toolNum: Int) {
        var barId = ViewIds.seekbar_alpha
        if (toolNum == 1) {
            barId = ViewIds.seekbar_alpha
        } else if (toolNum == 2) {
            barId = ViewIds.seekbar_brightness
        } else if (toolNum == 3) {
            barId = ViewIds.seekbar_saturation
        } else if (toolNum == 4) {
            barId = ViewIds.seekbar_contrast
        } else if (toolNum == 5) {
            barId = ViewIds.seekbar_hue
        }
        if (toolNum != 1) {
            val bar = findViewById<SeekBar>(barId)
            bar.progress = bar.max / 2
        } else {
            findViewById<SeekBar>(barId).progress = 0
        }
    }

    // Hides the adjust panel when true, shows it when false.
    fun setPanelVisible(isVisible: Boolean) {
        // Sets visibility directly with no animation, unlike toggleLayout.
        val panelLayout: View = findViewById(ViewIds.panel_adjust)
        if (isVisible) {
            panelLayout.visibility = View.GONE
        } else {
            panelLayout.visibility = View.VISIBLE
        }
    }

    // A finger down on the image (adjust tab) hides the adjust panel; release shows it again.
    fun onImageTouch(down: Boolean) {
        setPanelVisible(down)
    }

    /**
     * Sizes in pixels. graffitiLayout must still be set; after onDestroy nulls it, the !! throws.
     */
    fun setEditViewSize(w: Int, h: Int) {
        val layout = graffitiLayout!!
        val params = layout.layoutParams
        params.width = w
        params.height = h
        layout.layoutParams = params
    }

    /**
     * Depth-first, clearing the children before the listeners of the view itself. childCount is
     * read once before the loop.
     */
    private fun clearViews(v: View) {
        if (v is ImageView) {
            v.setImageDrawable(null)
            v.contentDescription = null
        }
        v.background = null
        if (v is ViewGroup) {
            val childCount = v.childCount
            var i = 0
            while (i < childCount) {
                clearViews(v.getChildAt(i))
                i++
            }
        }
        v.setOnClickListener(null)
        v.setOnLongClickListener(null)
        v.setOnKeyListener(null)
    }

    private var imageUri: Uri? = null

    /**
     * The request codes tell the results in onActivityResult apart, and the state values only need
     * to be distinct from each other.
     */
    companion object {
        // Activity request code
        private const val REQUEST_PICK = 111
        private const val REQUEST_GET_CONTENT = 112
        private const val REQUEST_SAVE = 222

        // Dialog ID
        private const val DIALOG_EXIT = 22

        // Output file format
        private val FORMAT_JPEG: CompressFormat = CompressFormat.JPEG
        private val FORMAT_PNG: CompressFormat = CompressFormat.PNG

        // Activity state
        private const val STATE_IDLE = 12
        private const val STATE_PROCESSING = 13
        private const val STATE_BUSY = 14
    }
}

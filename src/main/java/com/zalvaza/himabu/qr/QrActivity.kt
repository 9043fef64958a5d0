/*
 * Shows the signed-in user's own QR code for sharing, and reads other QR codes from the camera or
 * from a gallery image. A two-page pager switches between these. The first page shows the
 * generated code with an avatar icon and share buttons. When the pager settles on the second page,
 * the activity requests permission and opens the camera preview. Frame callbacks are attached only
 * while the camera page is selected, and they are throttled so that one decode runs at a time.
 * Every decoded text goes through handleQrResult, which stops the camera and then either opens a
 * URL or looks the text up on the server; the failure paths reopen the camera afterwards.
 */
package com.zalvaza.himabu.qr

import android.content.Intent
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.LayerDrawable
import android.hardware.Camera
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.core.graphics.ColorUtils
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import app.imageloader.drawable.TipDrawable
import app.qr.util.LogConfig
import app.qr.util.QrCodec
import com.bralevio.himabuThai.R
import com.zalvaza.himabu.DeviceInfo
import com.zalvaza.himabu.FileManager
import com.zalvaza.himabu.api.error.ErrorAction
import com.zalvaza.himabu.api.error.ServerError
import com.zalvaza.himabu.base2.BaseActivity
import com.zalvaza.himabu.format.buildUserStatus
import com.zalvaza.himabu.interactor.AccountRepository
import com.zalvaza.himabu.school.SchoolTypeConfig
import com.zalvaza.himabu.share.ShareContent
import com.zalvaza.himabu.share.ShareController
import com.zalvaza.himabu.share.SnsApp
import com.zalvaza.himabu.util.ImagePicker
import com.zalvaza.himabu.util.PermissionHelper
import com.zalvaza.himabu.util.PermissionHelper.PermissionGroup
import com.zalvaza.himabu.util.loadUserAvatar
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import jp.bralevio.android.utils.view.CameraPreview
import jp.bralevio.android.utils.view.RxAlertDialog
import jp.bralevio.android.utils.view.color
import jp.bralevio.android.utils.view.dpToPx
import jp.bralevio.android.utils.view.getTintedDrawable
import jp.bralevio.android.utils.view.onThrottledClick as setOnClickAction
import jp.bralevio.android.utils.view.onThrottledClick as setOnThrottledClickListener
import kotlinx.android.synthetic.main.activity_qr.*
import org.koin.android.ext.android.inject

class QrActivity : BaseActivity() {

    //region inject variables

    private val deviceInfo by inject<DeviceInfo>()

    private val fileStore by inject<FileManager>()

    private val schoolSystem by inject<SchoolTypeConfig>()

    private val snsShare by inject<ShareController>()

    private val userInteractor by inject<AccountRepository>()

    //endregion

    /**
     * true if the camera preview is enabled.
     */
    private var cameraEnabled = false

    /**
     * The handler of a media picked from an album.
     */
    private var mediaChooser: ImagePicker? = null

    /**
     * true until the camera preview has been opened for the first time.
     */
    private var overlayVisible = true

    /**
     * Number of camera frames skipped since the last decoding started.
     */
    private var pictureSequence: Int = 0

    /**
     * true while an image picked from the gallery is being decoded.
     */
    private var pickingImage: Boolean = false

    /**
     * An active [Disposable] of a decoding task from a camera frame.
     */
    private var decodeDisposable: Disposable? = null

    /**
     * Looked up with findViewById on each access instead of being cached.
     */
    private val cameraPreviewView: CameraPreview get() = findViewById(R.id.cameraPreview)

    //region activity status

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_qr)

        setupHeader()

        setupTabs()

        setupShareButtons()

        // Generation runs asynchronously, so imageQr stays empty until the encoded bitmap arrives
        // on the main thread.
        generateQrCode()

        bindUserInfo()

        updateReadTipView()

        updateBackground()

        updateQrDescription()
    }

    override fun onResume() {
        super.onResume()

        // pickingImage stops the camera from reopening while a picked gallery image is still being
        // decoded. cameraEnabled stays false until the permission is granted, so the camera is
        // never opened here before that.
        if (!pickingImage && cameraEnabled) {
            startCameraPreview()
        }
    }

    override fun onDestroy() {
        // decodeDisposable is never passed to addDisposable, so the in-flight frame decode must be
        // disposed here explicitly.
        decodeDisposable?.dispose()
        decodeDisposable = null
        super.onDestroy()
    }

    //endregion

    //region activity result handlers

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Forwarded so the picker started by launchMediaChooser can receive its result;
        // mediaChooser is null when no pick is pending.
        this.mediaChooser?.onActivityResult(requestCode, resultCode, data)

        super.onActivityResult(requestCode, resultCode, data)
    }

    //endregion

    //region background process handlers

    private fun handleMediaPaths(result: ImagePicker.PickResult) {
        // The picker is single-use; clearing it stops later activity results from being routed to
        // it.
        mediaChooser = null

        // Only the first picked path is decoded; an empty pick does nothing.
        val imagePath = result.imagePaths.firstOrNull()

        if (imagePath != null) {
            pickingImage = true

            // Decoding runs on the io scheduler. Any error, including an image with no QR code,
            // shows the no-QR dialog, whose dismissal reopens the camera.
            val disposable = QrCodec.decodeUri(contentResolver, Uri.parse(imagePath))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doAfterTerminate { pickingImage = false }
                    .subscribe(this::handleQrResult, { showNoQrDialog() })

            addDisposable(disposable)
        }
    }

    private fun handleQrResult(text: String) {
        if (LogConfig.level >= 2) {
            Log.d("${LogConfig.tag}.${LogConfig.tagFor(this)}", "${Thread.currentThread().name} qr found: $text")
        }

        // Stopping first means no further frames reach decodeCameraFrame while the result is
        // handled; each path that wants scanning again calls startCameraPreview.
        stopCameraPreview()

        when {
            isWebOrAppUrl(text) -> navigator.openUrl(text)

            else -> {
                progressDialogManager.showMessageRes(R.string.common_loading)

                // doFinally dismisses the loading dialog on success, on error and on disposal
                // alike.
                addDisposable(api.getUserFromQr(text)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .doFinally { progressDialogManager.dismissDialog() }
                        .subscribe(
                                { response ->
                                    val user = response.user

                                    // A response without a user opens nothing and leaves the
                                    // camera stopped.
                                    if (user != null) {
                                        navigator.openUserProfile(user)
                                    }
                                },
                                { e ->
                                    if (ServerError.getErrorType(e) == ServerError.UserNotFound) {
                                        showInvalidQrDialog()
                                    } else {
                                        showErrorDialog(e, ErrorAction.Default, null) { startCameraPreview() }
                                    }
                                }
                        ))
            }
        }
    }

    //endregion

    //region private functions

    private class QrPagerAdapter(private val resources: Resources) : PagerAdapter() {

        /** An ordered list of string resource IDs for the tabs page title. */
        private val titles = listOf(R.string.qr_my_code, R.string.qr_read)

        /**
         * Returns the view for displaying data in the [position].
         */
        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            // Pages are not created here; the pager's own layout children are returned by index.
            // Position 0 must therefore be the share page and position 1 the scan page, matching
            // titles and isCameraPage.
            return container.getChildAt(position)
        }

        /**
         * Returns the title for displaying in the tabs in the [position].
         */
        override fun getPageTitle(position: Int): CharSequence? {
            return resources.getString(titles[position])
        }

        /**
         * Returns true if the camera preview is represented at [position].
         */
        fun isCameraPage(position: Int): Boolean {
            // Position 1 pairs with qr_read in titles, so changing the page order means updating
            // both.
            return (position == 1)
        }

        override fun isViewFromObject(view: View, obj: Any) = (view == obj)

        /**
         * Two pages, one per entry in titles.
         */
        override fun getCount() = titles.size
    }

    /**
     * Sets up the header with the title.
     */
    private fun setupHeader() {
        setUpToolbar(elevation = 0f)
        setTitle(R.string.qr)
    }

    private fun setupTabs() {
        val pagerAdapter = QrPagerAdapter(resources)

        pager.adapter = pagerAdapter

        tabLayout.setupWithViewPager(pager)

        pager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                // Fade the page backgrounds while swiping between the tabs.
                val overlayAlpha = (positionOffset.takeIf { !pagerAdapter.isCameraPage(position) } ?: 1.0f)
                // Alpha is (1 - overlayAlpha) * 255. On page 0, offset 0 gives 255 and offset 0.5
                // gives 127. On the camera page overlayAlpha is forced to 1, which gives 0, a
                // fully transparent background.
                val backgroundColor = ColorUtils.setAlphaComponent(color(R.color.bg), ((1.0f - overlayAlpha) * 255f).toInt())

                layoutQrShare.setBackgroundColor(backgroundColor)
                viewQrScanPageOverlay.setBackgroundColor(backgroundColor)
            }

            override fun onPageSelected(position: Int) {
                // Swaps the frame callback so that decoding happens only while the camera page is
                // selected.
                setupPreviewCallback(pagerAdapter, position)
            }

            override fun onPageScrollStateChanged(state: Int) {
                // Once the pager settles on the camera page, ask the camera permission.
                if (!cameraEnabled && state == ViewPager.SCROLL_STATE_IDLE && pagerAdapter.isCameraPage(pager.currentItem)) {
                    // Asked each time the pager comes to rest on the camera page until the
                    // permission is granted; the result decides between starting the preview and
                    // returning to page 0.
                    PermissionHelper.requestPermissions(this@QrActivity, PermissionGroup.MEDIA_CHOOSER) { updateCameraState(it) }
                }
            }
        })

        // ViewPager does not call onPageSelected for the initial page, so the callback state for
        // page 0 (no decoding) is set here.
        setupPreviewCallback(pagerAdapter, 0)
    }

    private fun setupShareButtons() {
        // The plain share button passes null instead of a specific SnsApp.
        buttonQrShare.setOnThrottledClickListener { shareQrCode(null) }
        buttonQrShareTwitter.setOnThrottledClickListener { shareQrCode(SnsApp.TWITTER) }
        buttonQrShareLine.setOnThrottledClickListener { shareQrCode(SnsApp.LINE) }
        buttonQrShareInstagram.setOnThrottledClickListener { shareQrCode(SnsApp.INSTAGRAM) }
        // Picked images are decoded through handleMediaPaths.
        buttonOpenGallery.setOnClickAction { launchMediaChooser() }
    }

    private fun generateQrCode() {
        addDisposable(userInteractor.getUserQrCode()
                .subscribeOn(Schedulers.io())
                .map {
                    // Encoded at 200 dp on the io thread. The !! turns a null result into an
                    // exception inside map, and that exception reaches showError.
                    val qrBitmap = QrCodec.encode(it, dpToPx(200f), Color.BLACK, 0, QrCodec.ErrorCorrection.High)!!

                    // The bitmap goes to overlayIcon, and map then emits that same object.
                    drawQrWithIcons(qrBitmap)

                    qrBitmap
                }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        { imageQr.setImageBitmap(it) },
                        { error -> showError(error) }
                ))
    }

    private fun drawQrWithIcons(qrBitmap: Bitmap) {
        val caseDrawable = getTintedDrawable(R.drawable.bg_oval_white)
        val iconDrawable = getTintedDrawable(R.drawable.img_avatar_alpaca)

        // Layer 0 is the white oval and layer 1 the avatar, so the avatar is drawn on top.
        val iconDrawableArray = listOf(caseDrawable, iconDrawable).toTypedArray()

        val layer = LayerDrawable(iconDrawableArray)

        val margin = dpToPx(2f)

        // Insets only the avatar layer by 2 dp on every side, leaving the oval's edge visible
        // around it.
        layer.setLayerInset(1, margin, margin, margin, margin)

        QrCardRenderer.overlayIcon(qrBitmap, layer)
    }

    /**
     * Binds a user info to labels and icon.
     */
    private fun bindUserInfo() {
        val user = account.currentUser

        // A null user shows common_no_select in both labels.
        textTitle.text = user?.nickname ?: getString(R.string.common_no_select)

        textSubTitle.text = when (user) {
            null -> getString(R.string.common_no_select)
            else -> buildUserStatus(resources, user, schoolSystem, user.schoolType(), user.schoolGrade(), user.prefecture)
        }

        imageLoader.loadUserAvatar(imageIcon, user)
    }

    private fun updateBackground() {
        // Takes viewQr, a view of the inflated layout, so it must run after setContentView.
        layoutQrScan.background = BubbleHighlightDrawable(
                resources.color(R.color.bg_qr_overlay),
                resources.color(R.color.white),
                resources.dpToPx(16f),
                resources.dpToPx(3f),
                viewQr
        )
    }

    private fun updateReadTipView() {
        viewQrTip.background = TipDrawable(color(R.color.white), TipDrawable.Position.Bottom, dpToPx(12f))
    }

    private fun updateQrDescription() {
        textDescription.setText(R.string.qr_share)
    }

    /**
     * Starts the camera preview if the permission is granted, otherwise goes back to the first tab.
     */
    private fun updateCameraState(enabled: Boolean) {
        // Stored so that onResume and the scroll listener know whether the permission was granted.
        cameraEnabled = enabled

        if (cameraEnabled) {
            startCameraPreview()
        } else {
            // On denial, animates back to the share page instead of leaving the camera page
            // without a preview.
            pager.setCurrentItem(0, true)
        }
    }

    private fun showNoQrDialog() {
        // Any dismissal restarts the camera, including a tap on the positive button, whose own
        // listener is null.
        AlertDialog.Builder(this)
                .setMessage(R.string.qr_image_has_no_qr)
                .setPositiveButton(R.string.common_got_it, null)
                .setOnDismissListener { startCameraPreview() }
                .show()
    }

    private fun showInvalidQrDialog() {
        // Not cancelable, so OK closes it. Its success reopens the camera, and an error is
        // ignored.
        addDisposable(RxAlertDialog(this, messageRes = R.string.qr_invalid, positiveRes = R.string.common_ok, cancelable = false)
                .toSingle()
                .subscribe({
                    startCameraPreview()
                }, {
                    // DO NOTHING
                }))
    }

    private fun launchMediaChooser() {
        // Kept in mediaChooser so that onActivityResult can route the result back.
        val chooser = ImagePicker(this, deviceInfo, fileStore, ::handleMediaPaths)

        chooser.pickQrImage()

        mediaChooser = chooser
    }

    /**
     * Only the prefix is checked; the rest of the text is not examined.
     */
    private fun isWebOrAppUrl(text: String): Boolean = listOf("https://", "http://", "himabu://").filter { text.startsWith(prefix = it) }.isNotEmpty()

    /**
     * Opens the camera and starts the preview.
     */
    private fun startCameraPreview() {
        // The overlay covers the preview at full alpha only until the first successful open; later
        // calls reopen the camera without it.
        if (overlayVisible) {
            viewCameraPreviewOverlay.alpha = 1.0f
        }

        // On success the overlay fades out over 500 ms once. On error, overlayVisible stays true,
        // so the next attempt shows the overlay again.
        addDisposable(cameraPreviewView.openCamera(false).subscribe({
            if (overlayVisible) {
                viewCameraPreviewOverlay.animate().setDuration(500).alpha(0f)
            }

            overlayVisible = false
        }, { error ->
            showError(error)
        }))
    }

    /**
     * Destroys the camera instance.
     */
    private fun stopCameraPreview() {
        cameraPreviewView.destroyCamera()
    }

    /**
     * Set as the preview callback in [setupPreviewCallback].
     *
     * @param camera the camera instance which the [data] comes from.
     * @param data the camera frame.
     */
    private fun decodeCameraFrame(camera: Camera, data: ByteArray) {
        // The counter climbs from 0 to 35 over 35 skipped frames, and the 36th frame decodes and
        // resets it. At most one frame in 36 is decoded.
        if (pictureSequence < 35) {
            pictureSequence++
            return
        }

        // A null or already disposed subscription lets the frame through.
        if (decodeDisposable?.isDisposed == false) {
            // It's processing another camera frame, we skip this frame.
            return
        }

        if (LogConfig.level >= 2) {
            Log.d("${LogConfig.tag}.${LogConfig.tagFor(this)}", "${Thread.currentThread().name} decoding frame")
        }

        // The preview size is read for each frame so that width and height describe the raw data
        // buffer.
        val params = camera.parameters

        val dimension = params.previewSize

        // Empty texts are filtered out. doOnTerminate clears decodeDisposable on success, error or
        // empty completion, which reopens the check above. Failures are only logged, so scanning
        // continues.
        decodeDisposable = QrCodec.decodeBytes(data, dimension.width, dimension.height)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .filter(String::isNotEmpty)
                .doOnTerminate { decodeDisposable = null }
                .subscribe(this::handleQrResult, {
                    if (LogConfig.level >= 2) {
                        Log.d("${LogConfig.tag}.${LogConfig.tagFor(this)}", "${Thread.currentThread().name} Get QR text fails: $it")
                    }
                })

        // Reset only once a decode starts. A frame skipped because a decode is busy leaves the
        // counter at 35, so the next frame tries again.
        pictureSequence = 0
    }

    private fun setupPreviewCallback(pagerAdapter: QrPagerAdapter, position: Int) {
        // takeIf yields null off the camera page, which clears the callback.
        cameraPreviewView.onPreview = ::decodeCameraFrame.takeIf { pagerAdapter.isCameraPage(position) }
    }

    private fun shareQrCode(app: SnsApp?) {
        // Ignores share taps while tapThrottle reports busy.
        if (tapThrottle.isThrottled()) {
            return
        }

        val user = account.currentUser

        // With no signed-in user, nothing is shared.
        if (user != null) {
            renderShareCard()?.let {
                snsShare.shareContent(this, ShareContent.UserBitmapShareContent(user, it), app)
            }
        }
    }

    // Null, so nothing is shared, until both the QR image and the avatar have loaded.
    private fun renderShareCard(): Bitmap? = QrCardRenderer.renderCard(
            this,
            textTitle.text,
            textSubTitle.text,
            getString(R.string.qr_shared),
            imageQr.drawable,
            imageIcon.drawable
    )

//endregion

}

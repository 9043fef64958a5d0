/*
 * Shows a legacy android.hardware.Camera preview in a single child SurfaceView, scales it to cover
 * the view while keeping the preview's aspect ratio, and passes each preview frame to onPreview. A
 * caller subscribes to openCamera, which opens the back camera or the next camera id on an io
 * thread. On the main thread it then stores the camera, binds it to the surface and starts the
 * preview. The surface callbacks keep the camera in step with the surface: creation binds a camera
 * that is already open, a change restarts the preview with a newly chosen size, and destruction
 * releases the camera, after which openCamera must be called again.
 */
package jp.bralevio.android.utils.view

import android.content.Context
import android.hardware.Camera
import android.util.AttributeSet
import android.util.Log
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.ViewGroup
import io.reactivex.Completable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit
import app.qr.util.LogConfig

class CameraPreview @JvmOverloads constructor(context: Context,
                                              attrs: AttributeSet? = null) : ViewGroup(context, attrs) {

    private val surfaceView: SurfaceView
    private val surfaceHolder: SurfaceHolder

    /**
     * Blocks a second openCamera while one is in flight, and doFinally clears it after success,
     * error or disposal.
     */
    private var initializing: Boolean = false
    private var camera: Camera? = null
    /**
     * The id passed to Camera.open for the current camera. nextCameraId counts from it, so it
     * stays null until the first successful open.
     */
    private var currentCameraId: Int? = null
    /**
     * Chosen by startPreview in the camera's own width and height. onLayout lays out nothing while
     * it is null.
     */
    private var previewSize: Camera.Size? = null
    /**
     * True only between surfaceCreated and surfaceDestroyed, and bindCamera does nothing while it
     * is false.
     */
    private var surfaceReady: Boolean = false
    private var cameraCount: Int = 0
    /**
     * The last back-facing index found by getCameraInfo. It is null when no camera faces back, and
     * then openCamera(false) fails.
     */
    private var backCameraId: Int? = null

    /**
     * Wraps from the last id back to the first: with 2 cameras and currentCameraId 1 this gives (1
     * + 1) % 2 = 0. It is null before any open succeeds or when no camera exists.
     */
    private val nextCameraId: Int?
        get() {
            if (cameraCount > 0 && this.currentCameraId != null) {
                return (this.currentCameraId!! + 1) % this.cameraCount
            }
            return null
        }

    /**
     * Called with each frame while the camera stays bound. destroyCamera clears the camera's
     * callback, so no frames arrive after it.
     */
    var onPreview: ((camera: Camera, data: ByteArray) -> Unit)? = null

    init {
        surfaceView = SurfaceView(context)
        surfaceHolder = surfaceView.holder
        getCameraInfo()
        addView(surfaceView)
        surfaceHolder.addCallback(object : SurfaceHolder.Callback {
            override fun surfaceCreated(holder: SurfaceHolder) {
                if (LogConfig.level >= 2) {
                    Log.d("${LogConfig.tag}.${LogConfig.tagFor(this@CameraPreview)}",
                            "${Thread.currentThread().name} surfaceCreated")
                }
                // Set before binding, because bindCamera returns early while this flag is false.
                surfaceReady = true
                camera?.let {
                    bindCamera(it)
                }
            }

            override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
                if (LogConfig.level >= 2) {
                    Log.d("${LogConfig.tag}.${LogConfig.tagFor(this@CameraPreview)}",
                            "${Thread.currentThread().name} surfaceChanged")
                }
                // The running preview is stopped first, so startPreview can change the preview
                // size and start again.
                camera?.stopPreview()
                startPreview()
            }

            override fun surfaceDestroyed(holder: SurfaceHolder) {
                // With the camera released, a later surfaceCreated finds camera null and binds
                // nothing, so openCamera has to be called again.
                surfaceReady = false
                destroyCamera()
            }
        })
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS)
    }

    private fun getCameraInfo() {
        this.cameraCount = Camera.getNumberOfCameras()
        val cameraInfo = Camera.CameraInfo()
        // A later back-facing camera overwrites an earlier one, so the highest back-facing index
        // wins.
        for (i in 0 until cameraCount) {
            Camera.getCameraInfo(i, cameraInfo)
            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                this.backCameraId = i
            }
        }
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        // Returns early on a zero-sized layout or before a preview size exists; startPreview
        // requests layout once it has a size.
        val width = (r - l).takeIf { it > 0 } ?: return
        val height = (b - t).takeIf { it > 0 } ?: return

        // The preview is rotated by 90 degrees, so its width and height are swapped.
        val previewWidth = this.previewSize?.height?.takeIf { it > 0 } ?: return
        val previewHeight = this.previewSize?.width?.takeIf { it > 0 } ?: return

        val child = getChildAt(0)

        // Center the child SurfaceView within the parent.
        if (width * previewHeight < height * previewWidth) {
            val scaledChildWidth = previewWidth * height / previewHeight
            child.layout(
                    (width - scaledChildWidth) / 2, 0,
                    (width + scaledChildWidth) / 2, height)
        } else {
            val scaledChildHeight = previewHeight * width / previewWidth
            child.layout(
                    0, (height - scaledChildHeight) / 2,
                    width, (height + scaledChildHeight) / 2)
        }
    }

    /**
     * Takes whatever size the parent allows, falling back to the suggested minimum. The child is
     * never measured here and is only placed in onLayout.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = resolveSize(suggestedMinimumWidth, widthMeasureSpec)
        val height = resolveSize(suggestedMinimumHeight, heightMeasureSpec)
        setMeasuredDimension(width, height)
    }

    private fun startPreview() {
        val camera = this.camera ?: return
        val params = camera.parameters ?: return

        val sizes = params.supportedPreviewSizes
        // Sized against this view, not the surface. A view with zero width or height sets
        // previewSize to null, and the preview is not started.
        this.previewSize = getOptimalPreviewSize(sizes, this.width, this.height)
        val previewSize = this.previewSize ?: return

        if (LogConfig.level >= 2) {
            Log.d("${LogConfig.tag}.${LogConfig.tagFor(this)}",
                    "${Thread.currentThread().name} startPreview")
        }
        params.setPreviewSize(previewSize.width, previewSize.height)
        val focusModes: List<String>? = params.supportedFocusModes
        // Continuous-picture focus is set only when the camera lists it, so other cameras keep
        // their default mode.
        if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            params.focusMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE
        }
        // Parameters are written while the preview is stopped, because the preview size must not
        // change while a preview runs.
        camera.parameters = params

        bindCamera(camera)
        camera.startPreview()

        // onLayout depends on the new previewSize, so layout is requested after the size changes.
        requestLayout()
    }

    fun destroyCamera() {
        if (LogConfig.level >= 2) {
            Log.d("${LogConfig.tag}.${LogConfig.tagFor(this)}",
                    "${Thread.currentThread().name} destroyCamera")
        }
        camera?.stopPreview()
        camera?.setPreviewCallback(null)
        camera?.release()
        camera = null
    }

    fun openCamera(toNextCamera: Boolean): Completable {
        // A call made while an open is in progress fails at once, so two cameras are never opened
        // together.
        if (initializing) {
            return Completable.error(IllegalStateException("camera is initializing"))
        }
        val cameraId: Int? = if (toNextCamera) nextCameraId else backCameraId
        if (cameraId == null) {
            return Completable.error(IllegalStateException("no camera found with id=$cameraId"))
        }
        initializing = true

        // The current camera is released before the next Camera.open, which throws while a camera
        // is still held, so the view shows no preview until the new one succeeds.
        destroyCamera()

        // Nothing runs until the result is subscribed. The blocking open runs on an io thread, and
        // the result is handled on the main thread, where view state is changed.
        // Holds an opened camera until it is handed over, so disposal before then releases it.
        var opened: Camera? = null
        // The 200 ms delay comes after the open and before the main-thread hand-off, so
        // initializing stays true for at least that long after Camera.open returns.
        val disposable: Completable = Single.fromCallable<Camera?> { Camera.open(cameraId).also { opened = it } }
                .subscribeOn(Schedulers.io())
                .delay(200, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .doOnError {
                    if (LogConfig.level >= 1) {
                        Log.e("${LogConfig.tag}.${LogConfig.tagFor(this@CameraPreview)}",
                                "${Thread.currentThread().name} getCamera error $it")
                    }
                }
                .doOnSuccess {
                    // Cleared before setCamera takes ownership, so a later dispose cannot release
                    // the camera now held in this.camera.
                    opened = null
                    // RxJava2 turns a null from fromCallable into an error, so the value here is
                    // non-null.
                    setCamera(it!!, cameraId)
                    startPreview()
                }
                .doOnDispose {
                    // Runs only when disposal comes before doOnSuccess, so a camera opened during
                    // the delay is released rather than left open.
                    opened?.release()
                    opened = null
                }
                .doFinally {
                    // Runs after success, error or disposal, so a failed open does not block later
                    // calls.
                    initializing = false
                }
                .ignoreElement()

        return disposable
    }

    private fun setCamera(camera: Camera, cameraId: Int?) {
        this.camera = camera
        this.currentCameraId = cameraId
        bindCamera(camera)
    }

    private fun bindCamera(cam: Camera) {
        // surfaceCreated calls this again for any camera set while no surface existed.
        if (!surfaceReady) return
        cam.setPreviewDisplay(surfaceHolder)
        // This matches the width and height swap that onLayout applies to previewSize.
        cam.setDisplayOrientation(90)
        cam.setPreviewCallback(object : Camera.PreviewCallback {
            override fun onPreviewFrame(data: ByteArray, camera: Camera) {
                if (LogConfig.level >= 2) {
                    Log.d("${LogConfig.tag}.${LogConfig.tagFor(cam)}",
                            "${Thread.currentThread().name} PreviewCallback")
                }
                onPreview?.invoke(camera, data)
            }
        })
    }

    private fun getOptimalPreviewSize(sizes: List<Camera.Size>, w: Int, h: Int): Camera.Size? {
        if (LogConfig.level >= 2) {
            Log.d("${LogConfig.tag}.${LogConfig.tagFor(this)}",
                    "${Thread.currentThread().name} getOptimalPreviewSize start w=$w h=$h")
        }

        // Returns null for a view with no size, and minByOrNull returns null for an empty list;
        // startPreview stops in both cases. Aspect ratio is not compared: for a 1080x1800 view
        // (1944000 pixels), 1920x1080 (2073600, off by 129600) wins over 1280x720 (921600, off by
        // 1022400).
        if (w <= 0 || h <= 0) {
            return null
        }

        // Pick the size whose pixel count is closest to the view's.
        return sizes.minByOrNull { size ->
            Math.abs(size.width * size.height - w * h)
        }
    }

}

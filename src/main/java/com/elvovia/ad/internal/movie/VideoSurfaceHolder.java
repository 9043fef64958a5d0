/*
 * Keeps a current TextureView, a swapped-out older one and a Surface wrapping the current view's
 * SurfaceTexture, and reads and writes all three fields under one lock. createTextureView
 * registers this object as the view's texture listener. When a texture becomes available,
 * onSurfaceTextureAvailable wraps it in a Surface and hands it to SurfaceListener; when it is
 * destroyed, onSurfaceTextureDestroyed notifies the listener, releases that Surface and drops the
 * view. swapTextureView moves the current view into the old slot so a new one can be created.
 * Views leaving either slot are detached from their parent on the main looper, either at once or
 * after a delay.
 */
package com.elvovia.ad.internal.movie;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;

import com.elvovia.ad.internal.AdError;
import com.elvovia.ad.internal.ErrorCode;
import com.elvovia.ad.internal.logger.Logger;
import com.elvovia.ad.internal.util.Result;
import com.elvovia.ad.internal.view.ViewUtils;

// Holds the TextureView that shows the video and the Surface created from it, and manages their lifecycles.
public class VideoSurfaceHolder implements TextureView.SurfaceTextureListener {
    /**
     * Callbacks to the video user. onSurfaceAvailable receives each newly wrapped Surface before
     * the previous one is released. onSurfaceReleased runs before the held Surface is released,
     * and ownerGone is passed through unchanged; the texture-destroyed path passes true.
     */
    public interface SurfaceListener {
        void onSurfaceAvailable(Surface surface);
        void onSurfaceReleased(boolean ownerGone);
    }
    private final SurfaceListener listener;

    /**
     * Guards textureView, oldTextureView and surface; every read and write of these fields in this
     * class sits inside a block on this object.
     */
    private final Object lock = new Object();

    private final Context context;

    /**
     * Bound to the main looper, so the posted view removals run on the main thread whichever
     * thread calls destroy or swap.
     */
    private final Handler handler;
    private final Logger logger;
    /**
     * Fixed at 200; a swapped-out view is removed after 3 times this, 600 ms.
     */
    private final long delayMillis;

    private TextureView textureView = null; // Guarded by `lock`
    private TextureView oldTextureView = null; // Guarded by `lock`
    /**
     * Set and cleared only inside lock blocks, in onSurfaceTextureAvailable and releaseSurface.
     */
    private Surface surface = null;

    public VideoSurfaceHolder(
            Context context, SurfaceListener listener, Logger logger) {
        this.context = context;
        this.listener = listener;
        this.delayMillis = 200;
        this.logger = logger;
        this.handler = new Handler(Looper.getMainLooper());
    }

    // Creates a new TextureView. If a TextureView is already created return null.
    public final View createTextureView() {
        synchronized (lock) {
            // Only one current view at a time; after swapTextureView has emptied this slot, a new
            // view can be created here.
            if (textureView != null) {
                return null;
            }
            TextureView newTextureView = new TextureView(context);
            newTextureView.setSurfaceTextureListener(this);
            textureView = newTextureView;
            return newTextureView;
        }
    }

    /**
     * The listener is told first, outside the lock, so it can stop drawing to the surface before
     * the surface is released below.
     */
    public final void releaseSurface(boolean ownerGone) {
        listener.onSurfaceReleased(ownerGone);
        synchronized (lock) {
            // With no surface held, the listener has still been notified and nothing else happens.
            if (surface == null) {
                return;
            } else {
                surface.release();
                surface = null;
            }
        }
    }

    /**
     * The field is cleared under the lock, but the removal is posted outside it with no delay;
     * calling this twice removes the view only once.
     */
    public final void destroyTextureView() {
        TextureView victim;
        synchronized (lock) {
            if (textureView == null) {
                return;
            }
            victim = textureView;
            textureView = null;
        }
        releaseViewLater(victim, true);
    }

    /**
     * The listener is detached so that a later texture-destroyed callback from this view cannot
     * release the current surface or destroy the current view, both of which
     * onSurfaceTextureDestroyed acts on.
     */
    public final void destroyOldTextureView() {
        TextureView victim;
        synchronized (lock) {
            if (oldTextureView == null) {
                return;
            }
            victim = oldTextureView;
            oldTextureView = null;
            victim.setSurfaceTextureListener(null);
        }
        releaseViewLater(victim, true);
    }

    /**
     * The surface field is left untouched, so the Surface of the moved view stays held. The view
     * that was already in the old slot is detached from this listener and removed later, and the
     * current slot is left empty.
     */
    public final void swapTextureView() {
        TextureView old;
        synchronized (lock) {
            if (oldTextureView != null) {
                oldTextureView.setSurfaceTextureListener(null);
            }
            old = oldTextureView;
            oldTextureView = textureView;
            textureView = null;
        }
        if (old != null) {
            releaseViewLater(old, false);
        }
    }

    /**
     * メインスレッドで view を破棄する。
     *
     * @param target 破棄する view
     * @param cancelCurrent すぐに破棄するか
     * <ul>
     * <li>true: すぐに破棄</li>
     * <li>false: 入れ替えられた旧ビューを遅れて破棄</li>
     * </ul>
     */
    private void releaseViewLater(
            final TextureView target,
            boolean cancelCurrent) {
        // true posts the removal for the next turn of the main looper; false waits for the delay
        // below.
        if (cancelCurrent) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    ViewUtils.removeFromParent(target);
                }
            });
        } else {
            // With delayMillis at 200, a view swapped out twice is removed 600 ms after the second
            // swap.
            handler.postDelayed(
                    new Runnable() {
                        @Override
                        public void run() {
                            ViewUtils.removeFromParent(target);
                        }
                    },
                    this.delayMillis * 3);
        }
    }

    // Call this function to take a screenshot of the current TextureView.
    public final Result<Bitmap> takeScreenshot() {
        // The whole capture runs under the lock, so the view cannot be cleared or swapped while
        // its size is read and the bitmap is filled.
        synchronized (lock) {
            if (hasInvalidSize()) {
                // size 0 means there is no surface to capture
                return Result.failure(
                        new AdError(
                                ErrorCode.RESIZABLE_AD_VIDEO_VIEW_TAKE_SCREENSHOT_FAILED_NO_TEXTURE_VIEW));
            } else {
                // An RGB_565 bitmap of the view's current size is handed to getBitmap to be
                // filled; for example, a 640 by 360 view gives a 640 by 360 bitmap.
                Bitmap screenshotBmp = null;
                try {
                    Bitmap reusableBmp =
                    Bitmap.createBitmap(
                            textureView.getWidth(), textureView.getHeight(), Bitmap.Config.RGB_565);

                    screenshotBmp = textureView.getBitmap(reusableBmp);
                } catch (OutOfMemoryError oome) {
                    return Result.failure(
                            new AdError(
                                    ErrorCode
                                            .RESIZABLE_AD_VIDEO_VIEW_TAKE_SCREENSHOT_FAILED_OUT_OF_MEMORY,
                                    null,
                                    oome));
                } catch(Exception e) {
                    return Result.failure(
                            new AdError(
                                    ErrorCode
                                            .RESIZABLE_AD_VIDEO_VIEW_TAKE_SCREENSHOT_FAILED_OTHER_EXCEPTION,
                                    null,
                                    e));
                }
                // getBitmap can return null even after allocation succeeded; that case is reported
                // as the surface being unavailable rather than as an exception.
                if (screenshotBmp == null) {
                    // 作ったのに結局null
                    return Result.failure(new AdError(
                            ErrorCode.RESIZABLE_AD_VIDEO_VIEW_TAKE_SCREENSHOT_FAILED_SURFACE_UNAVAILABLE));
                }
                return Result.success(screenshotBmp);
            }
        }
    }

    public final boolean hasTextureView() {
        synchronized (lock) {
            return textureView != null;
        }
    }

    /**
     * Locked wrapper around hasInvalidSize for callers outside this class.
     */
    public final boolean isSizeInvalid() {
        synchronized (lock) {
            return hasInvalidSize();
        }
    }

    public final boolean hasSurface() {
        synchronized (lock) {
            return surface != null;
        }
    }

    /**
     * The new Surface replaces the old one under the lock. The listener gets the new one before
     * the old one is released outside the lock, so it can switch first. Any Throwable is logged
     * and not rethrown into the view system.
     */
    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
        // Wrap the new SurfaceTexture in a Surface and hand it to the listener.
        try {
            Surface created = new Surface(texture);
            Surface previous;
            synchronized (lock) {
                previous = surface;
                surface = created;
            }
            listener.onSurfaceAvailable(created);
            if (previous != null) {
                previous.release();
            }
        } catch (Throwable e) {
            logger.logThrowable(e);
        }
    }

    /**
     * Returning true tells the TextureView that no rendering will follow, so the framework
     * releases the SurfaceTexture itself. Errors in the cleanup are logged and true is still
     * returned.
     */
    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
        try {
            // release the surface first, then remove the view holding it
            releaseSurface(true);
            destroyTextureView();
        } catch (Throwable e) {
            logger.logThrowable(e);
        }
        return true;
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture texture) {
    }

    /**
     * Caller must hold lock. A missing view counts as invalid, as does a zero or negative width or
     * height; a 0 by 360 view is invalid.
     */
    private boolean hasInvalidSize() {
        return textureView == null || textureView.getWidth() <= 0 || textureView.getHeight() <= 0;
    }
}

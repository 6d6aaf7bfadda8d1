package torrizo.guillem.ukeleletuner

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.PixelFormat
import android.graphics.Rect
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import org.robolectric.Shadows.shadowOf

/**
 * Does the phone's part for a SurfaceView, which Robolectric never gives a surface: calls the
 * view's callbacks as the phone does, with this holder, whose canvas draws on a Bitmap.
 */
class BitmapHolder(private val view: SurfaceView) : SurfaceHolder {
    private val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
    private val lock = ReentrantLock()
    @Volatile var frames = 0

    fun create() = callbacks().forEach {
        it.surfaceCreated(this)
        it.surfaceChanged(this, PixelFormat.RGBA_8888, view.width, view.height)
    }

    fun destroy() = callbacks().forEach { it.surfaceDestroyed(this) }

    private fun callbacks() = shadowOf(view).fakeSurfaceHolder.callbacks.toList()

    /** Waits until the drawing thread has posted n more frames. */
    fun awaitFrames(n: Int) {
        val until = frames + n
        val deadline = System.currentTimeMillis() + 20000
        while (frames < until) {
            check(System.currentTimeMillis() < deadline) { "no frame posted" }
            Thread.sleep(5)
        }
    }

    /** The last frame posted, whole. */
    fun picture(): Bitmap = lock.withLock { bitmap.copy(Bitmap.Config.ARGB_8888, false) }

    override fun lockCanvas(): Canvas {
        lock.lock()
        return Canvas(bitmap)
    }

    override fun lockCanvas(dirty: Rect?) = lockCanvas()

    override fun unlockCanvasAndPost(canvas: Canvas) {
        frames++
        lock.unlock()
    }

    override fun addCallback(callback: SurfaceHolder.Callback) {}
    override fun removeCallback(callback: SurfaceHolder.Callback) {}
    override fun isCreating() = false
    override fun setType(type: Int) {}
    override fun setFixedSize(width: Int, height: Int) {}
    override fun setSizeFromLayout() {}
    override fun setFormat(format: Int) {}
    override fun setKeepScreenOn(screenOn: Boolean) {}
    override fun getSurfaceFrame() = Rect(0, 0, view.width, view.height)
    override fun getSurface(): Surface = throw UnsupportedOperationException("no surface")
}

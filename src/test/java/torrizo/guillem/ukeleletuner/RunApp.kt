package torrizo.guillem.ukeleletuner

import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAudioRecord

/**
 * The start: `mvn -B test -Dtest=RunApp [-Dwav=FILE]`. Runs the app as the phone would, with the
 * WAV file (16-bit PCM, mono, 44100 Hz) played over and over to the microphone, or silence, and
 * saves what each page shows to target/screens.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RunApp {

    @Test
    fun run() {
        System.getProperty("wav")?.let { ShadowAudioRecord.setSource(LoopSource(samples(File(it)))) }
        val activity = launchWithMicrophone()
        for (name in listOf("ukelele", "chromatic", "about")) {
            val page = activity.page()
            val display = when (page) {
                is ukelele -> page.myDisplay
                is chromatic -> page.myDisplay
                else -> null
            }
            val screen = display?.let { BitmapHolder(it) }
            screen?.create()
            screen?.awaitFrames(20)
            val decor = activity.window.decorView
            val picture = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(picture)
            decor.draw(canvas)
            if (screen != null) {
                val at = IntArray(2).also { display.getLocationInWindow(it) }
                canvas.drawBitmap(screen.picture(), at[0].toFloat(), at[1].toFloat(), null)
                screen.destroy()
            }
            val file = File("target/screens/$name.png").absoluteFile
            file.parentFile.mkdirs()
            file.outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("wrote $file")
            activity.click("Forward")
        }
    }

    /** The samples of a WAV file's data chunk. */
    private fun samples(wav: File): ShortArray {
        val bytes = ByteBuffer.wrap(wav.readBytes()).order(ByteOrder.LITTLE_ENDIAN)
        var at = 12
        while (String(bytes.array(), at, 4) != "data") at += 8 + bytes.getInt(at + 4)
        val data = bytes.position(at + 8).slice().order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
        return ShortArray(minOf(data.remaining(), bytes.getInt(at + 4) / 2)).also { data.get(it) }
    }
}

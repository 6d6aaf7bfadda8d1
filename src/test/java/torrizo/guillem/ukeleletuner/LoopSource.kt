package torrizo.guillem.ukeleletuner

import kotlin.math.PI
import kotlin.math.sin
import org.robolectric.shadows.ShadowAudioRecord

/** The microphone's part: plays the samples over and over to the app's AudioRecord. */
class LoopSource(private val samples: ShortArray) : ShadowAudioRecord.AudioRecordSource {
    private var next = 0

    override fun readInShortArray(data: ShortArray, offset: Int, size: Int, isBlocking: Boolean): Int {
        for (i in 0..<size) {
            data[offset + i] = samples[next]
            next = (next + 1) % samples.size
        }
        return size
    }
}

/** Ten seconds of a sine, a whole number of cycles for any frequency in tenths of a Hz. */
fun tone(frequency: Double, amplitude: Double = 8000.0) =
    ShortArray(sampleRate * 10) { (amplitude * sin(2 * PI * frequency * it / sampleRate)).toInt().toShort() }

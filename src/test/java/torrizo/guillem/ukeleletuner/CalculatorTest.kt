/*
 * Checks calculateFrequency on pure sines from tone: four loud ones must come back within half a
 * hertz and above moduleLimit. A faint one must fall below moduleLimit.
 */
package torrizo.guillem.ukeleletuner

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class CalculatorTest {

    @Test
    fun findsThePitchOfLoudSoundsAndTellsQuietOnes() {
        // The lookup table is set up before any calculateFrequency call below.
        FFT.initializeLookupTable()
        for (frequency in listOf(146.8, 261.6, 440.0, 659.3)) {
            assertEquals(frequency, calculateFrequency(tone(frequency)), 0.5)
            assertTrue("$frequency Hz is loud", moduleMeasured > moduleLimit)
        }
        // The same 440 Hz at amplitude 2 instead of the default 8000; only the loudness is
        // checked.
        calculateFrequency(tone(440.0, 2.0))
        assertTrue("a whisper is quiet", moduleMeasured < moduleLimit)
    }
}

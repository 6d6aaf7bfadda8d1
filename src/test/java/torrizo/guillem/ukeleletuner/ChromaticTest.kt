/*
 * Runs the chromatic page's drawing thread through BitmapHolder on a looped 440 Hz tone and then
 * on silence. It checks the frequency the thread holds, its circle colour and its key names.
 */
package torrizo.guillem.ukeleletuner

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAudioRecord

@RunWith(RobolectricTestRunner::class)
class ChromaticTest {
    /**
     * Each test gets a fresh activity with the microphone granted, moved one page forward.
     */
    private val page = launchWithMicrophone().run {
        click("Forward")
        page() as chromatic
    }
    private val screen = BitmapHolder(page.myDisplay)

    @After
    fun stop() = screen.destroy()

    @Test
    fun showsTheFrequencyHeardAndKeepsItInSilence() {
        ShadowAudioRecord.setSource(LoopSource(tone(440.0)))
        screen.create()
        screen.awaitFrames(3)
        val thread = page.myThread
        assertEquals(440.0, thread.frequency, 0.5)
        // The check above allows 0.5 Hz either way; this one fails only on exactly 440.0.
        assertNotEquals("the estimate, not the starting value", 440.0, thread.frequency)
        assertEquals(thread.circleOnColor, thread.circlePaint.color)
        // Keys nine apart: 49 names A 4 and 40 names C 4.
        assertEquals("A 4", thread.keyName(49))
        assertEquals("C 4", thread.keyName(40))

        // After silence the frequency must stay near 440 while the circle turns to circleOffColor.
        ShadowAudioRecord.clearSource()
        screen.awaitFrames(2)
        assertEquals(440.0, thread.frequency, 0.5)
        assertEquals(thread.circleOffColor, thread.circlePaint.color)
    }
}

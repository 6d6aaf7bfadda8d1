/*
 * Runs the ukelele page's drawing thread through BitmapHolder and checks several behaviours. It
 * picks the string nearest a 261.6 Hz tone, and a tap on a string button or the auto button
 * changes the target. Silence dims the circle, the microphone is released on destroy, and the
 * spinner's tuning survives a new surface.
 */
package torrizo.guillem.ukeleletuner

import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord

@RunWith(RobolectricTestRunner::class)
class UkeleleTest {
    /**
     * The ukelele page is the first one the pager shows.
     */
    private val page = launchWithMicrophone().page() as ukelele
    private val screen = BitmapHolder(page.myDisplay)

    @After
    fun stop() = screen.destroy()

    /**
     * Only an ACTION_DOWN at the button's centre is sent, with no ACTION_UP, so the page must act
     * on the down alone.
     */
    private fun tap(button: ukeleleThread.button) {
        val event = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN,
            (button.startX + button.endX) / 2, (button.startY + button.endY) / 2, 0)
        page.myDisplay.dispatchTouchEvent(event)
    }

    @Test
    fun autoPicksTheNearestStringAndATapFixesTheTarget() {
        ShadowAudioRecord.setSource(LoopSource(tone(261.6)))
        screen.create()
        screen.awaitFrames(3)
        val thread = page.myThread
        // 261.6 Hz is C4, key 40, nine below A4's 49.
        assertEquals(40, thread.targetKey)
        assertEquals(40.0, thread.detectedKey, 0.1)
        assertEquals(thread.circleOnColor, thread.circlePaint.color)

        // The first button is G4, key 47, two below A4; tapping it turns autoDetect off and fixes
        // the target.
        tap(thread.myButtons[0])
        screen.awaitFrames(2)
        assertFalse(thread.autoDetect)
        assertEquals(47, thread.targetKey)

        // The auto button turns detection back on, so the target returns to the heard key 40.
        tap(thread.autoButton)
        screen.awaitFrames(2)
        assertTrue(thread.autoDetect)
        assertEquals(40, thread.targetKey)

        ShadowAudioRecord.clearSource()
        screen.awaitFrames(2)
        assertEquals(thread.circleOffColor, thread.circlePaint.color)

        // Destroyed here so the microphone can be checked; stop destroys again after the test.
        screen.destroy()
        assertFalse("microphone released", thread.myMic.initialized())
    }

    @Test
    fun theSpinnerPicksTheTuning() {
        screen.create()
        assertEquals(listOf("G4", "C4", "E4", "A4"), page.myThread.myButtons.map { it.myKeyString })
        page.spinner.setSelection(2)
        // Idling the looper delivers the spinner's selection before the strings are read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("D3", "G3", "B3", "E4"), page.myThread.myButtons.map { it.myKeyString })
        // With no sound the target is the first string, D3, key 30, ten below C4's 40.
        assertEquals(30, page.myThread.targetKey)
        screen.destroy()
        screen.create()
        assertEquals("the tuning shown is kept", listOf("D3", "G3", "B3", "E4"), page.myThread.myButtons.map { it.myKeyString })
    }
}

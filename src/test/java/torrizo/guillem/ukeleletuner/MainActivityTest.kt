/*
 * Drives MainActivity under Robolectric. It checks the microphone request, its denied and granted
 * answers, leaving before an answer, the Forward and Back buttons and the about page's links. The
 * helpers page, click and launchWithMicrophone are shared with the other tests.
 */
package torrizo.guillem.ukeleletuner

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import androidx.fragment.app.Fragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Shows the page that the pager is on, as the looper lays it out. */
fun MainActivity.page(): Fragment {
    // Running the main looper first lets pending fragment work finish, so the page for the current
    // item exists.
    shadowOf(Looper.getMainLooper()).idle()
    // The tag is "f" followed by the pager's current item; the !! fails the test if no fragment
    // has that tag yet.
    return supportFragmentManager.findFragmentByTag("f${viewPager.currentItem}")!!
}

/** Clicks the view that shows this text, as a user would. */
fun Activity.click(text: String) {
    // findViewsWithText fills this list with every view whose text matches.
    val found = ArrayList<View>()
    window.decorView.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT)
    // single() fails on zero or several matches, and performClick returns true only if a click
    // listener ran.
    assertTrue(found.single().performClick())
}

fun launchWithMicrophone(): MainActivity {
    // The permission is granted before setup, so the activity already has it when it starts.
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
    return Robolectric.buildActivity(MainActivity::class.java).setup().get()
}

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun asksForTheMicrophoneAndFinishesWithoutIt() {
        // A denial and an empty result, which is what Android hands back when the request is
        // cancelled, must both finish the activity and leave hasPermission false.
        for (answer in listOf(intArrayOf(PackageManager.PERMISSION_DENIED), intArrayOf())) {
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            val request = shadowOf(activity).lastRequestedPermission
            assertEquals(listOf(Manifest.permission.RECORD_AUDIO), request.requestedPermissions.toList())
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, answer)
            assertTrue(activity.isFinishing)
            assertFalse(hasPermission)
        }
        // A fresh activity whose request is granted must stay open and set hasPermission.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val request = shadowOf(activity).lastRequestedPermission
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertFalse(activity.isFinishing)
        assertTrue(hasPermission)
    }

    @Test
    fun leavingBeforeAnsweringStopsTheTuner() {
        // No permission is granted here, so the request is still unanswered while the tuner page
        // runs.
        val page = Robolectric.buildActivity(MainActivity::class.java).setup().get().page() as ukelele
        val screen = BitmapHolder(page.myDisplay)
        screen.create()
        // Letting go of the surface runs on its own thread and gets 5 seconds; if surfaceDestroyed
        // blocks, the thread is still alive and the test fails.
        val leaving = Thread { screen.destroy() }.apply { start(); join(5000) }
        assertFalse("the surface is let go", leaving.isAlive)
    }

    @Test
    fun buttonsStepThroughThePagesAndWrapRound() {
        // Page order is ukelele, chromatic, about.
        val activity = launchWithMicrophone()
        assertTrue(activity.page() is ukelele)
        activity.click("Forward")
        assertTrue(activity.page() is chromatic)
        activity.click("Back")
        // The second Back goes from the first page to the last one.
        activity.click("Back")
        assertTrue(activity.page() is about)
        // Forward from the last page goes back to the first one.
        activity.click("Forward")
        assertTrue(activity.page() is ukelele)
    }

    @Test
    fun aboutPageOpensTheStoreAndSharesTheApp() {
        val activity = launchWithMicrophone()
        // Back from the first page wraps to about.
        activity.click("Back")
        assertTrue(activity.page() is about)
        activity.click("More apps")
        // nextStartedActivity hands out the started intents one at a time, oldest first.
        val link = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, link.action)
        assertTrue(link.data.toString().startsWith("https://play.google.com/store/apps/developer"))
        activity.click("Share")
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser carries the real send intent in EXTRA_INTENT.
        val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.startsWith(activity.getString(R.string.app_name)))
    }
}

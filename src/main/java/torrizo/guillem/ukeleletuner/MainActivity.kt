/*
 * Hosts a three-page ViewPager2 and manages the microphone permission. onCreate clears the global
 * hasPermission flag and attaches the adapter. onResume sets the flag when the permission is
 * already granted and otherwise asks for it; onRequestPermissionsResult then either sets the flag
 * or closes the activity. The button handlers move between pages with wrap-around, open a link, or
 * show a share chooser.
 */
package torrizo.guillem.ukeleletuner

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2

/**
 * Must match the adapter's getItemCount and the wrap-around arithmetic in back and forward.
 */
private const val NUM_PAGES = 3
private const val REQUEST_RECORD_AUDIO_PERMISSION = 200  // to check permission

class MainActivity : AppCompatActivity() {

    // A ViewPager is a layout manager that allows the user to flip left
    // and right through pages of data. In this case, the contents of the
    // ViewPager are defined by a Fragment.
    lateinit var viewPager: ViewPager2
    var permissions: Array<String> = arrayOf(Manifest.permission.RECORD_AUDIO) //to check permission
    var permissionToRecordAccepted = false // to check permission

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Reset on every creation, so the flag becomes true only after onResume or the permission
        // callback confirms the grant.
        hasPermission = false
        setContentView(R.layout.activity_main)

        viewPager = findViewById(R.id.viewPager)

        // Instantiate a PagerAdapter for the ViewPager.
        val pagerAdapter = ScreenSlidePagerAdapter(this)
        viewPager.adapter = pagerAdapter
    }

    override fun onResume() {
        super.onResume()

        // to check permission
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            hasPermission = true
        } else {
            // Asked again on each resume while the permission is not granted; the answer arrives
            // in onRequestPermissionsResult.
            ActivityCompat.requestPermissions(
                this,
                permissions,
                REQUEST_RECORD_AUDIO_PERMISSION
            )
        }
    }

    // to check permission
    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // A result for any other request code, or an empty or denied result, counts as refused and
        // finishes the activity.
        permissionToRecordAccepted = if (requestCode == REQUEST_RECORD_AUDIO_PERMISSION) {
            grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED
        } else {
            false
        }
        if (permissionToRecordAccepted) hasPermission = true
        if (!permissionToRecordAccepted) finish()
    }

    fun back(v: View) {
        // Adding NUM_PAGES-1 instead of subtracting 1 keeps the remainder non-negative: from page
        // 0 this gives (0+2)%3 = 2, the last page.
        val nextPage = (viewPager.currentItem + (NUM_PAGES - 1)) % NUM_PAGES
        viewPager.setCurrentItem(nextPage)
    }

    fun forward(v: View) {
        // From the last page, (2+1)%3 = 0 wraps to the first.
        val nextPage = (viewPager.currentItem + 1) % NUM_PAGES
        viewPager.setCurrentItem(nextPage)
    }

    fun onLink(v: View) {
        val uri: Uri = Uri.parse("https://play.google.com/store/apps/developer?id=ExampleDeveloper")
        val intent: Intent = Intent(Intent.ACTION_VIEW, uri)
        // startActivity throws when no installed app can handle ACTION_VIEW; the exception is
        // swallowed, so the tap does nothing.
        try {
            startActivity(intent)
        } catch (e: Exception) {
            // no app to open the link
        }
    }

    fun onShare(v: View) {
        val shareIntent: Intent = Intent(Intent.ACTION_SEND)
        shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.app_name) + " https://play.google.com/store/apps/details?id=com.example.ukeleletuner")
        shareIntent.setType("text/plain")
        // The chooser lets the user pick which app receives the plain-text message.
        startActivity(Intent.createChooser(shareIntent, resources.getText(R.string.app_name)))
    }    // A simple pager adapter that represents the 3 page fragments, in
    // sequence.

    private inner class ScreenSlidePagerAdapter(fa: AppCompatActivity) : FragmentStateAdapter(
        fa
    ) {

        override fun getItemCount(): Int = NUM_PAGES

        /**
         * Positions outside 0..2 fall back to the ukelele page.
         */
        override fun createFragment(position: Int): Fragment = when (position) {
            0 -> ukelele()
            1 -> chromatic()
            2 -> about()
            else -> ukelele()
        }
    }
}

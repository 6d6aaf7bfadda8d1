/*
 * Hosts a chromatic tuner display, a layout with a SurfaceView and an AdView. The fragment ties a
 * chromaticThread's life to the surface's callbacks: the thread is built when the surface appears,
 * started and handed the holder and pixel size when the surface changes, and stopped and joined
 * when the surface is destroyed.
 */
package torrizo.guillem.ukeleletuner

import android.os.Bundle
import android.view.LayoutInflater
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment

import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView

class chromatic : Fragment(), SurfaceHolder.Callback {

    lateinit var myDisplay: SurfaceView
    lateinit var myThread: chromaticThread

    lateinit var myAd : AdView
    lateinit var adRequest: AdRequest


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        val myView = inflater.inflate(R.layout.fragment_chromatic, container, false)
        if (myView != null) {
            myDisplay = myView.findViewById<SurfaceView>(R.id.chromaticDisplay)
            // Registering here is what lets the surface callbacks below drive the drawing thread.
            myDisplay.holder.addCallback(this)
            myAd = myView.findViewById(R.id.adView2)
            adRequest = AdRequest.Builder().build()
            myAd.loadAd(adRequest)
        }
        return myView
    }

    override fun surfaceCreated(holder: SurfaceHolder?) {
        // A new thread is built for each surface because a Thread that has finished cannot be
        // started again.
        myThread = chromaticThread()
        myThread.keyNames = resources.getStringArray(R.array.keys)
    }

    override fun surfaceChanged(sh: SurfaceHolder?, format: Int, x: Int, y: Int) {


        // Dimension changes can arrive more than once, and the isAlive check keeps a second start
        // call from throwing.
        if (!myThread.isAlive)
            myThread.start()

        myThread.sh = sh!!
        myThread.setSizes(x.toFloat(), y.toFloat())

    }

    override fun surfaceDestroyed(holder: SurfaceHolder?) {

        // Clearing running ends the thread's loops. The join is retried after any exception, so
        // this returns only once the thread has finished using the holder.
        var stop = false
        myThread.running = false

        while (!stop) {
            try {
                myThread.join()
                stop = true
            } catch (_ : Exception) {

            }
        }
    }

}

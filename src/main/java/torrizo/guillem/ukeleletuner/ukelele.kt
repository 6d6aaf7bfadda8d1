/*
 * Fragment that shows the tuner on a SurfaceView drawn by a ukeleleThread, with a tuning spinner
 * and a banner ad. The surface callbacks set the thread's lifecycle: surfaceCreated builds it and
 * seeds its tuning and strings, surfaceChanged starts it once and hands over the holder and size,
 * and surfaceDestroyed clears running and waits for it to end. Spinner picks and touch presses are
 * forwarded to the thread while it exists.
 */
package torrizo.guillem.ukeleletuner

import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Spinner

import androidx.fragment.app.Fragment

import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView

class ukelele : Fragment(), AdapterView.OnItemSelectedListener, SurfaceHolder.Callback, View.OnTouchListener {

    lateinit var myDisplay: SurfaceView
    lateinit var spinner: Spinner
    lateinit var myThread: ukeleleThread
    lateinit var myAd:AdView
    lateinit var adRequest:AdRequest

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        val root=inflater.inflate(R.layout.fragment_ukelele, container, false)
        myDisplay=root.findViewById(R.id.ukeleleDisplay)
        // Registering this fragment is what drives the thread lifecycle through the surface
        // callbacks below.
        myDisplay.holder.addCallback(this)
        myDisplay.setOnTouchListener(this)
        spinner=root.findViewById(R.id.spinner)
        myAd=root.findViewById(R.id.adView)
        adRequest=AdRequest.Builder().build()
        myAd.loadAd(adRequest)
        var adapter = ArrayAdapter.createFromResource(
            activity!!, R.array.tunings,
            R.layout.element
        )
        adapter.setDropDownViewResource(R.layout.list)
        spinner.adapter=adapter
        spinner.setOnItemSelectedListener(this);
        return root
    }

    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        // The spinner can report a selection before the surface has created the thread
        if(::myThread.isInitialized) {
            myThread.selectedTuning = position
            myThread.setTuning(position)
        }
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {
    }

    override fun surfaceCreated(holder: SurfaceHolder?) {
        myThread=ukeleleThread()
        // The spinner may already hold a choice before the surface exists, so the new thread
        // starts from the current position.
        myThread.selectedTuning = spinner.selectedItemPosition
        myThread.keyNames = resources.getStringArray(R.array.keys)
        myThread.autoText = resources.getString(R.string.auto)
    }

    override fun surfaceChanged(sh: SurfaceHolder?, format: Int, x: Int, y: Int) {
        // surfaceChanged can fire more than once, and calling start on a thread that is already
        // running throws IllegalThreadStateException.
        if(!myThread.isAlive) {
            myThread.start()
        }
        // The holder and dimensions are refreshed on every change so drawing follows the current
        // surface size.
        myThread.sh = sh!!
        myThread.setSizes(x.toFloat(),y.toFloat())
    }

    override fun surfaceDestroyed(holder: SurfaceHolder?) {
        var waiting=true
        myThread.running = false
        // Keep waiting until the drawing thread has really stopped
        do {
            try{
                // join may throw InterruptedException, in which case the loop repeats, so this
                // method returns only once the thread has finished.
                myThread.join()
                waiting=false
            }catch (e:Exception){

            }
        }while(waiting)
    }

    override fun onTouch(v: View?, event: MotionEvent?): Boolean {
        // Only presses are forwarded, and returning true keeps the rest of the gesture coming to
        // this listener.
        if(event!!.action==MotionEvent.ACTION_DOWN) {
                myThread.processTouch(event.x, event.y)
        }
        return true
    }
}

/*
 * Runs a tuner loop on its own thread. Once hasPermission is set and a Mic reports initialized,
 * each pass turns the Mic data into a frequency and redraws the SurfaceHolder's canvas. The owner
 * sets sh and calls setSizes, then clears running to end the loop, after which the Mic is stopped.
 * Each frame draws a horizontal pointer with the frequency text and a status circle, then seven
 * key lines to its right. The key lines shift vertically so that the nearest key's line meets the
 * pointer when the pitch is exact.
 */
package torrizo.guillem.ukeleletuner

import android.graphics.Canvas
import android.graphics.Paint
import android.util.Log
import android.view.SurfaceHolder
import kotlin.math.log10

class chromaticThread : Thread() {

    /**
     * Marked volatile because the UI thread writes it while this thread polls it.
     */
    @Volatile var running = true
    lateinit var myMic: Mic
    lateinit var sh: SurfaceHolder
    var sizeX = 0f
    var sizeY = 0f
    var centerX = 0f
    var centerY = 0f
    var circleCenterX = 0f
    var circleRadius = 0f
    var beginXpointer = 0f
    var endKey = 0f
    var keySize = 0f
    var keyOffset = 0f
    var tempFrequency = 440.0
    var frequency = 440.0
    var backgroundColor = 0xffffccaa.toInt()
    var linesColor = 0xff000000.toInt()
    var circleOffColor = 0xff003300.toInt()
    var circleOnColor = 0xff00ff00.toInt()

    var linesPaint = Paint()
    var frecPaint = Paint()
    var circlePaint = Paint()
    var keyPaint = Paint()

    /**
     * keyName indexes 0 to 11, so this array needs twelve entries.
     */
    var keyNames = Array(12) { "" }

    override fun run() {

        Log.i("main", "chromatic thread starts.")

        while (!hasPermission) {
            if (!running) return // the surface went away first
            sleep(1)
        }

        myMic = Mic()

        while (!myMic.initialized())
            sleep(1)

        myMic.start()
        FFT.initializeLookupTable()

        while (running) {
            tempFrequency = calculateFrequency(myMic.getData())
            // A reading replaces the shown frequency only when moduleMeasured exceeds moduleLimit.
            // Otherwise the last frequency stays on screen and the circle switches to the off
            // colour.
            if (moduleMeasured > moduleLimit) {
                frequency = tempFrequency
                // A zero here would make log10 in drawKeys return negative infinity.
                if (frequency == 0.0) frequency = 1.0
                circlePaint.color = circleOnColor
            } else {
                circlePaint.color = circleOffColor
            }
            this.draw()
        }

        myMic.stop()

        Log.i("main", "chromatic thread ends.")
    }

    /**
     * For x=600 and y=1200: centerX is 300 and the pointer runs from 200 to 300. The key lines run
     * from 300 to 400, keySize is 200, the circle is centered at 220 with radius 20, and the text
     * offset is 12.6.
     */
    fun setSizes(x: Float, y: Float) {
        sizeX = x
        sizeY = y
        centerX = x / 2f
        centerY = y / 2f
        val offSet = x / 6f
        beginXpointer = centerX - offSet
        endKey = centerX + offSet

        keySize = y / 6f

        circleCenterX = beginXpointer + (centerX - beginXpointer) / 5
        Log.i("main", "circle center X $circleCenterX")
        circleRadius = circleCenterX - beginXpointer
        Log.i("main", "circle radius $circleRadius")

        circlePaint.isAntiAlias = true
        circlePaint.color = circleOffColor
        circlePaint.style = Paint.Style.FILL_AND_STROKE

        linesPaint.color = linesColor
        linesPaint.strokeWidth = sizeX * .01f
        frecPaint.color = linesColor
        frecPaint.textSize = sizeX * .07f
        keyOffset = sizeX * .07f * .3f
        frecPaint.textAlign = (Paint.Align.RIGHT)
        frecPaint.isAntiAlias = true
        // The key text copies the frequency text's size and colour but is left-aligned, so it
        // starts at endKey instead of ending there.
        keyPaint = Paint(frecPaint)
        keyPaint.textAlign = Paint.Align.LEFT

    }

    fun draw() {
        var c: Canvas? = null
        try {
            c = sh.lockCanvas()
            c.drawColor(backgroundColor)
            drawPointer(c!!)
            drawKeys(c)
        } catch (_: Exception) {

        }
        // Posts only a canvas that was actually locked, including when drawing threw partway
        // through.
        if (c != null) sh.unlockCanvasAndPost(c)
    }

    fun drawPointer(c: Canvas) {
        c.drawLine(beginXpointer, centerY, centerX, centerY, linesPaint)
        val str = " ${Math.round(frequency).toInt()}Hz "
        c.drawText(str, beginXpointer, centerY + keyOffset, frecPaint)
        c.drawCircle(circleCenterX, centerY, circleRadius, circlePaint)
    }

    fun drawKeys(c: Canvas) {
        // piano key number of the frequency, 49 being A 440 Hz
        val correctKey = 49.0 + 39.86 * log10(frequency / 440.0)
        // 39.86 is about 12/log10(2), which gives twelve keys per doubling of frequency. For 466
        // Hz, correctKey is about 49.99, so approxKey is 50 and offsetKey is about 0.006. That
        // places key 50's line just above centerY.
        val approxKey = Math.round(correctKey.toFloat())
        val offsetKey = approxKey - correctKey.toFloat()
        var drawKey: Int
        var positionKey: Float
        for (i in -3..3) {
            drawKey = approxKey + i
            // Line i sits (i + offsetKey) key heights above centerY. Higher keys are drawn higher,
            // and the whole scale moves with the fractional error.
            positionKey = i + offsetKey
            c.drawLine(
                centerX,
                centerY - positionKey * keySize,
                endKey,
                centerY - positionKey * keySize,
                linesPaint
            )
            c.drawText(
                keyName(drawKey),
                endKey,
                centerY - positionKey * keySize + keyOffset,
                keyPaint
            )
        }
    }

    fun keyName(number: Int): String {
        // Key 49 gives n=0 and octave 4. Key 52 gives n=3 and octave 5, so the octave number steps
        // up at index 3, not at index 0.
        val n = (number + 12 - 1) % 12
        val octave = (number + 8) / 12
        return "${keyNames[n]} $octave"
    }

}

/*
 * A background thread waits for the microphone, turns each block of audio into a frequency and a
 * fractional key number, and redraws a tuner dial on the surface after every reading. setSizes
 * must run before useful drawing, because it lays out the buttons, dial ticks and paints and then
 * calls setTuning to assign keys. The loop writes detectedKey and targetKey, and processTouch also
 * writes targetKey and autoDetect. draw and drawPointer read that shared state to show how far the
 * sound is from the selected string.
 */
package torrizo.guillem.ukeleletuner

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.util.Log
import android.view.SurfaceHolder
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.log10
import kotlin.math.sin

    class ukeleleThread : Thread() {

    lateinit var sh: SurfaceHolder
    /**
     * Volatile because another thread clears it to end the main loop while run keeps reading it.
     */
    @Volatile var running = true
    lateinit var myMic: Mic
    var detectedKey = 0.0
    var autoDetect: Boolean = true
    var targetKey = 1
    var tempFrequency: Double = 0.0
    var selectedTuning = 0

    // regions sizes
    var sizeY = 0f
    var sizeX = 0f

    // region colors
    var backgroundColor = 0xffffeeaa.toInt()
    var linesColor = 0xff000000.toInt()
    var circleOffColor = 0xff003300.toInt()
    var circleOnColor = 0xff00ff00.toInt()
    var okColor = 0xff008800.toInt()
    // endregion

    var numberOfStrings = 4
    var keyNames = Array(12) { " " }
    var myButtons = Array(numberOfStrings) { button() }
    var autoButton = AutoButton()
    var lines = Array(9) { line() }

    var buttonPaint = Paint()
    var textPaint = Paint()
    var selectPaint = Paint()
    var selectText = Paint()
    var circlePaint = Paint()
    var okPaint = Paint()

    var okPath = Path()
    /**
     * Dial radii scale with circleCenterY; for y = 1000 the centre is at 400, so inner, medium and
     * outer radii are 280, 340 and 400.
     */
    var innerRadius = 0f
    var circleRadius = 0f
    var mediumRadius = 0f
    var circleCenterX = 0f
    var circleCenterY = 0f
    var outRadius = 0f

    var autoText = ""
    var lowText = "\u266d"
    var highText = "\u266f"

    override fun run() {
        Log.i("main", "ukelele thread begins")
        // Polls once per millisecond, and returns without touching the microphone if running is
        // cleared before permission arrives.
        while (!hasPermission) { // wait for permission
            if (!running) return // the surface went away first
            sleep(1)
        }
        myMic = Mic()
        while (!myMic.initialized()) { // wait for microphone initialization
            sleep(1)
        }
        myMic.start()
        // The lookup table is built before the first calculateFrequency call in the loop.
        FFT.initializeLookupTable()

        while (running) // main loop
        {
            // RECORDING AND FFT.........
            tempFrequency = calculateFrequency(myMic.getData())
            if (moduleMeasured > moduleLimit) {
                // Raising 0 to 1 Hz keeps log10 finite, giving a key near -56 instead of negative
                // infinity.
                if (tempFrequency == 0.0) tempFrequency++; // avoid log10(0)
                // Key 49 is 440 Hz, and 39.86 is about 12/log10(2), so each doubling adds 12 keys;
                // 880 Hz gives 61.0 and 261.6 Hz gives about 40.0.
                detectedKey = 49 + 39.86 * log10(tempFrequency / 440)

                if (autoDetect){
                    // pick the string whose key is closest to the detected one
                    var distanceMin = Double.MAX_VALUE
                    // The comparison is strict, so on a tie the earlier button keeps the target;
                    // at 50.5 with strings 48 and 53, string 48 wins.
                    for(button in myButtons){
                        if(abs(detectedKey - button.myKey) < distanceMin){
                            targetKey = button.myKey
                            distanceMin = abs(detectedKey - button.myKey)
                        }
                    }
                }

                circlePaint.color = circleOnColor
            }
            else{
                circlePaint.color = circleOffColor
            }
            draw()
        } // end main loop

        /*
            shutdown sequence
         */
        myMic.stop()
        Log.i("main", "ukelele thread ends") // thread is ending
    }

    fun draw() {
        var canvas: Canvas? = null
        try {
            canvas = sh.lockCanvas()
            // redraw
            canvas.drawColor(backgroundColor)
            for(button in myButtons) button.draw(canvas)
            autoButton.draw(canvas)
            canvas.drawPath(okPath, okPaint)
            for(l in lines) l.draw(canvas)
            drawPointer(canvas)
            canvas.drawCircle(circleCenterX, circleCenterY, circleRadius, circlePaint)
            canvas.drawText(highText, sizeX - 0.05f * sizeX, 0.95f * circleCenterY, textPaint)
            canvas.drawText(lowText, 0.05f * sizeX, 0.95f * circleCenterY, textPaint)

        } catch (e: java.lang.Exception) {
            Log.i("main", " exception " + e.toString())
        }
        // Posting sits outside the try, so a canvas locked before a drawing exception is still
        // released; a null canvas is skipped.
        if (canvas != null) sh.unlockCanvasAndPost(canvas)
    }

    fun drawPointer(c: Canvas){
        // A sharp sound makes delta negative, so the angle falls below PI/2 and the pointer swings
        // right, towards the sharp sign.
        var delta = targetKey - detectedKey
        // clamp the pointer just outside the scale
        if (delta > 2.0) delta = 2.1
        if (delta < -2.0) delta = -2.1
        // Each key of error turns the pointer 45 degrees, so the five long ticks mark -2 to +2
        // keys and the short ticks mark half keys.
        val angle = PI/2 + delta*PI/4
        c.drawLine(circleCenterX, circleCenterY, circleCenterX+innerRadius*cos(angle).toFloat(), circleCenterY - innerRadius*sin(angle).toFloat(), buttonPaint)
    }

    fun setSizes(x: Float, y: Float){
        sizeX = x
        sizeY = y

        // reset buttons
        val buttonPerimeterMargin = 0.1f
        // With four strings each row is y/10 tall and the margin is a tenth of that. For y = 1000,
        // button 0 spans y 910..990 and x 20..110, and rows stack upward through the lower half.
        val margins = buttonPerimeterMargin*y/2/(numberOfStrings+1)
        for (i in 0 until numberOfStrings){
            myButtons[i].endY = y - y/2/(numberOfStrings+1)*i - margins
            myButtons[i].startY = y - y/2/(numberOfStrings+1)*(i+1) + margins
            myButtons[i].startX = margins*2
            // Button width comes from y, not x, so string buttons stay nearly square whatever the
            // screen width.
            myButtons[i].endX = y/2/(numberOfStrings+1) + margins
            myButtons[i].centerY = y - y/2/(numberOfStrings+1)*i - y/2/(numberOfStrings+1)/2
            myButtons[i].textX = y/2/(numberOfStrings+1)/2 + 1.5f*margins
            myButtons[i].textY = y - y/2/(numberOfStrings+1)*i - 3*margins
        }
        autoButton.textX = x/2
        // The auto button takes the row above the strings and spans the full width; for y = 1000
        // it covers y 510..590.
        autoButton.textY = y - y/2/(numberOfStrings+1)*numberOfStrings - 3*margins
        autoButton.endY = y - y/2/(numberOfStrings+1)*numberOfStrings - margins
        autoButton.startY = y - y/2/(numberOfStrings+1)*(numberOfStrings+1) + margins
        autoButton.startX = margins * 2
        autoButton.endX = x - margins*2
        autoButton.myKeyString = autoText

        // set tools
        buttonPaint.color = linesColor // set drawing tool
        buttonPaint.strokeWidth = y/2/(numberOfStrings+1)*0.05f
        buttonPaint.style = Paint.Style.STROKE
        buttonPaint.isAntiAlias = true

        // select Buton mods
        selectPaint = Paint(buttonPaint)
        selectPaint.style = Paint.Style.FILL_AND_STROKE

        // textPaint
        textPaint.color = linesColor
        textPaint.textSize = y/2/(numberOfStrings+1)/2
        textPaint.style = Paint.Style.FILL_AND_STROKE
        textPaint.isAntiAlias = true
        textPaint.textAlign = Paint.Align.CENTER

        selectText = Paint(textPaint)
        selectText.color = backgroundColor

        // pointer circle
        circleCenterX = x/2
        circleCenterY = 0.4f*y
        circleRadius = 0.03f*sizeY
        // circlePaint is its own copy, so the loop can recolour it without changing selectPaint.
        circlePaint = Paint(selectPaint)
        circlePaint.color = circleOffColor

        // table
        innerRadius = 0.7f*circleCenterY
        mediumRadius = 0.85f*circleCenterY
        outRadius = 1f*circleCenterY
        for(i in 0..4){ // 0 1 2 3 4
            lines[i].startX = circleCenterX + innerRadius*cos(i*PI/4).toFloat()
            lines[i].endX = circleCenterX + outRadius*cos(i*PI/4).toFloat()
            // Screen y grows downward, so subtracting the sine puts the ticks on the upper half of
            // the circle.
            lines[i].startY = circleCenterY - innerRadius*sin(i*PI/4).toFloat() // "-" because line goes upwards
            lines[i].endY = circleCenterY - outRadius*sin(i*PI/4).toFloat()
        }
        for(i in 5..8){ // 5 6 7 8
            // The offset of PI/8 places these shorter ticks halfway between the long ones, at
            // 22.5, 67.5, 112.5 and 157.5 degrees.
            lines[i].startX = circleCenterX + innerRadius*cos((i-5)*PI/4+PI/8).toFloat()
            lines[i].endX = circleCenterX + mediumRadius*cos((i-5)*PI/4+PI/8).toFloat()
            lines[i].startY = circleCenterY - innerRadius*sin((i-5)*PI/4+PI/8).toFloat()
            lines[i].endY = circleCenterY - mediumRadius*sin((i-5)*PI/4+PI/8).toFloat()
        }

        // okPaint
        okPath.reset() // setSizes runs on every surface change
        // Android measures arc angles clockwise from the x axis, so 247.5 to 292.5 degrees is a
        // band centred straight up, matching half a key either side of zero.
        okPath.addArc(circleCenterX - innerRadius, circleCenterY - innerRadius, circleCenterX+innerRadius, circleCenterY+innerRadius, 247.5f, 45f)
        okPaint.color = okColor
        okPaint.strokeWidth = y/2/(numberOfStrings+1)*0.2f
        okPaint.style = Paint.Style.STROKE
        okPaint.isAntiAlias = true
        setTuning(selectedTuning)
    }

    fun processTouch(x:Float,y:Float){
        // The auto button is tested first. A touch outside every button leaves autoDetect and
        // targetKey unchanged.
        if (autoButton.inside(x, y)) {
            autoDetect = true;
        } else {
            for (button in myButtons) {
                if (button.inside(x, y)) {
                    autoDetect = false;
                    targetKey = button.myKey
                }
            }
        }
    }

    inner class line{ // to draw sectors
        var startX: Float = 0f
        var startY: Float = 0f
        var endX: Float = 0f
        var endY: Float = 0f

        fun draw(c: Canvas){c.drawLine(startX, startY, endX, endY, buttonPaint)}
    }

    // class button defines the buttons for string selection
    open inner class button{
        var startY: Float = 0f
        var startX: Float = 0f
        var endX: Float = 0f
        var endY: Float = 0f
        var centerY: Float = 0f
        var textY: Float = 0f
        var textX: Float = 0f
        var myKey: Int = 0
        var myKeyString = ""

        open fun draw(c: Canvas){
            if (myKey == targetKey) {
                c.drawRect(startX, startY, endX, endY, selectPaint)
                c.drawText(myKeyString, textX, textY, selectText)
            }
            else {
                c.drawRect(startX, startY, endX, endY, buttonPaint)
                c.drawText(myKeyString, textX, textY, textPaint)
            }
            // Draws the string itself, from the button's right edge to the screen edge at the
            // button's vertical centre.
            c.drawLine(endX, centerY, sizeX, centerY, buttonPaint)
        }

        fun inside(x: Float, y: Float): Boolean {
            // The bounds are inclusive, so a touch exactly on an edge counts as inside.
            return ((x >= startX) && (x <= endX) && (y >= startY) && y <= endY)
        }
    }

    inner class AutoButton: button(){
        /**
         * Highlight follows autoDetect instead of the target key, and no string line is drawn.
         */
        override fun draw(c: Canvas){
            if (autoDetect) {
                c.drawRect(startX, startY, endX, endY, selectPaint)
                c.drawText(myKeyString, textX, textY, selectText)
            }
            else {
                c.drawRect(startX, startY, endX, endY, buttonPaint)
                c.drawText(myKeyString, textX, textY, textPaint)
            }
        }
    }

    fun keyName(key: Int): String {
        // For key 40 the index is 51 % 12 = 3 and the octave is 48 / 12 = 4; key 49 gives index 0
        // and octave 4.
        val noteIndex = (key + 12 - 1) % 12; // keys 1/13/25 share a name
        val octave = (key + 8) / 12 // 0 is 0 .... 8 is 1
        return keyNames[noteIndex] + "$octave"
    }

    fun setTuning(t: Int) {
        for (i in 0 until numberOfStrings) {
            // Each tuning takes numberOfStrings consecutive entries of keys, so tuning 1 with four
            // strings reads entries 4 to 7.
            myButtons[i].myKey = keys[t * numberOfStrings + i]
            myButtons[i].myKeyString = keyName(keys[t * numberOfStrings + i])
        }
        targetKey = keys[t * numberOfStrings]
        // Matching detectedKey to the target starts the pointer at zero error, straight up.
        detectedKey = targetKey.toDouble()
    }

}

package torrizo.guillem.ukeleletuner

var moduleLimit = 20480.0
var moduleMeasured = 0.0
@Volatile var hasPermission = false //to check permission

const val frameSize = 4096
const val sampleRate = 44100
const val deltaT = 1.0 / sampleRate // temps entre mostres(1/fm)
/**
 * 22050/2048 = 10.7666015625 Hz per bin.
 */
const val freqPerBin = (sampleRate / 2) / (frameSize / 2).toDouble()// frequency per FFT bin
const val halfFrame = frameSize / 2
const val halfBin = freqPerBin / 2.0
/**
 * 6144 samples: two frameSize frames that overlap by halfFrame.
 */
const val dataSize: Int = frameSize + halfFrame
const val hopTime = halfFrame / sampleRate.toDouble() // time between the two analysed frames (halfFrame samples)

val keys = intArrayOf(47, 40, 44, 49,
    35, 40, 44, 49,
    30, 35, 39, 44,
    54, 47, 51, 56
)

/*
 * Estimates the pitch of one block of 16-bit samples from two frames taken halfFrame samples
 * apart. The autocorrelation of the second frame, which is the inverse FFT of its power spectrum,
 * gives a rough period. That period narrows the range of bins searched for the strongest spectral
 * peak. The phase change of that bin between the two frames then refines the frequency, and the
 * peak's magnitude goes into the global moduleMeasured.
 */
package torrizo.guillem.ukeleletuner

fun calculateFrequency(data: ShortArray): Double {
    // on separe les donnees en 3 canals
    val dat0: Array<CN?> = arrayOfNulls<CN>(frameSize)
    var i = 0
    while (i < frameSize) {
        dat0[i] = CN(0.0, 0.0)
        i = i + 1
    }
    val dat1: Array<CN?> = arrayOfNulls<CN>(frameSize)
    i = 0
    while (i < frameSize) {
        dat1[i] = CN(0.0, 0.0)
        i = i + 1
    }
    val dat2: Array<CN?> = arrayOfNulls<CN>(frameSize)
    i = 0
    while (i < frameSize) {
        dat2[i] = CN(0.0, 0.0)
        i = i + 1
    }

    i = 0
    while (i < frameSize) {
        dat0[i]!!.r = data[i].toDouble()
        // data must hold at least dataSize samples, because the last index read here is
        // frameSize-1+halfFrame = 6143.
        dat1[i]!!.r = data[i + halfFrame].toDouble()
        i = i + 1
    }

    val resultData0 = FFT.fft(dat0)
    val resultData1 = FFT.fft(dat1)

    i = 0
    while (i < frameSize) {
        dat2[i] = resultData1[i]!!.autocorrelate()
        i = i + 1
    }
    val resultData2 = FFT.ifft(dat2)

    // find the highest local maximum of the autocorrelation
    var lengthAC = 1
    var maxModAC = 0.0

    i = 1
    // A lag counts only if it beats both neighbours, and the largest such lag wins; if no local
    // maximum exceeds 0, lengthAC stays 1 and is raised to 4 below.
    while (i < halfFrame - 2) {
        if (resultData2[i]!!.r > resultData2[i - 1]!!.r && resultData2[i]!!.r > resultData2[i + 1]!!.r) {
            if (resultData2[i]!!.r > maxModAC) {
                maxModAC = resultData2[i]!!.r
                lengthAC = i
            }
        }
        i = i + 1
    }
    // The floor of 4 keeps lengthAC-2 positive below. For example, a peak at lag 100 gives
    // 44100/102 ≈ 432.4 Hz to 44100/98 = 450 Hz, which is bins 40 to 42, widened to 39..43.
    if (lengthAC < 4) lengthAC = 4
    val minSignalAC = 1.0 / (deltaT * (lengthAC + 2))
    val maxSignalAC = 1.0 / (deltaT * (lengthAC - 2))

    var calculatedResultMin: Int = Math.round(minSignalAC / freqPerBin).toInt()
    var calculatedResultMax: Int = Math.round(maxSignalAC / freqPerBin).toInt()

    calculatedResultMin = calculatedResultMin - 1

    if (calculatedResultMin < 0) calculatedResultMin = 0
    calculatedResultMax = calculatedResultMax + 1

    if (calculatedResultMax > halfFrame) calculatedResultMax = halfFrame

    // Arithmetic results carry m and a as 0, so the phases and magnitudes must be computed here
    // before they are read.
    i = 0
    while (i < frameSize) {
        resultData0[i]!!.calculateArgument()
        resultData1[i]!!.calculatePolar()

        i = i + 1
    }

    var maxModule = 0.0
    var posMaxModule = 0
    i = calculatedResultMin
    posMaxModule = i
    maxModule = resultData1[i]!!.m
    while (i <= calculatedResultMax) {
        if (resultData1[i]!!.m > maxModule) {
            maxModule = resultData1[i]!!.m
            posMaxModule = i
        }
        i = i + 1
    }

    moduleMeasured = resultData1[posMaxModule]!!.m

    // the phase difference between the two frames (hopTime apart) refines the bin frequency
    var resultFrequency: Double =
        (Math.floor(posMaxModule * freqPerBin * hopTime) + (resultData1[posMaxModule]!!.a - resultData0[posMaxModule]!!.a) / (2 * Math.PI)) / hopTime

    // freqPerBin·hopTime is 0.5, so for bin 41 the base is floor(20.5) = 20 cycles. A phase gain
    // of 0.1 cycle gives 20.1/hopTime ≈ 432.8 Hz, and this loop adds one bin (≈10.77 Hz) to reach
    // 443.6 Hz, inside 441.4 ± 5.4 Hz.
    while (resultFrequency < posMaxModule * freqPerBin - halfBin)
        resultFrequency = resultFrequency + freqPerBin

    while (resultFrequency > posMaxModule * freqPerBin + halfBin)
        resultFrequency = resultFrequency - freqPerBin

    return resultFrequency
}

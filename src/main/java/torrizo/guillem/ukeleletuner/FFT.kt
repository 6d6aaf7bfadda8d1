/*
 * Recursive radix-2 FFT and its inverse, built on a twiddle table held in the companion object.
 * initializeLookupTable must run before fft; until then every table entry is 0+0i and each
 * butterfly output collapses to its even half. ifft reuses fft through conjugation and is sized by
 * dataLength.
 */
package torrizo.guillem.ukeleletuner

class FFT {
    companion object {
        // frameSize data window
        var dataLength = frameSize
        var lookupTable: Array<CN?>
        lateinit var fftData: Array<CN?>
        var myData: Array<CN?>
        lateinit var reconstructed: Array<CN?>

        init {
            myData = arrayOfNulls<CN>(frameSize)
            lookupTable = Array<CN?>(dataLength / 2) { CN(0.0, 0.0) }
        }

        fun initializeLookupTable() {
            for (i in lookupTable.indices) {
                // Entry k is e^(-2πik/dataLength); only the first half is stored because each
                // butterfly uses the same factor with + and -.
                val argument: Double = i *-2 *Math.PI/ dataLength
                lookupTable[i] = CN(Math.cos(argument), Math.sin(argument))}
        }


        /**
         * The input length must be a power of two no larger than dataLength; a length-1 array is
         * returned as is, sharing its CN objects.
         */
        fun fft(data: Array<CN?>): Array<CN?> {
            val arrayLength = data.size
            if (arrayLength == 1) {
                return data
            }

            val even_data: Array<CN?> = arrayOfNulls<CN>(arrayLength/2)

            val odd_data = arrayOfNulls<CN>(arrayLength/2)

            for (i in 0..<arrayLength/2) {
                even_data[i] = data[2 * i]
                odd_data[i] = data[2 * i + 1]
            }

            val even_out = fft(even_data)
            val odd_out = fft(odd_data)

            val result = arrayOfNulls<CN>(arrayLength)

            // Smaller sub-transforms step through the same table: with arrayLength 1024, ratio is
            // 4 and j runs 0, 4, 8, ..., giving e^(-2πik/1024).
            val ratio: Int = dataLength / arrayLength

            var j = 0
            for (i in 0..<arrayLength/2) {
                result[i] = even_out[i]!!.add( odd_out[i]!!.mul(lookupTable[j]!!) )
                result[i + arrayLength/2] = even_out[i]!!.sub( odd_out[i]!!.mul(lookupTable[j]!!) )
                j+=ratio
            }


            return result
        }

        /**
         * Conjugates the caller's array in place, so data is changed afterwards; it only works for
         * arrays of length dataLength.
         */
        fun ifft(data: Array<CN?>): Array<CN?> {
            for (i in 0..<dataLength)
                data[i] = data[i]!!.conj()

            var result = fft(data)

            for (i in 0..<dataLength)
                result[i] = result[i]!!.conj()

            for (i in 0..<dataLength)
                result[i] = result[i]!!.divByReal(dataLength.toDouble())

            return result
        }
    }
}

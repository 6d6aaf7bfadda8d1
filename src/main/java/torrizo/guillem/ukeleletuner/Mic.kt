package torrizo.guillem.ukeleletuner

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder

// class stores all the microphone stuff
class Mic {
    // buffer size in bytes: dataSize 16-bit samples
    var AR: AudioRecord = AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
        dataSize * 2  )

    // check if microphone is initialized
    fun initialized(): Boolean {
        // start and getData require the initialized state.
        return AudioRecord.STATE_INITIALIZED == AR.state
    }

    // start microphone recording
    fun start(){
        AR.startRecording()
    }

    // get microphone (audio) data
    fun getData(): ShortArray{
        val data = ShortArray(dataSize)
        // READ_BLOCKING waits for dataSize shorts. The return value is ignored, so samples that
        // were not read stay zero.
        AR.read(data, 0, dataSize, AudioRecord.READ_BLOCKING)
        return data
    }

    fun stop(){
        AR.stop()
        // After release this AudioRecord cannot be started again, so a new Mic is needed.
        AR.release()
    }
}

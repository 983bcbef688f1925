/*
 * Wraps each raw audio chunk for an AudioEncoder and timestamps it from the running sample count.
 * start adds the track and starts the encoder, and writes before start or after stop are dropped.
 * Encoded output goes to the EncoderCallback only when the encoder uses callbacks.
 */
package media.codec

import android.media.MediaCodec
import android.media.MediaFormat
import android.system.ErrnoException
import java.io.IOException
import java.nio.ByteBuffer
import recording.EncoderConfig
import encoder.AudioEncoder
import format.AudioFormat

class CodecWriter @Throws(IOException::class, IllegalAccessException::class) constructor(
  config: EncoderConfig,
  format: AudioFormat,
  private val mediaFormat: MediaFormat,
  private val listener: EncoderCallback,
) : AudioSink {

  private var encoder: AudioEncoder

  private val bufferInfo = MediaCodec.BufferInfo()
  private var bufferIndex: Int = -1

  init {
    encoder = format.createEncoder(config.output())
  }

  private val frameSize = mediaFormat.getInteger("x-frame-size-in-bytes")
  private val sampleRate = mediaFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE)

  private var sampleCount = 0L
  private var started = false

  /**
   * Example: 22050 samples written at 44100 Hz gives 500000 us.
   */
  private fun computePresentationTimeUs(): Long =
    sampleCount * 1_000_000L / sampleRate

  override fun start() {
    if (started) return

    bufferIndex = encoder.addTrack(mediaFormat)

    encoder.start()
    started = true
  }

  override fun stop() {
    if (!started) return
    started = false

    encoder.stop()
  }

  @Throws(ErrnoException::class, IOException::class)
  override fun write(chunk: ByteArray) {
    if (!started) return

    val buffer: ByteBuffer = ByteBuffer.wrap(chunk)
    // Only whole frames are counted, so a trailing partial frame adds nothing to the sample count.
    val sampleCountInBuffer = buffer.remaining() / frameSize

    bufferInfo.run {
      offset = buffer.position()
      // wrap leaves position at 0 and limit at the chunk size, so the whole chunk is sent.
      size = buffer.limit()
      presentationTimeUs = computePresentationTimeUs()
    }

    if (encoder.usesCallback()) {
      listener.onData(encoder.encode(bufferIndex, buffer, bufferInfo))
    } else {
      encoder.encodeInto(bufferIndex, buffer, bufferInfo)
    }
    // Counted after encoding, so this chunk's timestamp reflects only earlier samples.
    sampleCount += sampleCountInBuffer
  }
}

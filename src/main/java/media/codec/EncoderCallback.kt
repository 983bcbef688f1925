/*
 * Receiver for encoded audio bytes and for errors raised while encoding.
 */
package media.codec

interface EncoderCallback {
  fun onData(encoded: ByteArray)
  fun onError(error: Exception)
}

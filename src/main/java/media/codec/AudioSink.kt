/*
 * Interface for a sink that receives raw audio byte chunks between start and stop.
 */
package media.codec

import android.system.ErrnoException
import java.io.IOException

interface AudioSink {
  fun start()

  @Throws(ErrnoException::class, IOException::class)
  fun write(chunk: ByteArray)

  fun stop()
}

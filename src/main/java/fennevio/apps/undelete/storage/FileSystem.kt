package fennevio.apps.undelete.storage

import java.io.Closeable
import java.io.RandomAccessFile
import java.nio.ByteBuffer

/** The bytes of a volume, read and written at positions; a scan of it can be paused. */
class FileSystem(path: String, private val writeable: Boolean) : Closeable {
    private val channel = RandomAccessFile(path, if (writeable) "rw" else "r").channel
    @Volatile
    private var paused = false

    /** The volume's size, or 0 when it is unknown (as for a device). */
    fun size(): Long = channel.size()

    /** Reads up to [length] bytes at [position]; returns how many were read, -1 at the end. */
    fun read(position: Long, buffer: ByteArray, length: Int) = channel.read(ByteBuffer.wrap(buffer, 0, length), position)

    fun write(position: Long, buffer: ByteArray, length: Int) {
        val data = ByteBuffer.wrap(buffer, 0, length)
        while (data.hasRemaining()) channel.write(data, position + data.position())
    }

    fun isWriteable() = writeable

    fun isPaused() = paused

    fun pauseScan() {
        paused = true
    }

    fun resumeScan() {
        paused = false
    }

    override fun close() = channel.close()
}

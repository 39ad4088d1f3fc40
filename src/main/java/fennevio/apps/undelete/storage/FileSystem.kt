/*
 * Wraps one file channel over a volume, opened read-only unless writeable, for reads, zeroing and
 * copying at given positions, none of which moves the channel's own position. The scanner reads it
 * chunk by chunk, restore copies ranges out and shred overwrites ranges; the volatile paused flag
 * is set from the UI and polled by the scan thread.
 */
package fennevio.apps.undelete.storage

import java.io.Closeable
import java.io.IOException
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.channels.WritableByteChannel

/** The bytes of a volume; a scan of it can be paused. */
class FileSystem(path: String, private val writeable: Boolean) : Closeable {
    private val channel = RandomAccessFile(path, if (writeable) "rw" else "r").channel
    @Volatile private var paused = false

    /** 0 when unknown, as for a device. */
    fun size(): Long = channel.size()

    fun read(position: Long, buffer: ByteArray, length: Int) = channel.read(ByteBuffer.wrap(buffer, 0, length), position)

    /** Overwrites [length] bytes at [position] with zeros. */
    fun zero(position: Long, length: Long) {
        var done = 0L
        // Writes zero-filled buffers of at most 64 KiB and adds up each write's count; 150000
        // bytes go out as 65536, 65536 and 18928.
        while (done < length) done += channel.write(ByteBuffer.allocate(minOf(length - done, 65536L).toInt()), position + done)
    }

    /** Copies [length] bytes at [position] into [target]. */
    fun copyTo(position: Long, length: Long, target: WritableByteChannel) {
        var done = 0L
        // transferTo may move fewer bytes than asked, hence the loop; a zero count ends the copy
        // with an IOException.
        while (done < length) done += channel.transferTo(position + done, length - done, target).takeIf { it > 0 } ?: throw IOException("End of volume")
    }

    fun isWriteable() = writeable

    fun isPaused() = paused

    fun pauseScan() { paused = true }

    fun resumeScan() { paused = false }

    override fun close() = channel.close()
}

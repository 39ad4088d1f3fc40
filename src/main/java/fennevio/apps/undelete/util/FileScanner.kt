/*
 * Carves files from a raw volume: scan reads 1 MiB chunks, tests signatures at fixed steps and
 * posts each finished entry to the main thread, where update stores it under category 0 and its
 * own category, notifies that category's listener and broadcasts EVENT_FILES_CHANGED. The one
 * shared instance also holds the mounted FileSystem that restore and shred use. The maps change
 * under the instance lock; abort and pause are volatile flags polled by the scanning thread.
 */
package fennevio.apps.undelete.util

import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.util.LongSparseArray
import android.util.SparseArray
import fennevio.apps.undelete.storage.FileEntry
import fennevio.apps.undelete.storage.FileSystem
import fennevio.apps.undelete.storage.FileType
import fennevio.apps.undelete.storage.StorageVolume
import fennevio.apps.undelete.storage.bytesAt
import fennevio.apps.undelete.ui.base.OperationResult
import java.io.Closeable
import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.nio.file.attribute.PosixFilePermission
import tiny.lib.kotlin.android.logWarn
import tiny.lib.misc.utils.Events

/** Finds files in a volume by their signatures and keeps them by category, each keyed by its offset. */
class FileScanner {

    fun interface Filter {
        fun accept(entry: FileEntry): Boolean
    }

    fun interface ChangeListener {
        fun onChange()

        companion object {
            fun of(block: () -> Unit) = ChangeListener(block)
        }
    }

    class Notifier {
        private var listener: ChangeListener? = null

        fun setListener(listener: ChangeListener) { this.listener = listener }

        fun clearListener() { listener = null }

        fun notifyChange() { listener?.onChange() }
    }

    companion object {
        const val EVENT_FILES_CHANGED = "EVENT_FILES_CHANGED"
        private const val CHUNK = 1 shl 20

        val instance = FileScanner()

        /** Keeps the entries whose end was found by their footer, so that a shred overwrites one file only. */
        val shredFilter = Filter { it.footerFound }
    }

    private val categories = SparseArray<Pair<LongSparseArray<FileEntry>, Notifier>>()
    @Volatile private var aborted = false
    @Volatile var mounted: FileSystem? = null
        private set

    init {
        // Key 0 gathers every entry; the other keys are the FileType category values.
        for (category in intArrayOf(0, 1, 2, 4, 8, 16, 32)) categories.put(category, Pair(LongSparseArray(), Notifier()))
    }

    fun categories() = categories

    fun foundFiles(): List<FileEntry> = synchronized(this) {
        categories[0].first.let { all -> List(all.size()) { all.valueAt(it) } }
    }

    fun reset() = synchronized(this) { for (i in 0 until categories.size()) categories.valueAt(i).first.clear() }

    fun clear() = reset()

    /**
     * Closing the returned handle closes the mounted file system and forgets it, so a use block
     * bounds a mount.
     */
    fun session() = Closeable {
        mounted?.close()
        mounted = null
    }

    /** Restore and shred use [fs]. */
    fun mount(fs: FileSystem) { mounted = fs }

    fun abort() { aborted = true }

    fun resolvePath(path: String): String =
            (if (File(path).isAbsolute) File(path) else File(Environment.getExternalStorageDirectory(), path)).canonicalPath

    /** Without [generic], null unless the volume holds a known file system. */
    fun openFileSystem(volume: StorageVolume, generic: Boolean): FileSystem? = try {
        val file = File(volume.path)
        // root may write to any file, so the owner's write permission decides too where java.nio.file can tell
        val ownerWrites = runCatching { PosixFilePermission.OWNER_WRITE in Files.getPosixFilePermissions(file.toPath()) }.getOrDefault(true)
        val fs = FileSystem(volume.path, file.canWrite() && ownerWrites)
        // An unrecognised volume is closed before null is returned, so no channel stays open.
        if (generic || isKnownFileSystem(fs)) fs else null.also { fs.close() }
    } catch (e: IOException) {
        logWarn("openFileSystem", e)
        null
    }

    /** 55 AA ending the first sector (FAT, NTFS) or ext's magic 53 EF at byte 1080. */
    private fun isKnownFileSystem(fs: FileSystem): Boolean {
        // 1082 bytes reach the end of the two-byte magic at 1080; a shorter read fails both checks
        // through bytesAt's length bound.
        val start = ByteArray(1082)
        val read = fs.read(0, start, start.size)
        return bytesAt(start, 510, read, byteArrayOf(0x55, 0xAA.toByte())) || bytesAt(start, 1080, read, byteArrayOf(0x53, 0xEF.toByte()))
    }

    /** On the main thread. */
    fun remove(entry: FileEntry) = update(entry) { it.remove(entry.offset) }

    private fun update(entry: FileEntry, change: (LongSparseArray<FileEntry>) -> Unit) {
        // Both maps change under the lock, but listeners and the event run outside it.
        val affected = intArrayOf(0, entry.type.category)
        synchronized(this) { for (category in affected) change(categories[category].first) }
        for (category in affected) categories[category].second.notifyChange()
        Events.send(EVENT_FILES_CHANGED)
    }

    /**
     * Looks for the signatures of [types] (FileType indices, all when empty) at each 4096-byte block, or each 512
     * bytes in a [deep] scan. An entry ends after its type's last footer found before the next entry starts, else at
     * the next entry or the volume's end. [onProgress] gets 0..10000 by bytes read (-1 while the size is unknown).
     */
    fun scan(fs: FileSystem, quick: Boolean, deep: Boolean, keepResults: Boolean, types: IntArray, filters: List<Filter>,
             onProgress: (Int, String?) -> Unit): OperationResult {
        // Clears any earlier abort, so abort only stops a scan that is already running.
        aborted = false
        if (!keepResults) reset()
        val chosen = FileType.values().filter { types.isEmpty() || it.ordinal in types }
        val step = if (quick && !deep) 4096 else 512
        val size = fs.size()
        // the spare bytes after a chunk let signatures and footers be read across its end
        val buffer = ByteArray(CHUNK + 64)
        val main = Handler(Looper.getMainLooper())
        var position = 0L
        var type: FileType? = null
        var start = 0L
        var end = -1L
        var reported = -100

        fun close(next: Long) {
            val found = type ?: return
            val entry = FileEntry(found, start, (if (end >= 0) minOf(end, next) else next) - start, end >= 0)
            // An entry rejected by any filter is dropped; with shredFilter, entries without a
            // footer are never listed.
            if (filters.all { it.accept(entry) }) main.post { update(entry) { it.put(entry.offset, entry) } }
        }

        while (true) {
            // Polls every 100 ms while paused; an abort also ends the wait.
            while (fs.isPaused() && !aborted) Thread.sleep(100)
            if (aborted) return OperationResult(false, "Aborted", false)
            val read = fs.read(position, buffer, buffer.size)
            // A read of -1 past the end, or of 0, ends the loop, and the open entry is then closed
            // at the final position.
            if (read <= 0) break
            // Only offsets below CHUNK are tried; position advances by limit, so the spare bytes
            // are scanned again as the next chunk's start, and CHUNK, 256 blocks of 4096, keeps
            // the steps aligned.
            val limit = minOf(read, CHUNK)
            for (i in 0 until limit step step) {
                // A new match closes the open entry at this offset, so entries never overlap.
                // Example: a JPG at 8192 whose last footer ends at 20002, with the next entry at
                // 24576, gets size 11810 with footerFound; without a footer it runs to 24576, size
                // 16384.
                chosen.firstOrNull { it.matches(buffer, i, read) }?.let {
                    close(position + i)
                    type = it
                    start = position + i
                    end = -1
                }
                type?.let { current ->
                    val footer = current.footer ?: return@let
                    for (j in i until minOf(i + step, limit)) {
                        // Searches only up to the next step, so each byte is checked once; a PNG
                        // footer at j gives end = position + j + 8.
                        if (bytesAt(buffer, j, read, footer)) end = position + j + footer.size + current.footerTail
                    }
                }
                val progress = if (size > 0) ((position + i) * 10000 / size).toInt() else -1
                // reported starts at -100, so progress 0 is reported at once, then every further
                // 100, one percent; an unknown size gives -1 and reports once per chunk.
                if (progress - reported >= 100 || (progress < 0 && i == 0)) {
                    onProgress(progress, null)
                    reported = progress
                }
            }
            position += limit
        }
        close(position)
        onProgress(10000, null)
        return OperationResult(true, "", false)
    }
}

/*
 * Checks rules of the scan engine directly, without the scan screen. It covers the single-slot
 * pushback of ScanActivity.PushbackIterator, where carved entries start and end on a hand-built
 * image, and which images openFileSystem accepts. Images come from ScanActivityTest.image, so
 * every offset below is a byte offset into a zero-filled temp file. FileScanner.instance is one
 * shared object, so each scan resets it before it runs.
 */
package fennevio.apps.undelete

import fennevio.apps.undelete.ScanActivityTest.Companion.image
import fennevio.apps.undelete.storage.FileSystem
import fennevio.apps.undelete.storage.StorageVolume
import fennevio.apps.undelete.ui.ScanActivity
import fennevio.apps.undelete.util.FileScanner
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class RulesTest {

    @Test
    fun pushbackIteratorHandsBackOnePushedElementFirst() {
        // next() takes 1. Pushing 1 and then 9 yields 9 and then 2, so a second push replaces the
        // first instead of stacking, and pushBack returns the same iterator so calls chain. Once
        // everything has been read, pushing null leaves nothing to read.
        val items = ScanActivity.PushbackIterator(listOf<Int?>(1, 2).iterator())
        items.next()
        assertEquals(listOf(9, 2), items.pushBack(1).pushBack(9).asSequence().toList())
        assertEquals(false, items.pushBack(null).hasNext())
    }

    private fun scan(deep: Boolean, vararg types: Int, filters: List<FileScanner.Filter> = emptyList()): List<String> {
        // A 30-byte start run and a 22-byte end run let sizes be counted by hand. The entry at 0
        // is 30 + 28 (the mimetype text) + 22 = 80 bytes. The entry at 4096 has two end runs and
        // is 30 + 22 + 22 = 74 bytes. The trailing "junk" is never counted.
        val zip = "PK\u0003\u0004" + "z".repeat(26)
        val end = "PK\u0005\u0006" + "e".repeat(18)
        // The png entry is its 8-byte start, "IEND" and the four bytes after it, 16 in all. The
        // jpg entry ends after its second closing pair, 7 bytes. The pdf entry is "%PDF%%EOF", 9
        // bytes. The entry at 8192 has no closing run.
        val volume = image(24576, 0 to zip + "mimetypeapplication/epub+zip" + end + "junk", 4096 to zip + end + end + "junk",
                8192 to "\u0000\u0000\u0000\u0018ftyp", 12288 to "\u0089PNG\r\n\u001A\nIENDcrc!junk",
                16384 to "\u00FF\u00D8\u00FF\u00FF\u00D9\u00FF\u00D9junk", 20992 to "%PDF%%EOFjunk")
        FileScanner.instance.reset()
        // The first two flags are each other's inverse. The progress callback is ignored.
        FileScanner.instance.scan(FileSystem(volume.path, false), !deep, deep, true, types, filters) { _, _ -> }
        // Runs whatever the scan posted to the main looper before foundFiles is read.
        ShadowLooper.idleMainLooper()
        return FileScanner.instance.foundFiles().map { "${it.name} ${it.size} ${it.footerFound}" }
    }

    @Test
    fun entriesAreFoundBySignatureAndEndAfterTheirLastFooter() {
        // The entry at 8192 has no footer, so footerFound is false, and its size is 4096, which is
        // the gap up to the png at 12288.
        val quick = listOf("0.epub 80 true", "4096.zip 74 true", "8192.mp4 4096 false", "12288.png 16 true", "16384.jpg 7 true")
        assertEquals(quick, scan(false))
        // The pdf at 20992 is on a 512-byte but not a 4096-byte boundary, and only the deep scan
        // finds it.
        assertEquals(quick + "20992.pdf 9 true", scan(true))
        // A type list of just 4 keeps the pdf alone.
        assertEquals(listOf("20992.pdf 9 true"), scan(true, 4))
        // shredFilter drops the one entry whose footer was not found.
        assertEquals(quick - "8192.mp4 4096 false", scan(false, filters = listOf(FileScanner.shredFilter)))
    }

    @Test
    fun onlyKnownFileSystemsOpenUnlessTheScanIsGeneric() {
        // Closes any file system that opened and reports only whether one did.
        fun opens(generic: Boolean, vararg parts: Pair<Int, String>) =
                FileScanner.instance.openFileSystem(StorageVolume(image(4096, *parts).path, ""), generic)?.also { it.close() } != null
        // A 4096-byte image opens without generic when it has the two bytes at 510 or the two at
        // 1080. A blank image opens only in a generic scan.
        assertEquals(listOf(true, true, false, true),
                listOf(opens(false, 510 to "\u0055\u00AA"), opens(false, 1080 to "\u0053\u00EF"), opens(false), opens(true)))
        // A path that does not exist gives null even when generic is true.
        assertEquals(null, FileScanner.instance.openFileSystem(StorageVolume("/no/such/volume", ""), true))
    }
}

/*
 * Defines what the scanner recognises: byte patterns built from Latin-1 literals, a bounds-checked
 * comparison shared with the file-system probe, and category bit values that FileScanner uses as
 * map keys and getCategoryName turns into labels.
 */
package fennevio.apps.undelete.storage

/**
 * ISO-8859-1 maps each char up to U+00FF to one byte of the same value, so the literals below
 * become raw bytes.
 */
private fun bytes(text: String) = text.toByteArray(Charsets.ISO_8859_1)

/** Whether [bytes] stand at [start] within the first [length] bytes of [buffer]. */
fun bytesAt(buffer: ByteArray, start: Int, length: Int, bytes: ByteArray): Boolean {
    // Bounded by length rather than the array size, so stale bytes never match; length 100, start
    // 98 and a 3-byte pattern give false.
    if (start + bytes.size > length) return false
    for (i in bytes.indices) if (buffer[start + i] != bytes[i]) return false
    return true
}

/** File kinds, tested in this order, by [signature]: offsets and the bytes there; an entry ends [footerTail] bytes after its last [footer]. */
enum class FileType(val category: Int, val extension: String, footer: String?, val footerTail: Int, vararg signature: Pair<Int, String>) {
    JPG(1, "jpg", "\u00FF\u00D9", 0, 0 to "\u00FF\u00D8\u00FF"),
    PNG(1, "png", "IEND", 4, 0 to "\u0089PNG\r\n\u001A\n"),
    MP3(2, "mp3", null, 0, 0 to "ID3"),
    MP4(4, "mp4", null, 0, 4 to "ftyp"),
    PDF(8, "pdf", "%%EOF", 0, 0 to "%PDF"),
    /**
     * EPUB must come before ZIP: both share the first signature and EPUB adds a second, so an EPUB
     * is taken as EPUB and other such archives fall through to ZIP.
     */
    EPUB(32, "epub", "PK\u0005\u0006", 18, 0 to "PK\u0003\u0004", 30 to "mimetypeapplication/epub+zip"),
    ZIP(16, "zip", "PK\u0005\u0006", 18, 0 to "PK\u0003\u0004");

    val footer = footer?.let(::bytes)
    private val signature = signature.map { (offset, text) -> offset to bytes(text) }

    fun matches(buffer: ByteArray, start: Int, length: Int) =
            signature.all { (offset, bytes) -> bytesAt(buffer, start + offset, length, bytes) }

    companion object {
        fun getCategoryName(category: Int) = when (category) {
            1 -> "Images"
            2 -> "Audio"
            4 -> "Video"
            8 -> "Documents"
            16 -> "Archives"
            32 -> "Books"
            else -> "All"
        }
    }
}

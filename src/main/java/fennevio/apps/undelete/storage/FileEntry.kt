/*
 * A found file's type and byte range, named by offset, e.g. 8192.jpg.
 */
package fennevio.apps.undelete.storage

class FileEntry(val type: FileType, val offset: Long, val size: Long, val footerFound: Boolean) {
    val name = "$offset.${type.extension}"
}

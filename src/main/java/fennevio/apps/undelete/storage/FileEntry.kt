package fennevio.apps.undelete.storage

/** A file found in a volume: [size] bytes from [offset]; [footerFound] when its end was found by its footer. */
class FileEntry(val type: FileType, val offset: Long, val size: Long, val footerFound: Boolean) {
    val name = "$offset.${type.extension}"
}

/*
 * Carries a volume's path and display name between components as a Parcelable; createFromParcel
 * must read the two strings in the order writeToParcel writes them, path first.
 */
package fennevio.apps.undelete.storage

import android.os.Parcel
import android.os.Parcelable

/** A volume to scan: the path of a block device or an image file. */
class StorageVolume(val path: String, val displayName: String) : Parcelable {

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<StorageVolume> {
            override fun createFromParcel(source: Parcel) = StorageVolume(source.readString()!!, source.readString()!!)

            override fun newArray(size: Int) = arrayOfNulls<StorageVolume>(size)
        }
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(path)
        dest.writeString(displayName)
    }

    override fun describeContents() = 0
}

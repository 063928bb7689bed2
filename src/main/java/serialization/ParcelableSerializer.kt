/*
 * Turns a parcelable into raw Parcel bytes and back through its creator.
 */
package serialization

import android.os.Parcel
import android.os.Parcelable

/**
 * Parcelables as bytes, for extras and storage within this app's own version.
 */
object ParcelableSerializer {
    @JvmStatic
    fun toByteArray(parcelable: Parcelable): ByteArray {
        val parcel = Parcel.obtain()
        try {
            parcelable.writeToParcel(parcel, 0)
            return parcel.marshall()
        } finally {
            // Recycling in finally returns the parcel to the pool even when writing or reading
            // throws.
            parcel.recycle()
        }
    }

    @JvmStatic
    fun <T> fromByteArray(bytes: ByteArray, creator: Parcelable.Creator<T>): T {
        val parcel = Parcel.obtain()
        try {
            parcel.unmarshall(bytes, 0, bytes.size)
            // unmarshall leaves the position at the end, so reading must rewind to the start.
            parcel.setDataPosition(0)
            return creator.createFromParcel(parcel)
        } finally {
            parcel.recycle()
        }
    }
}

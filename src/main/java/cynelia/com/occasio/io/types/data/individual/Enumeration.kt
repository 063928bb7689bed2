package cynelia.com.occasio.io.types.data.individual

import android.os.Parcel
import android.os.Parcelable

/**
 * One named value out of a set, such as a payment provider or a rounding strategy.
 */
class Enumeration(value: String) : BaseText(value), Parcelable {
    override fun writeToParcel(parcel: Parcel, flags: Int) = parcel.writeString(value)

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<Enumeration> {
        override fun createFromParcel(parcel: Parcel) = Enumeration(parcel.readString()!!)

        override fun newArray(size: Int) = arrayOfNulls<Enumeration>(size)
    }
}

package cynelia.com.occasio.notification

import android.os.Parcel
import android.os.Parcelable

/**
 * A notification the person was shown, as the tap on it hands it back.
 */
class Notification(val identifier: String, val title: String, val body: String) : Parcelable {
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(identifier)
        parcel.writeString(title)
        parcel.writeString(body)
    }

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<Notification> {
        override fun createFromParcel(parcel: Parcel) = Notification(parcel.readString()!!, parcel.readString()!!, parcel.readString()!!)

        override fun newArray(size: Int) = arrayOfNulls<Notification>(size)
    }
}

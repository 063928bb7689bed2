/*
 * Wraps a fixed list so it can travel in a Parcel: written as one list, and read back by the
 * creator into a new instance.
 */
package cynelia.com.occasio.scream.schema.collections

import android.os.Parcel
import android.os.Parcelable

/**
 * A fixed list of values, parcelled value by value.
 */
class StaticDefinedCollection<T>(val values: List<T>) : Parcelable {
    /**
     * An array becomes a list of its items; one value, a one-item list.
     */
    constructor(values: Array<out T>) : this(values.toList())
    constructor(value: T) : this(listOf(value))

    override fun writeToParcel(parcel: Parcel, flags: Int) = parcel.writeList(values)

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<StaticDefinedCollection<*>> {
        override fun createFromParcel(parcel: Parcel) =
            StaticDefinedCollection(parcel.readArrayList(StaticDefinedCollection::class.java.classLoader)!!.toList())

        override fun newArray(size: Int) = arrayOfNulls<StaticDefinedCollection<*>>(size)
    }
}

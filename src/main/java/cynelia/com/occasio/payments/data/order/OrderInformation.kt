/*
 * Holds the order data the payment flow passes between Android components as a Parcelable.
 * writeToParcel and the parcel constructor must keep the same field order: structs, providers,
 * service, id. Changing one without the other corrupts reads.
 */
package cynelia.com.occasio.payments.data.order

import android.os.Parcel
import android.os.Parcelable
import cynelia.com.occasio.io.types.any.Struct
import cynelia.com.occasio.io.types.data.individual.Enumeration
import cynelia.com.occasio.scream.schema.collections.StaticDefinedCollection

data class OrderInformation (
    val orderStructs: StaticDefinedCollection<Struct>?,
    val paymentProviders: List<Enumeration>,
    val service: String?,
    val orderId: String
) : Parcelable {
    /**
     * paymentProviders and orderId are non-null asserted, so a parcel lacking them throws.
     * orderStructs and service may come back null.
     */
    constructor(parcel: Parcel) : this(
        parcel.readParcelable(StaticDefinedCollection::class.java.classLoader),
        parcel.createTypedArrayList(Enumeration.CREATOR)!!,
        parcel.readString(),
        parcel.readString()!!
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeParcelable(orderStructs, flags)
        parcel.writeTypedList(paymentProviders)
        parcel.writeString(service)
        parcel.writeString(orderId)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<OrderInformation> {
        override fun createFromParcel(parcel: Parcel): OrderInformation {
            return OrderInformation(parcel)
        }

        /**
         * The array starts filled with nulls, as Parcelable.Creator expects.
         */
        override fun newArray(size: Int): Array<OrderInformation?> {
            return arrayOfNulls(size)
        }
    }
}

package cynelia.com.occasio.io.types;

import android.os.Parcel;

import java.io.Serializable;

import cynelia.com.occasio.javascript.JavaScriptValue;

/**
 * The value types of the content and the script.
 */
public interface Type {
    interface Any extends Serializable {
    }

    /**
     * An enumerated type, ordered by its declaration, and parcelled as Parcelable does. It does not
     * extend Parcelable, whose Creator would hide io.types.Creator in its implementations.
     */
    interface Enum<T> extends Any {
        int describeContents();

        void writeToParcel(Parcel dest, int flags);

        PrimitiveWrapper getPrimitiveWrapper();

        boolean isGreaterThan(T other);

        boolean isGreaterThanOrEqualTo(T other);

        boolean isLessThan(T other);

        boolean isLessThanOrEqualTo(T other);

        JavaScriptValue createJavaScriptValue();
    }
}

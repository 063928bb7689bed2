package cynelia.com.occasio.io.types;

import android.os.Parcelable;

import cynelia.com.occasio.javascript.JavaScriptValue;

public interface Creator {
    /** Creates an enumerated value from a parcel, a script value or a primitive. */
    interface Enum<T> extends Parcelable.Creator<T> {
        T with(JavaScriptValue javaScriptValue);

        T withPrimitive(PrimitiveWrapper primitiveWrapper);
    }
}

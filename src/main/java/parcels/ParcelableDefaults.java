package parcels;

import cynelia.com.occasio.io.types.Type;

public final class ParcelableDefaults {
    /** No parcelled value here holds file descriptors. */
    public static int describeContents(Type.Enum<?> value) {
        return 0;
    }
}

/*
 * Models each permission the app can ask for as an enum constant that knows how to request it,
 * whether it is already granted, and whether asking again is worthwhile. Runtime permissions go
 * through ActivityCompat, while exact-alarm access opens a system settings screen instead.
 * Constants cross Parcels as their ordinal and reach JavaScript or primitive wrappers as their
 * first key. They are rebuilt through CREATOR, fromKey or fromName. Prompt history is read from
 * the application's shared preferences, keyed by each constant's label.
 */
package cynelia.com.occasio.permissions;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Parcel;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import cynelia.com.occasio.BaseOccasioApplication;
import cynelia.com.occasio.io.types.Creator;
import cynelia.com.occasio.io.types.PrimitiveWrapper;
import cynelia.com.occasio.io.types.Type;
import cynelia.com.occasio.io.types.exceptions.IncorrectPrimitiveType;
import cynelia.com.occasio.javascript.JavaScriptValue;
import cynelia.com.occasio.javascript.JavaScriptValueFactory;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import parcels.ParcelableDefaults;
import scheduling.NotificationScheduler;

public enum PermissionType implements Type.Enum<PermissionType> {
    /**
     * Both keys resolve back to this constant through fromKey, but only keys[0] is ever written
     * out, so this constant always leaves as background_location.
     */
    LocationPermission("Location", new String[]{"background_location", "foreground_location"} /*Do not change these keys*/) {
        private List requiredPermissions() {
            // Background location joins the request only on API level 29 (Q); every other level
            // asks for coarse and fine location alone.
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
                return Arrays.asList(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
            }
            return Arrays.asList(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        }

        @Override
        public void requestPermission(Activity activity, int permissionRequestCode) {
            List<String> permissionsToRequest = requiredPermissions();

            ActivityCompat.requestPermissions(activity, permissionsToRequest.toArray(new String[permissionsToRequest.size()]), permissionRequestCode);
        }

        @Override
        public boolean isGranted(Context context) {
            // Only coarse location is checked, so this reports granted even when fine or
            // background access has not been given.
            return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        }

        @Override
        public boolean canRequest() {
            // Passes the label "Location", so the prompt check reads the preferences
            // Permission_Location_Initial and Permission_Location_Requestable.
            return isRequestable(labelOf(LocationPermission));
        }
    },
    BluetoothPermission("Bluetooth", new String[]{"bluetooth"} /*Do not change these keys*/) {
        private List requiredPermissions() {
           // Below API level 31 (S) the list is empty and isGranted returns true, so Bluetooth
           // counts as granted on those versions.
           if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                return Collections.emptyList();
            }
            return Arrays.asList(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        }

        @Override
        public void requestPermission(Activity activity, int permissionRequestCode) {
            List<String> permissionsToRequest = requiredPermissions();

            ActivityCompat.requestPermissions(activity, permissionsToRequest.toArray(new String[permissionsToRequest.size()]), permissionRequestCode);
        }

        @Override
        public boolean isGranted(Context context) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                return true;
            }
            // Both scan and connect must be granted; if either one is missing, the result is
            // false.
            return ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED;
        }
        @Override
        public boolean canRequest() {
            return isRequestable(labelOf(BluetoothPermission));
        }
    },
    CameraPermission("Camera", new String[]{"camera"} /*Do not change these keys*/) {
        private List requiredPermissions() {
            return Collections.singletonList(Manifest.permission.CAMERA);
        }

        @Override
        public void requestPermission(Activity activity, int permissionRequestCode) {
            List<String> permissionsToRequest = requiredPermissions();

            ActivityCompat.requestPermissions(activity, permissionsToRequest.toArray(new String[permissionsToRequest.size()]), permissionRequestCode);
        }

        @Override
        public boolean isGranted(Context context) {
            return ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
        }

        @Override
        public boolean canRequest() {
            // Unlike Location, Bluetooth and Notifications, camera ignores the stored prompt
            // history and always reports that it can be requested.
            return true;
        }
    },
    NotificationPermission("Notifications", new String[]{"notifications"} /*Do not change these keys*/) {
        private List requiredPermissions() {
            // Below API level 33 (Tiramisu) posting notifications needs no runtime grant, which is
            // why isGranted returns true there.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                return Collections.emptyList();
            }
            return Collections.singletonList(Manifest.permission.POST_NOTIFICATIONS);
        }

        @Override
        public void requestPermission(Activity activity, int permissionRequestCode) {
            List<String> permissionsToRequest = requiredPermissions();

            ActivityCompat.requestPermissions(activity, permissionsToRequest.toArray(new String[permissionsToRequest.size()]), permissionRequestCode);
        }

        @Override
        public boolean isGranted(Context context) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                return true;
            }
            return ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
        }
        @Override
        public boolean canRequest() {
            return isRequestable(labelOf(NotificationPermission));
        }
    },
    AlarmSchedulingPermission("AlarmScheduling", new String[]{"alarm_scheduling"} /*Do not change these keys*/) {
        @Override
        public void requestPermission(Activity activity, int permissionRequestCode) {
            // The package: URI scopes the system exact-alarm screen to this app; the outcome comes
            // back through onActivityResult with the request code, not through
            // onRequestPermissionsResult.
            Intent intent = new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM);
            intent.setData(Uri.parse("package:" + activity.getPackageName()));

            activity.startActivityForResult(intent, permissionRequestCode);
        }

        @Override
        public boolean isGranted(Context context) {
            // Grant state is whatever the notification scheduler reports about exact alarms, not a
            // checkSelfPermission result.
            return NotificationScheduler.getInstance().canScheduleExactAlarms();
        }

        @Override
        public boolean canRequest() {
            return true;
        }
    }, // Used for any permission that this platform does not need
    /**
     * Requesting does nothing, it always reads as granted and it never reads as requestable, so
     * callers can treat it as satisfied without prompting.
     */
    NotApplicable("", new String[]{""} /*Do not change these keys*/) {
        @Override
        public void requestPermission(Activity activity, int permissionRequestCode) {
        }

        @Override
        public boolean isGranted(Context context) {
            return true;
        }

        @Override
        public boolean canRequest() {
            return false;
        }
    };

    public static Creator.Enum<PermissionType> CREATOR = new Creator.Enum<PermissionType>() {
        @Override
        public PermissionType createFromParcel(Parcel in) {
            // Reads back the ordinal written by writeToParcel, so reordering or inserting
            // constants changes what an existing parcel decodes to; an out-of-range int throws
            // ArrayIndexOutOfBoundsException.
            return values()[in.readInt()];
        }

        @Override
        public PermissionType[] newArray(int size) {
            return new PermissionType[size];
        }

        @Override
        public PermissionType with(JavaScriptValue javaScriptValue) {
            // The JavaScript string is treated as a key, so an unknown string becomes
            // NotApplicable instead of failing.
            return fromKey(javaScriptValue.asString());
        }

        @Override
        public PermissionType withPrimitive(PrimitiveWrapper primitiveWrapper) {
            // Catching Throwable covers both IncorrectPrimitiveType and anything fromKey throws,
            // such as the NullPointerException from switching on a null string, and rethrows it
            // unchanged without wrapping.
            try {
                if (!(primitiveWrapper instanceof PrimitiveWrapper.String)) {
                    throw new IncorrectPrimitiveType();
                }

                return PermissionType.fromKey(((PrimitiveWrapper.String) primitiveWrapper).getValue());
            } catch (Throwable throwable) {
                throw sneakyThrow(throwable);
            }
        }

        // Rethrows a checked exception without declaring it
        @SuppressWarnings("unchecked")
        private <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
            // The cast to T is erased, so no check happens and the original throwable propagates
            // as is; the RuntimeException return type only lets the caller write throw, because
            // nothing is ever returned.
            throw (T) thrown;
        }
    };

    private final String label;
    private final String[] keys;
    /**
     * Returns true unless the permission is marked as seen and its requestable flag is stored as
     * false. With no stored values it returns true; with Initial true and Requestable false it
     * returns false.
     */
    private static boolean shouldPrompt(String key) {
        boolean hasBeenSeenBefore = BaseOccasioApplication.getSharedPreferences().getBoolean("Permission_" + key + "_Initial", false);
        boolean userCouldRepromptSystem = BaseOccasioApplication.getSharedPreferences().getBoolean("Permission_" + key + "_Requestable", true);
        return !hasBeenSeenBefore || userCouldRepromptSystem;
    }

    /**
     * The constant bodies call these static helpers with their own label, so the preference keys
     * are built from labels, not from the keys array.
     */
    static String labelOf(PermissionType enumType) {
        return enumType.label;
    }

    static boolean isRequestable(String label) {
        return shouldPrompt(label);
    }

    PermissionType(String label, String[] keys) {
        this.label = label;
        this.keys = keys;
    }

    public abstract void requestPermission(Activity activity, int permissionRequestCode);
    public abstract boolean isGranted(Context context);
    public abstract boolean canRequest();

    /**
     * Maps serialized keys, and any unknown key quietly becomes NotApplicable; a null key throws
     * NullPointerException from the string switch.
     */
    public static PermissionType fromKey(String key) {
        switch (key) {
            case "background_location":
            case "foreground_location":
                return LocationPermission;
            case "camera":
                return CameraPermission;
            case "notifications":
                return NotificationPermission;
            case "bluetooth":
                return BluetoothPermission;
            case "alarm_scheduling":
                return AlarmSchedulingPermission;
            default:
                return NotApplicable;
        }
    }

    /**
     * Uses a different vocabulary from fromKey, such as location and alarmScheduling, and an
     * unknown name throws EnumConstantNotPresentException instead of returning NotApplicable.
     */
    public static PermissionType fromName(String name) {
        switch (name) {
            case "location":
                return LocationPermission;
            case "camera":
                return CameraPermission;
            case "notifications":
                return NotificationPermission;
            case "bluetooth":
                return BluetoothPermission;
            case "alarmScheduling":
                return AlarmSchedulingPermission;
            default:
                throw new EnumConstantNotPresentException(PermissionType.class, name);
        }
    }

    public String getLabel() {
        return label;
    }

    @Override
    public PrimitiveWrapper.String getPrimitiveWrapper() {
        // Only the first key is emitted, matching createJavaScriptValue, so LocationPermission is
        // always represented as background_location.
        return new PrimitiveWrapper.String(keys[0]);
    }

    @Override
    public int describeContents() {
        return ParcelableDefaults.describeContents(this);
    }

    /**
     * These comparisons follow declaration order through compareTo. For example,
     * LocationPermission (ordinal 0) is less than CameraPermission (ordinal 2), so reordering the
     * constants changes every result.
     */
    @Override
    public boolean isGreaterThan(PermissionType other) {
        return this.compareTo(other) > 0;
    }

    @Override
    public boolean isGreaterThanOrEqualTo(PermissionType other) {
        return this.compareTo(other) >= 0;
    }

    @Override
    public boolean isLessThan(PermissionType other) {
        return this.compareTo(other) < 0;
    }

    @Override
    public boolean isLessThanOrEqualTo(PermissionType other) {
        return this.compareTo(other) <= 0;
    }

    @Override
    public JavaScriptValue createJavaScriptValue() {
        return JavaScriptValueFactory.create(keys[0]);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes only the ordinal; createFromParcel depends on the constants keeping the same
        // order.
        dest.writeInt(this.ordinal());
    }
}

/*
 * Checks the PermissionType values: lookup by key and by name, conversion to and from script
 * values and primitives, parcelling, the way each type asks the system, and how grant and
 * requestable state are read. The tests share the application instance and its preferences.
 * Robolectric shadows record permission requests and started activities and control what the
 * system reports for grants and exact alarms.
 */
package cynelia.com.occasio.permissions

import android.Manifest
import android.app.Activity
import android.os.Parcel
import android.provider.Settings
import cynelia.com.occasio.BaseOccasioApplication
import cynelia.com.occasio.io.types.PrimitiveWrapper
import cynelia.com.occasio.io.types.exceptions.IncorrectPrimitiveType
import cynelia.com.occasio.javascript.JavaScriptValueFactory
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager

@RunWith(RobolectricTestRunner::class)
class PermissionTypeTest {
    private val app = BaseOccasioApplication.getInstance()

    @Test
    fun mapsKeysAndNames() {
        // fromKey and fromName match different strings: "alarmScheduling" is a name, so fromKey
        // returns NotApplicable for it instead of failing, while fromName finds the type.
        assertEquals(PermissionType.LocationPermission, PermissionType.fromKey("foreground_location"))
        assertEquals(PermissionType.NotApplicable, PermissionType.fromKey("alarmScheduling"))
        assertEquals(PermissionType.AlarmSchedulingPermission, PermissionType.fromName("alarmScheduling"))
        // LocationPermission is found by the key foreground_location, yet its script value is
        // background_location, so key lookup and value output differ.
        assertEquals("background_location", PermissionType.LocationPermission.createJavaScriptValue().asString())
        assertEquals(PermissionType.CameraPermission, PermissionType.CREATOR.with(JavaScriptValueFactory.create("camera")))
        // isGreaterThan and isLessThanOrEqualTo order the types; Camera ranks above Bluetooth, and
        // a type is less than or equal to itself.
        assertTrue(PermissionType.CameraPermission.isGreaterThan(PermissionType.BluetoothPermission))
        assertTrue(PermissionType.CameraPermission.isLessThanOrEqualTo(PermissionType.CameraPermission))
    }

    /**
     * Unlike fromKey, fromName throws for an unknown name instead of returning NotApplicable.
     */
    @Test(expected = EnumConstantNotPresentException::class)
    fun refusesAnUnknownName() {
        PermissionType.fromName("microphone")
    }

    @Test
    fun convertsStringPrimitivesOnly() {
        assertEquals(PermissionType.BluetoothPermission, PermissionType.CREATOR.withPrimitive(PrimitiveWrapper.String("bluetooth")))
        assertEquals("notifications", PermissionType.NotificationPermission.primitiveWrapper.toString())
        // Only string primitives convert; a boolean must throw IncorrectPrimitiveType, and
        // reaching the next line fails the test.
        try {
            PermissionType.CREATOR.withPrimitive(PrimitiveWrapper.Boolean(true))
            throw AssertionError("a boolean primitive was accepted")
        } catch (expected: IncorrectPrimitiveType) {
        }
    }

    @Test
    fun parcelsByOrdinal() {
        val parcel = Parcel.obtain()
        // After writing, the parcel is rewound so createFromParcel reads from the start.
        PermissionType.AlarmSchedulingPermission.writeToParcel(parcel, 0)
        parcel.setDataPosition(0)
        assertEquals(PermissionType.AlarmSchedulingPermission, PermissionType.CREATOR.createFromParcel(parcel))
    }

    @Test
    fun requestsEachTypeItsOwnWay() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Location asks for both coarse and fine location through the runtime permission request.
        PermissionType.LocationPermission.requestPermission(activity, 501)
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION), request.requestedPermissions.toList())

        // Alarm scheduling has no runtime request; it opens the exact-alarm settings screen for
        // this package and passes the request code through.
        PermissionType.AlarmSchedulingPermission.requestPermission(activity, 700)
        val settings = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, settings.intent.action)
        assertEquals("package:" + activity.packageName, settings.intent.dataString)
        assertEquals(700, settings.requestCode)
    }

    @Test
    fun grantsFollowTheSystemAndTheSdk() {
        // Location counts as granted once coarse location alone is granted.
        assertFalse(PermissionType.LocationPermission.isGranted(app))
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        assertTrue(PermissionType.LocationPermission.isGranted(app))
        assertFalse(PermissionType.NotificationPermission.isGranted(app))
        // Alarm scheduling follows AlarmManager's exact-alarm capability, switched here through
        // the shadow.
        ShadowAlarmManager.setCanScheduleExactAlarms(false)
        assertFalse(PermissionType.AlarmSchedulingPermission.isGranted(app))
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        assertTrue(PermissionType.AlarmSchedulingPermission.isGranted(app))
    }

    @Test
    fun isRequestableUntilMarkedOtherwiseAfterTheFirstResult() {
        val preferences = BaseOccasioApplication.getPreferences()
        assertTrue(PermissionType.BluetoothPermission.canRequest())
        // canRequest turns false once the Initial flag is set and Requestable is false;
        // MainActivity writes keys of this Permission_<Name>_ form when permission results arrive.
        preferences.edit().putBoolean("Permission_Bluetooth_Initial", true).putBoolean("Permission_Bluetooth_Requestable", false).commit()
        assertFalse(PermissionType.BluetoothPermission.canRequest())
    }
}

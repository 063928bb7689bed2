/*
 * Drives MainActivity under Robolectric with a new local park API server for each test, and reads
 * back what reached the script layer through the script's receivedCalls value. It covers launching
 * and push-token registration, deep links and notification intents, back handling across the modal
 * and push stacks, and holding the activity only while it is resumed. It also covers how
 * permission results are stored in preferences and how they chain into further requests.
 */
package cynelia.com.occasio.ui

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.widget.TextView
import cynelia.com.occasio.BaseOccasioApplication
import cynelia.com.occasio.api.retrofit.requests.APIInstallation
import cynelia.com.occasio.javascript.JavaScriptEnvironment
import cynelia.com.occasio.notification.Notification
import cynelia.com.occasio.notification.NotificationExtras
import cynelia.com.occasio.scream.functions.environment.BluetoothStatus
import cynelia.com.occasio.update_notifications.IUpdatables
import cynelia.com.occasio.variables_scope.VariableScope
import modal.ModalStack
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import parkservice.ParkApiServer
import testsupport.breadcrumbs
import testsupport.startParkApi
import testsupport.waitFor

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private lateinit var server: ParkApiServer

    @Before
    fun setUp() {
        server = startParkApi()
    }

    @After
    fun tearDown() = server.stop()

    /**
     * setup() creates, starts and resumes the activity, so the intent has been handled before the
     * test reads any results.
     */
    private fun launch(intent: Intent = Intent(Intent.ACTION_MAIN)): ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup()

    /**
     * Evaluates receivedCalls in a fresh VariableScope and returns it as a string; the tests
     * search it for the calls the app made into the script.
     */
    private fun scriptCalls() = JavaScriptEnvironment.getInstance().run("receivedCalls", VariableScope())!!.asString()

    @Test
    fun opensFromTheLauncherShowingTheFirstInterfaceAndRegistersThePushToken() {
        val app = BaseOccasioApplication.getInstance()
        val preferences = BaseOccasioApplication.getPreferences()
        // A stale installation token is stored first; the test then expects exactly one
        // installation on the server.
        preferences.edit().putString(APIInstallation.SP_INSTALLATION_TOKEN, "stale").commit()
        // Starts the activity through the package's launcher intent, so the launcher entry is what
        // opens the app.
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val activity = Robolectric.buildActivity(Class.forName(launcher.component!!.className) as Class<MainActivity>, launcher).setup().get()
        // Token registration is asynchronous, and SP_SENT_GCM_TOKEN becomes true once the token
        // has been sent.
        waitFor { preferences.getBoolean("SP_SENT_GCM_TOKEN", false) }

        assertEquals("home", activity.storyboardInterface!!.name)
        assertEquals("Welcome to the resort", (activity.interfaceFragment!!.view as TextView).text)
        assertSame(activity, BaseOccasioApplication.getActivityTracker().currentActivity)
        val token = preferences.getString("SP_GCM_ID", null)!!
        // The saved SP_GCM_ID token must be the only token pushed, with exactly one installation.
        assertEquals(listOf(token) to 1, server.pushTokens to server.installationCount)
        assertTrue(scriptCalls().contains("didRegisterPushNotificationToken $token"))
        assertTrue(breadcrumbs().any { it.startsWith("Trace ACTIVITY MainActivity") })
    }

    @Test
    fun handsDeepLinksToTheScriptUnlessConsumedOrFromHistory() {
        val view = Intent(Intent.ACTION_VIEW, Uri.parse("exampleresort://rides/7"))
        val controller = launch(view)
        assertTrue(scriptCalls().contains("didOpenDeepLink exampleresort://rides/7"))

        // Links that arrive later through newIntent are also handed on, but the exampleresort-auth
        // scheme never reaches the script.
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("exampleresort://shows/2")))
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("exampleresort-auth://signed-in")))
        assertTrue(scriptCalls().contains("didOpenDeepLink exampleresort://shows/2"))
        assertFalse(scriptCalls().contains("signed-in"))

        // A link relaunched from recent history is not handed on again.
        launch(Intent(Intent.ACTION_VIEW, Uri.parse("exampleresort://old")).addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY))
        assertFalse(scriptCalls().contains("exampleresort://old"))
    }

    @Test
    fun handsATappedNotificationToTheHub() {
        // A notification passed in the intent extras reaches the script with its id.
        launch(Intent().putExtra(NotificationExtras.EXTRA_NOTIFICATION, Notification("show-1", "Show", "Starts soon")))
        assertTrue(scriptCalls().contains("didOpenNotification show-1"))
    }

    @Test
    fun backDismissesTheModalThenPopsThePushStackThenFinishes() {
        val activity = launch().get()
        activity.pushFragment!!.push("map")
        val modal = ModalStack.present(activity, "map")
        assertSame(modal, activity.modalFragment)
        assertEquals("map", activity.storyboardInterface!!.name)

        // Back dismisses the modal first and leaves the pushed interface; the second back pops to
        // home, and only the third, with nothing left, finishes the activity.
        activity.onBackPressed()
        assertNull(activity.modalFragment)
        assertEquals("map", activity.storyboardInterface!!.name)
        activity.onBackPressed()
        assertEquals("home", activity.storyboardInterface!!.name)
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun holdsTheActivityInTheScriptOnlyWhileResumedAndKeepsNoState() {
        val controller = launch()
        // The script's mainActivity is set while the activity is resumed and cleared on pause.
        assertSame(controller.get(), JavaScriptEnvironment.getInstance().mainActivity)
        controller.pause()
        assertNull(JavaScriptEnvironment.getInstance().mainActivity)

        val state = Bundle().apply { putString("kept", "no") }
        // Saving state empties the bundle, including keys the caller put in, so nothing is
        // restored later.
        controller.saveInstanceState(state)
        assertTrue(state.isEmpty)

        // Destroying the activity also empties the modal stack, so a later back press has nothing
        // to dismiss.
        ModalStack.present(controller.get(), "map")
        controller.stop().destroy()
        assertFalse(ModalStack.handleBackPressed())
    }

    @Test
    fun recordsPermissionResultsAndReportsTheStatus() {
        val controller = launch()
        val activity = controller.get()
        val preferences = BaseOccasioApplication.getPreferences()
        val location = arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION)
        val denied = intArrayOf(PackageManager.PERMISSION_DENIED)

        // The first denial sets the Initial flag and keeps Requestable true; a second denial with
        // the same code turns Requestable false.
        activity.onRequestPermissionsResult(200, location, denied)
        assertTrue(preferences.getBoolean("Permission_Location_Initial", false))
        assertTrue(preferences.getBoolean("Permission_Location_Requestable", true))
        activity.onRequestPermissionsResult(200, location, denied)
        assertFalse(preferences.getBoolean("Permission_Location_Requestable", true))
        // The result also logs a permission-status breadcrumb that includes the camera state.
        assertTrue(breadcrumbs().any { it.startsWith("permission: location_bluetooth_android_12") && it.contains("camera=false") })

        var bluetoothUpdates = 0
        // A Bluetooth result notifies BluetoothStatus's update manager exactly once and sets the
        // Bluetooth Initial flag.
        BluetoothStatus.getUpdateManager().add(IUpdatables { bluetoothUpdates++ })
        activity.onRequestPermissionsResult(300, arrayOf(Manifest.permission.BLUETOOTH_SCAN), denied)
        assertEquals(1, bluetoothUpdates)
        assertTrue(preferences.getBoolean("Permission_Bluetooth_Initial", false))

        val background = arrayOf(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        // Background location keeps its own Requestable flag, turned off by the second denial.
        activity.onRequestPermissionsResult(502, background, denied)
        activity.onRequestPermissionsResult(502, background, denied)
        assertFalse(preferences.getBoolean("Permission_BackgroundLocation_Requestable", true))
    }

    @Test
    fun chainsLocationRequestsUpToBackgroundLocation() {
        val activity = launch().get()
        val shadow = shadowOf(activity)
        val both = arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)
        val granted = PackageManager.PERMISSION_GRANTED
        val denied = PackageManager.PERMISSION_DENIED

        // Under code 501 a partial grant starts no further request; under 503 it leads to a
        // request with code 504, and 504 leads to code 502, which asks for background location.
        activity.onRequestPermissionsResult(501, both, intArrayOf(granted, denied))
        assertNull(shadow.lastRequestedPermission)
        activity.onRequestPermissionsResult(503, both, intArrayOf(granted, denied))
        assertEquals(504, shadow.lastRequestedPermission.requestCode)
        activity.onRequestPermissionsResult(504, both, intArrayOf(granted, denied))
        assertEquals(502, shadow.lastRequestedPermission.requestCode)
        assertEquals(Manifest.permission.ACCESS_BACKGROUND_LOCATION, shadow.lastRequestedPermission.requestedPermissions[0])
    }
}

/*
 * Hosts the app's main interface and connects it to the activity tracker, the JavaScript
 * environment and the notification hub. Launch and new intents go first to the deep link handler,
 * then to the notification hub or to the script handler for ACTION_VIEW. The modal and push
 * fragments are looked up on each access and exposed through Parent. Back presses go to
 * ModalStack, then to the push fragment, and finish the activity only if neither consumes them.
 * Permission results are recorded per permission in shared preferences and then lead to analytics
 * events or to staged location requests that end with background location. At creation the
 * Firebase push token is fetched, stored, sent to the API and reported to scripts.
 */
package cynelia.com.occasio.ui

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import cynelia.com.occasio.BaseOccasioApplication
import cynelia.com.occasio.R
import cynelia.com.occasio.api.retrofit.requests.APIPushToken
import cynelia.com.occasio.io.types.PrimitiveWrapper
import cynelia.com.occasio.io.types.data.individual.Text
import cynelia.com.occasio.javascript.JavaScriptEnvironment
import cynelia.com.occasio.javascript.action_bridges.Permission
import cynelia.com.occasio.logging.Logger
import cynelia.com.occasio.notification.Notification
import cynelia.com.occasio.notification.NotificationExtras
import cynelia.com.occasio.notification.NotificationHub
import cynelia.com.occasio.scream.functions.environment.BluetoothStatus
import cynelia.com.occasio.storyboard.StoryboardInterface
import cynelia.com.occasio.ui.interface_fragment.InterfaceFragment
import cynelia.com.occasio.ui.presentation.interface_objects.Parent
import cynelia.com.occasio.utils.EventTracker
import cynelia.com.occasio.utils.PlatformCheck
import cynelia.com.occasio.variables_scope.VariableScope
import com.google.android.gms.tasks.Task
import com.google.firebase.messaging.FirebaseMessaging
import modal.ModalStack
import scheduling.NotificationScheduler
import tracing.TraceCategory
import tracing.Tracer
import tracing.TracerFactory

class MainActivity : DelegateActivity(), Parent {

    fun isEnabled(): Boolean {
        return false
    }

    /**
     * Number appended to the push fragment tag and the modal fragment result key.
     */
    fun tagSuffix(): Int {
        // With 0 the push fragment tag is "PUSH_FRAGMENT_TAG0" and the result key is
        // "modalFragmentResult-0".
        return 0
    }

    /**
     * Started in onCreate and ended in onResume, so a trace covers creation up to the activity
     * resuming.
     */
    private var tracer: Tracer? = null


    fun requestPermission(permissionNeeded: String, requestCode: Int) {
        // A request goes out only when the permission isn't granted yet, and its answer arrives in
        // onRequestPermissionsResult under the given requestCode.
        if (ContextCompat.checkSelfPermission(this, permissionNeeded) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, arrayOf(permissionNeeded), requestCode)
        }
    }

    private fun registerNotifications() {
        NotificationHub.getInstance().register(this)
    }

    /**
     * Returns (approximate, precise) from the result arrays, and a permission that is absent stays
     * false; for example coarse granted and fine denied gives (true, false).
     */
    private fun parsePermissionResults(permissions: Array<out String>, grantResults: IntArray): Pair<Boolean, Boolean> {
        var approximate = false
        var precise = false

        for (i in permissions.indices) {
            if (permissions[i] == Manifest.permission.ACCESS_COARSE_LOCATION) {
                approximate = grantResults[i] == PackageManager.PERMISSION_GRANTED
            } else if (permissions[i] == Manifest.permission.ACCESS_FINE_LOCATION ) {
                precise = grantResults[i] == PackageManager.PERMISSION_GRANTED
            }
        }

        return Pair(approximate, precise)
    }

    private fun sendPermissionStatus() {
        // Every flag is read from the current grant state when this runs, not from the arrays of
        // the triggering result, so all seven are reported together in one event.
        EventTracker.getInstance().trackEvent("permission", "location_bluetooth_android_12",
            EventTracker.Property("alarm_scheduling",
                PrimitiveWrapper.Boolean(NotificationScheduler.getInstance().canScheduleAlarms())),
            EventTracker.Property("bluetooth",
                PrimitiveWrapper.Boolean(ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) ==
                         PackageManager.PERMISSION_GRANTED)
            ),
            EventTracker.Property("camera",
                PrimitiveWrapper.Boolean(ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) ==
                        PackageManager.PERMISSION_GRANTED)
                ),
            EventTracker.Property("approximate_location",
                PrimitiveWrapper.Boolean(ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                ) == PackageManager.PERMISSION_GRANTED)),
            EventTracker.Property("precise_location",
                PrimitiveWrapper.Boolean(
                ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.ACCESS_FINE_LOCATION
                ) == PackageManager.PERMISSION_GRANTED)
            ),
            EventTracker.Property("background_location",
                PrimitiveWrapper.Boolean(
                ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.ACCESS_BACKGROUND_LOCATION
                ) == PackageManager.PERMISSION_GRANTED)
            ),
            EventTracker.Property("notification",
                PrimitiveWrapper.Boolean(ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) ==
                        PackageManager.PERMISSION_GRANTED)
                )
            )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is set before super.onCreate so that it is in place when the layout is
        // inflated.
        setTheme(R.style.AppTheme_NoActionBar)
        super.onCreate(savedInstanceState)
        tracer = TracerFactory.start(TraceCategory.ACTIVITY, "MainActivity")
        setContentView(R.layout.activity_interface)
        fetchPushToken()
        // Listen for results posted by modal fragments
        supportFragmentManager.setFragmentResultListener("modalFragmentResult-${tagSuffix()}", this) { _, bundle ->
            onModalResult(this, bundle)
        }

        // The activity is attached to the tracker before any intent handling below runs.
        BaseOccasioApplication.getActivityTracker().attach(this)

        // See if we've started from a link, handling deep linking if necessary
        val url = intent.data
        // A true result means the link was consumed, and no notification or deep link handling
        // follows.
        if (!BaseOccasioApplication.getDeepLinkHandler().handleData(url)) {
            // Make sure that the intent hasn't come from the history
            if ((intent.flags and Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0) {
                // A notification extra takes precedence over the intent's action.
                if (intent.hasExtra(NotificationExtras.EXTRA_NOTIFICATION)) {
                    NotificationHub.getInstance().handleNotification(
                        intent.getParcelableExtra<Notification>(
                            NotificationExtras.EXTRA_NOTIFICATION
                        ))
                } else {
                    when (intent.action) {
                        // Actions other than ACTION_VIEW are ignored.
                        Intent.ACTION_VIEW -> handleDeepLink(intent)
                    }
                }
            }
        }
        // Ensure notifications are registered
        registerNotifications()
    }

    /**
     * Unlike onCreate, new intents skip the launched-from-history check.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        if (intent != null) {
            // See if we've started from a link, handling deep linking if necessary
            val url = intent.data
            // Returning here also skips registerNotifications for this intent.
            if (BaseOccasioApplication.getDeepLinkHandler().handleData(url)) return
            if (intent.hasExtra(NotificationExtras.EXTRA_NOTIFICATION)) {
                NotificationHub.getInstance().handleNotification(
                    intent.getParcelableExtra<Notification>(NotificationExtras.EXTRA_NOTIFICATION))
            } else {
                when (intent.action) {
                    Intent.ACTION_VIEW -> handleDeepLink(intent)
                }
            }
        }
        // Ensure notifications are registered
        registerNotifications()
    }

    /**
     * Appropriately pushes or pops the back stack when the back button is pressed, dismissing if
     * there isn't a controlled back stack already.
     */
    override fun onBackPressed() {
        // ModalStack gets the first chance; a null push fragment or a false result falls through
        // to the default handling, which clears the modal stack and finishes.
        if (!ModalStack.handleBackPressed()) {
            if (pushFragment?.handleBackPressed() != true) {
                super.onBackPressed()
                ModalStack.clear()
                finish()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // The environment holds this activity only between onResume and onPause.
        JavaScriptEnvironment.getInstance().addMainActivity(this)
        tracer?.end()
    }

    override fun onPause() {
        JavaScriptEnvironment.getInstance().removeMainActivity()
        super.onPause()
    }

    override fun onDestroy() {
        ModalStack.clear()
        super.onDestroy()
    }

    /**
     * Clears the outgoing state so that Android doesn't try to restore the fragments.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        outState.clear()
    }

    /**
     * Sets the result of a [Permission].
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // Request codes without a mapping give null, and the preference bookkeeping is then
        // skipped.
        val permissionName = Permission.requestCodeToSharedPrefString(requestCode)
        permissionName?.let {
            val (name, permission) = it
            val preferences = BaseOccasioApplication.getPreferences()
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // The first result only sets the Initial flag; on later results the permission is
                // marked not requestable once the system would no longer show a rationale.
                if (preferences.getBoolean("Permission_${name}_Initial", false)) {
                    if (!shouldShowRequestPermissionRationale(permission)) {
                        preferences.edit().putBoolean("Permission_${name}_Requestable", false).apply()
                    }
                } else {
                    preferences.edit().putBoolean("Permission_${name}_Initial", true).apply()
                }
            } else {
                // Below Android M there is no rationale check, so any second result for the same
                // name marks the permission not requestable.
                if (preferences.getBoolean("Permission_${name}_Initial", false)) {
                    preferences.edit().putBoolean("Permission_${name}_Requestable", false).apply()
                } else {
                    preferences.edit().putBoolean("Permission_${name}_Initial", true).apply()
                }
            }
        }

        // Codes 200, 400 and 600 only report permission status, and 300 also posts a Bluetooth
        // status update.
        when (requestCode) {
            200,
            400 -> {
                sendPermissionStatus()
            }

            300 -> {
                sendPermissionStatus()
                BluetoothStatus.postUpdate()
            }

            501 -> {
                // Background location is requested only when no entry was denied; an empty result
                // leaves the flag at 1 and also leads to the request.
                var permissionsGranted = 1
                for (i in permissions.indices) {
                    if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                        permissionsGranted = 0
                    }
                }
                if (permissionsGranted != 0) {
                    requestBackgroundLocation()
                }
            }

            600 -> {
                sendPermissionStatus()
            }

            503 -> {
                // Both granted leads straight to background location, approximate only repeats the
                // request for both under 504, and neither granted stops the flow.
                val (approximate, precise) = parsePermissionResults(permissions, grantResults)
                if (approximate && precise) {
                    requestBackgroundLocation()
                } else if (approximate && !precise) {
                    ActivityCompat.requestPermissions(
                        this,
                        arrayOf(
                            Manifest.permission.ACCESS_COARSE_LOCATION,
                            Manifest.permission.ACCESS_FINE_LOCATION,
                        ),
                        504
                    )
                }
            }

            504 -> {
                // At this stage approximate location alone is enough to go on to background
                // location.
                val (approximate, _) = parsePermissionResults(permissions, grantResults)
                if (approximate) {
                    requestBackgroundLocation()
                }
            }
        }
    }

    private fun requestBackgroundLocation() {
        // The answer returns as code 502, which has no branch in the when above, so only the
        // shared preference step can apply to it.
        ActivityCompat.requestPermissions(
            this,
            arrayOf(Manifest.permission.ACCESS_BACKGROUND_LOCATION),
            502
        )
    }

    private fun handleDeepLink(intent: Intent) {
        // The data is turned into a string, so an intent without data passes the text "null" as
        // URL.
        val variables = VariableScope(variables = mapOf("URL" to Text("${intent.data}")))
        JavaScriptEnvironment.getInstance().run(
            "didOpenDeepLink",
            variables
        )
    }

    //region Getter Methods

    override val interfaceFragment get(): InterfaceFragment? =
        pushFragment?.interfaceFragment

    override val storyboardInterface get(): StoryboardInterface? =
        interfaceFragment?.storyboardInterface

    /**
     * Only a ModalFragment placed directly in the content view counts; any other fragment there
     * gives null.
     */
    override val modalFragment get(): ModalFragment? =
        supportFragmentManager.findFragmentById(android.R.id.content) as? ModalFragment

    /**
     * The modal's own push fragment is preferred, and the tag lookup is the fallback; a fragment
     * of another type under that tag makes the cast throw.
     */
    override val pushFragment get(): PushFragment? =
        modalFragment?.pushFragment
            ?: supportFragmentManager.findFragmentByTag("PUSH_FRAGMENT_TAG${tagSuffix()}") as PushFragment?

    override val context get(): Context = this

    override val mainActivity get() = this

    //endregion Getter Methods

    //region Push Token Methods

    private fun fetchPushToken() {
        // The listener runs once the task completes, whether it succeeded or failed.
        FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
            onTokenReceived(task)
        }
    }

    private fun sendPushToken() {
        APIPushToken.sendPushToken()
    }

    //endregion Push Token Methods

    //region Interfaces

    private fun onModalResult(activity: MainActivity, bundle: Bundle) {
        // A bundle without "modalFragmentId" passes 0.
        ModalStack.handleModalResult(activity, bundle.getInt("modalFragmentId"), null)
    }

    private fun onTokenReceived(task: Task<String>) {
        // Only the Google platform handles the token; task.result throws for a failed task, and
        // that exception is logged by the catch below.
        if (PlatformCheck.isGoogle()) {
            try {
                val token = task.result
                // Save the push token to the preferences
                val preferences = getSharedPreferences(packageName, Context.MODE_PRIVATE)
                // The sent flag is reset to false when the token is stored, before the send is
                // posted.
                preferences.edit()
                    .putString("SP_GCM_ID", token)
                    .putBoolean("SP_SENT_GCM_TOKEN", false)
                    .apply()
                // Send the token to the API
                Handler(Looper.getMainLooper()).post { sendPushToken() }
                // Alert the JavaScript Environment
                val variables = VariableScope()
                variables.setVariableValueForName("DeviceToken", Text(token))
                JavaScriptEnvironment.getInstance().run(
                    "didRegisterPushNotificationToken",
                    variables
                )
            } catch (e: Exception) {
                Logger.logException(e)
            }
        }
    }

    //endregion Interfaces

    companion object
}

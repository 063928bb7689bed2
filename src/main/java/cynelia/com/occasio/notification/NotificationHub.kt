/*
 * One shared instance creates the notification channel that ScheduledNotification posts to. It
 * also passes a tapped notification's identifier to the script's didOpenNotification function.
 */
package cynelia.com.occasio.notification

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import cynelia.com.occasio.io.types.data.individual.Text
import cynelia.com.occasio.javascript.JavaScriptEnvironment
import cynelia.com.occasio.variables_scope.VariableScope

/**
 * Sets up where notifications are posted, and hands tapped ones to the script.
 */
class NotificationHub private constructor() {
    fun register(context: Context) {
        // Channels exist only from Android O; older versions post without one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel whose id already exists does not add a second one, so register
            // may run before every post.
            context.getSystemService(NotificationManager::class.java)
                .createNotificationChannel(NotificationChannel(CHANNEL_ID, "Notifications", NotificationManager.IMPORTANCE_DEFAULT))
        }
    }

    fun handleNotification(notification: Notification?) {
        // A null notification is ignored.
        notification ?: return
        // The script gets only the identifier, under the name Identifier; if the script does not
        // define the function, run gives null and nothing happens.
        JavaScriptEnvironment.getInstance().run(
            "didOpenNotification",
            VariableScope(variables = mapOf("Identifier" to Text(notification.identifier)))
        )
    }

    companion object {
        const val CHANNEL_ID = "occasio"
        private val instance = NotificationHub()

        @JvmStatic
        fun getInstance() = instance
    }
}

/*
 * Turns events into breadcrumbs on the application's logger, titled "category: action" and
 * carrying each property's name with its value as text.
 */
package cynelia.com.occasio.utils

import cynelia.com.occasio.BaseOccasioApplication
import cynelia.com.occasio.io.types.PrimitiveWrapper

/**
 * Records analytics events as breadcrumbs of the app's logger.
 */
class EventTracker private constructor() {
    open class Property(val name: String, val value: PrimitiveWrapper)

    class Parameter(name: String, value: PrimitiveWrapper) : Property(name, value)

    /**
     * Properties sharing a name keep only the last value, since associate overwrites earlier keys.
     */
    fun trackEvent(category: String, action: String, vararg properties: Property) =
        BaseOccasioApplication.getInstance().occasioLogger
            .leaveBreadcrumb("$category: $action", properties.associate { it.name to it.value.toString() })

    /**
     * Parameters are properties, so logging one is tracking it.
     */
    fun logEvent(category: String, action: String, vararg parameters: Parameter) = trackEvent(category, action, *parameters)

    companion object {
        private val instance = EventTracker()

        @JvmStatic
        fun getInstance() = instance
    }
}

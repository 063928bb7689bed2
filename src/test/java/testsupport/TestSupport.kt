package testsupport

import android.os.Looper
import cynelia.com.occasio.api.retrofit.requests.APIInstallation
import cynelia.com.occasio.io.types.any.Struct
import cynelia.com.occasio.io.types.data.individual.Enumeration
import cynelia.com.occasio.io.types.data.individual.Money
import cynelia.com.occasio.io.types.data.individual.Number
import cynelia.com.occasio.payments.data.order.OrderInformation
import cynelia.com.occasio.scream.schema.collections.StaticDefinedCollection
import http.HttpClients
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import parkservice.ParkApiServer

/** Runs the main looper until the condition holds, as the network answers on other threads. */
fun waitFor(condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 10_000
    while (!condition() && System.currentTimeMillis() < deadline) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(5)
    }
    assertTrue("condition not met in time", condition())
}

/** Starts the park API stand-in and points the app at it, with no installation remembered. */
fun startParkApi(apiKey: String = "YOUR_API_KEY"): ParkApiServer {
    APIInstallation::class.java.getDeclaredField("mInstance").apply { isAccessible = true }.set(null, null)
    return ParkApiServer(apiKey).also { System.setProperty(HttpClients.ENDPOINT_PROPERTY, it.endpoint) }
}

fun breadcrumbs(): List<String> = ShadowLog.getLogsForTag("AppLogger").map { it.msg }

/** Two items at 5.00 and one at 3.00, paid through the given providers. */
fun order(service: String? = null, vararg providers: String = arrayOf("stripe")) = OrderInformation(
    StaticDefinedCollection(listOf(
        Struct(mapOf("UnitPrice" to Money("GBP", 5.0), "Quantity" to Number(2.0))),
        Struct(mapOf("UnitPrice" to Money("GBP", 3.0), "Quantity" to Number(1.0)))
    )),
    providers.map { Enumeration(it) }, service, "order-1"
)

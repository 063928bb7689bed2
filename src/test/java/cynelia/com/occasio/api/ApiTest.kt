/*
 * Robolectric tests of the installation, push token and payment requests, run against a local park
 * API server that each test starts and stops. Concurrent installation requests must share one
 * server installation and store its token, and renewal must replace the token but keep the user
 * identifier. A disabled native API or a refused key must make installation fail. A push token
 * must be sent only once. The tests also check how payment answers and stale or failed
 * installations reach the payment listener.
 */
package cynelia.com.occasio.api

import com.sun.net.httpserver.HttpServer
import cynelia.com.occasio.BaseOccasioApplication
import cynelia.com.occasio.api.retrofit.requests.APIAuthorizePaymentRequest
import cynelia.com.occasio.api.retrofit.requests.APIInstallation
import cynelia.com.occasio.api.retrofit.requests.APIPushToken
import cynelia.com.occasio.api.retrofit.requests.AuthPaymentListener
import cynelia.com.occasio.payments.data.api_helper.StripePaymentIntegrationParameters
import cynelia.com.occasio.scream.schema.collections.StaticDefinedCollection
import cynelia.com.occasio.update_notifications.NoOpUpdatables
import datastore.DataStore
import http.HttpClients
import java.net.InetAddress
import java.net.InetSocketAddress
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import parkservice.ParkApiServer
import testsupport.order
import testsupport.startParkApi
import testsupport.waitFor

@RunWith(RobolectricTestRunner::class)
class ApiTest {
    private lateinit var server: ParkApiServer
    private val preferences get() = BaseOccasioApplication.getSharedPreferences()

    /**
     * Records whichever installation or payment callback arrives; done turns true on the first
     * result of either kind.
     */
    private class Outcome : APIInstallation.Listener, AuthPaymentListener {
        var installation: APIInstallation.Installation? = null
        var failure: Throwable? = null
        var payment: APIAuthorizePaymentRequest.PaymentResponse? = null
        var errors: List<Any?>? = null

        override fun onInitiationFailure(t: Throwable) { failure = t }
        override fun onInitiationSuccess(i: APIInstallation.Installation, listener: APIInstallation.Listener) { installation = i }
        // Payment errors are kept as strings, so tests can compare them to plain lists.
        override fun onPaymentFailure(errors: StaticDefinedCollection<*>?) { this.errors = errors?.values?.map { it.toString() } }
        override fun onPaymentSuccess(response: APIAuthorizePaymentRequest.PaymentResponse?) { payment = response }
        override fun onPaymentCancelled() {}
        val done get() = installation != null || failure != null || payment != null || errors != null
    }

    @Before
    fun setUp() {
        server = startParkApi()
    }

    @After
    fun tearDown() = server.stop()

    /**
     * Requests an installation token and blocks until the listener hears back.
     */
    private fun install(): Outcome = Outcome().also { APIInstallation.getInstance().getInstallationToken(it); waitFor { it.done } }

    @Test
    fun createsOneSharedInstallationThenReusesTheStoredToken() {
        // A fresh store has no token to hand back.
        assertNull(APIInstallation.getInstance().getExistingInstallationToken(NoOpUpdatables))
        val first = Outcome()
        val second = Outcome()
        APIInstallation.getInstance().getInstallationToken(first)
        APIInstallation.getInstance().getInstallationToken(second)
        // Both requests are made before either is answered, yet the server sees one installation
        // and both listeners get the same token.
        waitFor { first.done && second.done }

        val token = first.installation!!.getToken(NoOpUpdatables)
        assertEquals(token, second.installation!!.getToken(NoOpUpdatables))
        assertEquals(1, server.installationCount)
        // The token is kept in shared preferences, where later requests find it without asking the
        // server.
        assertEquals(token, preferences.getString(APIInstallation.SP_INSTALLATION_TOKEN, null))
        val userId = preferences.getString("OccasioUserIdentifier", null)

        assertEquals(token, install().installation!!.getToken(NoOpUpdatables))
        assertEquals(1, server.installationCount)

        // Renewal asks the server again even with a stored token, and must leave the stored user
        // identifier unchanged.
        val renewed = Outcome().also { APIInstallation.getInstance().getNewInstallationToken(first.installation, it) }
        waitFor { renewed.done }
        assertEquals(2, server.installationCount)
        assertFalse(token == renewed.installation!!.getToken(NoOpUpdatables))
        assertEquals(userId, preferences.getString("OccasioUserIdentifier", null))
    }

    @Test
    fun renewsAnInstallationThatCameWithoutAToken() {
        var requests = 0
        val tokenless = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        // Answers every path with an empty JSON object, so any installation it returns carries no
        // token.
        tokenless.createContext("/") { requests++; it.sendResponseHeaders(200, 2); it.responseBody.use { out -> out.write("{}".toByteArray()) } }
        tokenless.start()
        System.setProperty(HttpClients.ENDPOINT_PROPERTY, "http://127.0.0.1:${tokenless.address.port}/")
        // The endpoint property points both the first installation and its renewal at this server,
        // hence two requests.
        val renewed = Outcome().also { APIInstallation.getInstance().getNewInstallationToken(install().installation, it); waitFor { it.done } }
        tokenless.stop(0)
        assertNull(renewed.installation!!.getToken(NoOpUpdatables))
        assertEquals(2, requests)
    }

    @Test
    fun failsWhenNativeApiIsDisabledOrTheServerRefusesTheKey() {
        val json = BaseOccasioApplication.getInstance().occasioJson
        // Content with the native API disabled makes installation fail with a message naming it;
        // the original content is loaded back afterwards.
        DataStore.instance.load(json.replace("\"nativeApiDisabled\": false", "\"nativeApiDisabled\": true"))
        assertTrue(install().failure!!.message!!.contains("disabled"))
        DataStore.instance.load(json)

        server.stop()
        server = startParkApi(apiKey = "another key")
        // A server expecting another key answers 403, and no token is stored.
        assertTrue(install().failure!!.message!!.contains("403"))
        assertFalse(APIInstallation.getInstance().hasExistingInstallationToken())
    }

    @Test
    fun sendsTheStoredPushTokenOnceAndMarksItSent() {
        preferences.edit().putString("SP_GCM_ID", "push-1").putBoolean("SP_SENT_GCM_TOKEN", false).commit()
        APIPushToken.sendPushToken()
        // The first send marks the token as sent in preferences; the second send sees the mark and
        // sends nothing.
        waitFor { preferences.getBoolean("SP_SENT_GCM_TOKEN", false) }
        APIPushToken.sendPushToken()
        // A payment round trip runs after the second send and before the server's list is read.
        pay()
        assertEquals(listOf("push-1"), server.pushTokens)
    }

    private fun pay(): Outcome = Outcome().also {
        // Stripe parameters with payment method pm_1 and country GB, used for every payment here.
        val parameters = StripePaymentIntegrationParameters("pm_1", null, null, mapOf("stripe" to mapOf("country" to "GB")))
        APIAuthorizePaymentRequest.authorizePayment(parameters, order(), it)
        waitFor { it.done }
    }

    @Test
    fun authorisesPaymentsUnpaidUnlessTheServerIsSetToPay() {
        // By default the server declines, which reaches the listener as a single payment_declined
        // error.
        assertEquals(listOf("payment_declined"), pay().errors)
        server.setPaymentResponse("""{"token":"tok_1"}""")
        assertEquals("tok_1", pay().payment!!.token)
        assertTrue(server.paymentRequests.last().contains("\"paymentMethodId\":\"pm_1\""))
    }

    @Test
    fun replacesARejectedInstallationTokenAndPaysAgain() {
        // The stale stored token is rejected and replaced by one new installation, and the payment
        // then succeeds.
        preferences.edit().putString(APIInstallation.SP_INSTALLATION_TOKEN, "stale").commit()
        server.setPaymentResponse("""{"token":"tok_2"}""")
        assertEquals("tok_2", pay().payment!!.token)
        assertEquals(1, server.installationCount)
    }

    @Test
    fun reportsAFailedInstallationToThePaymentListener() {
        server.stop()
        // With the server gone, installation fails and the payment listener gets
        // installation_failure.
        assertEquals(listOf("installation_failure"), pay().errors)
    }
}

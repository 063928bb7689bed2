/*
 * Exercises the payment layer under Robolectric against a local park API server that setUp starts
 * and tearDown stops around every test. All providers report through one shared listener that
 * appends a short text entry per callback to outcomes, so each test checks the exact sequence of
 * success, error, cancel and confirm events it caused. Steps that call the server run on other
 * threads, so a test sets the server's canned payment response first, triggers the provider, then
 * uses waitFor until outcomes grows, and reads server.paymentRequests to see the body that was
 * sent. The order helper supplies a fixed order totalling 13.00 GBP.
 */
package cynelia.com.occasio.payments

import android.app.Activity
import android.content.Intent
import android.os.Parcel
import androidx.activity.ComponentActivity
import com.adyen.checkout.components.ActionComponentData
import com.adyen.checkout.core.api.Environment
import com.stripe.android.Stripe
import com.stripe.android.StripeAuthActivity
import com.stripe.android.core.StripeError
import com.stripe.android.core.exception.APIException
import cynelia.com.occasio.api.retrofit.requests.APIAuthorizePaymentRequest.PaymentResponse
import cynelia.com.occasio.io.types.data.individual.Money
import cynelia.com.occasio.payments.data.api_helper.StripePaymentIntegrationParameters
import cynelia.com.occasio.payments.data.order.CommerceOrder
import cynelia.com.occasio.payments.data.order.OrderInformation
import cynelia.com.occasio.payments.providers.AdyenPaymentProvider
import cynelia.com.occasio.payments.providers.AuthorizationListener
import cynelia.com.occasio.payments.providers.PaymentProvider
import cynelia.com.occasio.payments.providers.PaymentProvider.NextActionData
import cynelia.com.occasio.payments.providers.StripePaymentProvider
import cynelia.com.occasio.scream.schema.collections.StaticDefinedCollection
import listeners.PaymentProviderListener
import org.json.JSONException
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import parkservice.ParkApiServer
import testsupport.breadcrumbs
import testsupport.order
import testsupport.startParkApi
import testsupport.waitFor

@RunWith(RobolectricTestRunner::class)
class PaymentProvidersTest {
    /**
     * lateinit because a new server is created in setUp for each test, so recorded requests and
     * the canned response never carry over between tests.
     */
    private lateinit var server: ParkApiServer
    /**
     * Each listener callback appends one entry; error entries print the collection's values, so an
     * error code shows up as "error [code]".
     */
    private val outcomes = mutableListOf<String>()
    private val listener = object : PaymentProviderListener {
        override fun onError(error: StaticDefinedCollection<*>?) { outcomes += "error ${error?.values}" }
        override fun onSuccess(paymentResponse: PaymentResponse?) { outcomes += "success ${paymentResponse?.token}" }
        override fun onCancelled() { outcomes += "cancelled" }
        override fun onConfirmPaymentSuccess() { outcomes += "confirmed" }
    }
    /**
     * setup() creates, starts and resumes the activity; providers need a live activity to launch
     * screens, and its Robolectric shadow records what was started.
     */
    private val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()

    @Before
    fun setUp() {
        server = startParkApi()
    }

    @After
    fun tearDown() = server.stop()

    /**
     * Passes only when block throws an instance of type, subclasses included through isInstance;
     * if block returns normally, exceptionOrNull is null, null == true is false, and the assertion
     * fails.
     */
    private fun <T> assertThrows(type: Class<T>, block: () -> Unit) =
        assertTrue(runCatching(block).exceptionOrNull()?.let { type.isInstance(it) } == true)

    @Test
    fun sumsAnOrderAndBuildsItsBody() {
        // The total is the sum of UnitPrice times Quantity: 5.00 × 2 + 3.00 × 1 = 13.00 GBP.
        assertEquals(Money("GBP", 13.0), CommerceOrder.getAmountMoney(order()))
        assertEquals("GBP 13.00", CommerceOrder.getAmountString(order()))
        // An order with no items gives an empty currency and a zero amount instead of throwing.
        assertEquals(Money("", 0.0), CommerceOrder.getAmountMoney(OrderInformation(StaticDefinedCollection(emptyList()), emptyList(), null, "o")))

        // Only the first argument, the payment method id, is checked; it ends up under
        // integration.parameters.paymentMethodId.
        val parameters = StripePaymentIntegrationParameters("pm_1", null, null, emptyMap<String, Any>())
        // create returns JSON text; parsing it lets the test read fields regardless of key order
        // or formatting.
        val plain = JSONObject(CommerceOrder.create(order(), parameters))
        assertEquals("order-1", plain.getString("orderId"))
        assertEquals("stripe", plain.getJSONObject("integration").getString("name"))
        assertEquals("pm_1", plain.getJSONObject("integration").getJSONObject("parameters").getString("paymentMethodId"))
        assertEquals("GBP 13.00", plain.getString("amount"))
        // With a service set, the order id is written as serviceOrderId next to service, and the
        // plain orderId key is left out.
        val forService = JSONObject(CommerceOrder.create(order(service = "tickets"), parameters))
        assertEquals("tickets", forService.getString("service"))
        assertEquals("order-1", forService.getString("serviceOrderId"))
        assertFalse(forService.has("orderId"))
    }

    @Test
    fun parcelsAnOrder() {
        // Writing and reading must use the same field order; setDataPosition(0) rewinds the
        // parcel, since reading would otherwise start after the written data.
        val parcel = Parcel.obtain()
        order("tickets", "stripe", "adyen").writeToParcel(parcel, 0)
        parcel.setDataPosition(0)
        val copy = OrderInformation.createFromParcel(parcel)
        // Provider order is kept through the round trip, and the items survive well enough to give
        // the same 13.00 total.
        assertEquals(listOf("stripe", "adyen"), copy.paymentProviders.map { it.value })
        assertEquals("tickets" to "order-1", copy.service to copy.orderId)
        assertEquals("GBP 13.00", CommerceOrder.getAmountString(copy))
    }

    @Test
    fun createsProvidersFromTheirConfig() {
        // Provider config is read from JSON keys, and the provider name picks the concrete class.
        val stripe = PaymentProvider.create("stripe", JSONObject("""{"key":"pk_1","country":"GB","account":"acct_1"}"""))
        assertTrue(stripe is StripePaymentProvider)
        val adyen = PaymentProvider.create("adyen", JSONObject("""{"key":"k","environment":"europe","adyen_merchant_identifier":"M","country":"NL"}"""))
        // The environment string maps to an Adyen Environment: "europe" gives EUROPE, while an
        // unrecognised value such as "mars" gives TEST instead of failing.
        assertEquals(Environment.EUROPE, (adyen as AdyenPaymentProvider).getCheckoutEnvironment())
        // The merchant identifier becomes gatewayMerchantId in the Google Pay tokenization
        // specification.
        assertEquals("M", adyen.getTokenizationSpecification().getJSONObject("parameters").getString("gatewayMerchantId"))
        assertEquals(Environment.TEST, AdyenPaymentProvider("k", "mars", "M", "NL").getCheckoutEnvironment())
        // An unknown provider name throws PaymentProviderException, while a known name with
        // missing config keys lets the JSONException from reading the config escape.
        assertThrows(PaymentProvider.PaymentProviderException::class.java) { PaymentProvider.create("paypal", JSONObject()) }
        assertThrows(JSONException::class.java) { PaymentProvider.create("adyen", JSONObject("""{"key":"k"}""")) }
    }

    @Test
    fun adyenPaysWithGooglePayAndSendsActionDetails() {
        // The listener must be set before paying, because results reach the test only through it.
        val adyen = AdyenPaymentProvider("k", "test", "M", "NL").apply { setPaymentProviderListener(listener) }
        val googlePay = JSONObject("""{"paymentMethodData":{"tokenizationData":{"token":"gp-token"}}}""")
        // A Refused result with a refusalReason is reported as an error whose values are that
        // reason, and it is also logged as a checkout breadcrumb.
        server.setPaymentResponse("""{"integration":{"parameters":{"resultCode":"Refused","refusalReason":"Not enough balance"}}}""")
        adyen.makeGooglePayPayment(activity, googlePay, order())
        waitFor { outcomes.isNotEmpty() }
        // The token at paymentMethodData.tokenizationData.token is sent to the server as
        // googlePayToken in the first request.
        assertTrue(server.paymentRequests[0].contains("\"googlePayToken\":\"gp-token\""))
        assertTrue(breadcrumbs().contains("checkout: payment_error_encounter {refusal_reason=Not enough balance}"))

        // An action with null details fails at once with the generic authorization error and sends
        // no request, which is why the next request checked is index 1 and no waitFor is needed.
        adyen.handleNextAction(activity, NextActionData.AdyenNextActionData(ActionComponentData(null), order()))
        assertEquals(listOf("error [Not enough balance]", "error [payment_provider_authorization]"), outcomes)
        // An Authorised result is a success; the response carries no token, so the entry reads
        // "success null".
        server.setPaymentResponse("""{"integration":{"parameters":{"resultCode":"Authorised"}}}""")
        adyen.handleNextAction(activity, NextActionData.AdyenNextActionData(ActionComponentData(JSONObject("""{"redirectResult":"r"}""")), order()))
        waitFor { outcomes.size == 3 }
        assertEquals("success null", outcomes[2])
        // The action's details JSON is forwarded unchanged under "details".
        assertTrue(server.paymentRequests[1].contains("\"details\":{\"redirectResult\":\"r\"}"))
        // A provider rejects next-action data and payment calls meant for the other provider by
        // throwing PaymentProviderException.
        assertThrows(PaymentProvider.PaymentProviderException::class.java) { adyen.handleNextAction(activity, NextActionData.StripeNextActionData("s")) }
        assertThrows(PaymentProvider.PaymentProviderException::class.java) { adyen.makeStripePayment(activity, com.stripe.android.model.PaymentMethodCreateParams.createCard("4242424242424242", 1, 2099, "123"), order()) }
    }

    /**
     * Fills the provider's public state directly: a Stripe client bound to the test activity, the
     * fixed order and a payment-methods map, which later steps read.
     */
    private fun stripe() = StripePaymentProvider("pk_1", "GB", null, null).apply {
        setPaymentProviderListener(listener)
        stripe = Stripe(activity, "pk_1", null, false)
        order = order()
        paymentMethods = mapOf("stripe" to mapOf("country" to "GB"))
    }

    @Test
    fun stripeAuthorisationTakesTheStepTheServerAsksFor() {
        val provider = stripe()
        val authorization = AuthorizationListener(provider, activity)
        // AuthorizationListener passes server results to the provider: a response with a token is
        // a success, while a null response, an empty response, a failure and a cancel give the
        // entries shown, in call order.
        authorization.onPaymentSuccess(PaymentResponse(token = "tok"))
        authorization.onPaymentSuccess(null)
        authorization.onPaymentSuccess(PaymentResponse())
        authorization.onPaymentFailure(null)
        authorization.onPaymentCancelled()
        assertEquals(listOf("success tok", "error [payment_provider_authorization]", "error [payment_provider_authorization]",
            "error [payment_provider_authorization]", "cancelled"), outcomes)

        // A response with a secret and status "incomplete" but no token sets awaitingNextAction
        // and launches Stripe's auth activity.
        authorization.onPaymentSuccess(PaymentResponse(secret = "pi_1_secret_x", status = "incomplete"))
        assertTrue(provider.awaitingNextAction)
        assertEquals(StripeAuthActivity::class.java.name, shadowOf(activity).nextStartedActivityForResult.intent.component!!.className)

        // With a payment authorization present and awaitingNextAction cleared, a
        // requires_confirmation response starts an activity for result under
        // Stripe.PAYMENT_REQUEST_CODE.
        provider.paymentAuthorization = StripePaymentIntegrationParameters("pm_1", null, null, provider.paymentMethods)
        provider.awaitingNextAction = false
        authorization.onPaymentSuccess(PaymentResponse(secret = "pi_2_secret_y", status = "requires_confirmation"))
        assertEquals(Stripe.PAYMENT_REQUEST_CODE, shadowOf(activity).nextStartedActivityForResult.requestCode)
    }

    /**
     * Builds the Intent that the Stripe auth screen returns: the client secret is always set, and
     * status and error code only when they are given.
     */
    private fun result(status: String? = null, error: String? = null) = Intent()
        .putExtra(Stripe.EXTRA_CLIENT_SECRET, "pi_1_secret_x").putExtra(Stripe.EXTRA_STATUS, status).putExtra(Stripe.EXTRA_ERROR_CODE, error)

    @Test
    fun stripeActivityResultsEndThePayment() {
        val provider = stripe()
        // With awaitingNextAction false, a status alone ends the flow: Succeeded confirms,
        // Canceled cancels, RequiresPaymentMethod is the generic error, and an error code is
        // mapped to the app's key, expired_card to card_expired.
        provider.onActivityResult(Stripe.PAYMENT_REQUEST_CODE, Activity.RESULT_OK, result("Succeeded"))
        provider.onActivityResult(Stripe.PAYMENT_REQUEST_CODE, Activity.RESULT_OK, result("Canceled"))
        provider.onActivityResult(Stripe.PAYMENT_REQUEST_CODE, Activity.RESULT_OK, result("RequiresPaymentMethod"))
        provider.onActivityResult(Stripe.PAYMENT_REQUEST_CODE, Activity.RESULT_OK, result(error = "expired_card"))
        assertEquals(listOf("confirmed", "cancelled", "error [payment_provider_authorization]", "error [card_expired]"), outcomes)

        server.setPaymentResponse("""{"token":"tok_after_action"}""")
        // While awaiting a next action, a Processing result sends a follow-up request whose
        // paymentIntentId is pi_1, the part of the secret pi_1_secret_x before "_secret"; the
        // server's token then becomes the success entry.
        provider.awaitingNextAction = true
        provider.onActivityResult(Stripe.PAYMENT_REQUEST_CODE, Activity.RESULT_OK, result("Processing"))
        waitFor { outcomes.size == 5 }
        assertEquals("success tok_after_action", outcomes.last())
        assertTrue(server.paymentRequests.last().contains("\"paymentIntentId\":\"pi_1\""))

        // Stripe next-action data with an intent id produces one more outcome asynchronously,
        // while Adyen data is refused with PaymentProviderException.
        provider.handleNextAction(activity, NextActionData.StripeNextActionData("pi_3"))
        waitFor { outcomes.size == 6 }
        assertThrows(PaymentProvider.PaymentProviderException::class.java) {
            provider.handleNextAction(activity, NextActionData.AdyenNextActionData(ActionComponentData(null), order()))
        }
    }

    @Test
    fun mapsStripeErrorCodesToTheAppsKeys() {
        val provider = stripe()
        // Both a Stripe processing_error and an exception that does not come from Stripe map to
        // payment_provider_authorization.
        assertEquals("payment_provider_authorization", provider.toErrorCode(APIException(StripeError("processing_error"))))
        assertEquals("payment_provider_authorization", provider.toErrorCode(IllegalStateException()))
    }
}

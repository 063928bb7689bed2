/*
 * Robolectric tests of the card payment screen and the Adyen drop-in service, run against a local
 * park API server. The card screen finishes without its extras and styles its pay button from the
 * style and colour extras. On a typed card it shows a spinner, sends the payment and finishes with
 * an error, a token or a cancel. The drop-in service pays for an order and broadcasts the result.
 * Its callback turns each kind of server answer or failure into exactly one broadcast result.
 */
package cynelia.com.occasio.payments

import android.app.Activity
import android.content.Intent
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.LayerDrawable
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatButton
import com.stripe.android.view.CardInputWidget
import cynelia.com.app.R
import cynelia.com.occasio.BaseOccasioApplication
import cynelia.com.occasio.api.retrofit.ErrorResponse
import cynelia.com.occasio.api.retrofit.requests.APIInstallation
import cynelia.com.occasio.payments.clients.AdyenDropInService
import cynelia.com.occasio.payments.clients.AdyenPaymentCallback
import cynelia.com.occasio.payments.data.api_helper.AdyenPaymentResponse
import cynelia.com.occasio.payments.providers.PaymentProvider
import cynelia.com.occasio.payments.ui.CardDetailsMethodActivity
import cynelia.com.occasio.payments.ui.PaymentActivity
import com.google.gson.JsonParser
import dropin.PaymentResult
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.ResponseBody.Companion.toResponseBody
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import parkservice.ParkApiServer
import testsupport.order
import testsupport.startParkApi
import testsupport.waitFor

@RunWith(RobolectricTestRunner::class)
class CardScreenAndDropInTest {
    private lateinit var server: ParkApiServer
    private val app = BaseOccasioApplication.getInstance()

    @Before
    fun setUp() {
        server = startParkApi()
    }

    @After
    fun tearDown() = server.stop()

    /**
     * Starts the card screen with a Stripe provider, a test order, and the given style and
     * pay-button colour; the defaults are dark style and opaque blue.
     */
    private fun open(style: String = "dark", color: Int = 0xFF0000FF.toInt()) = Robolectric.buildActivity(
        CardDetailsMethodActivity::class.java,
        Intent(app, CardDetailsMethodActivity::class.java)
            .putExtra("payment_provider", PaymentProvider.create("stripe", JSONObject("""{"key":"pk_1","country":"GB"}""")))
            .putExtra("order_information", order())
            .putExtra("style", style)
            .putExtra("color", color)
    ).setup().get()

    private val CardDetailsMethodActivity.spinner get() = findViewById<View>(R.id.progress_loader)!!
    private val CardDetailsMethodActivity.payButton get() = findViewById<AppCompatButton>(R.id.pay_button)!!

    private fun CardDetailsMethodActivity.typeCard(number: String, expiry: String, cvc: String) {
        // The test treats the card widget as a row whose first three children are the number,
        // expiry and CVC fields, filled in that order.
        val widget = findViewById<CardInputWidget>(R.id.stripe_card_details_widget) as LinearLayout
        listOf(number, expiry, cvc).forEachIndexed { i, text -> (widget.getChildAt(i) as EditText).setText(text) }
    }

    @Test
    fun finishesWithoutExtras() {
        // An intent with no provider or order makes the screen finish at once.
        assertTrue(Robolectric.buildActivity(CardDetailsMethodActivity::class.java, Intent()).setup().get().isFinishing)
    }

    @Test
    fun appliesTheStyleAndColourToThePayButton() {
        val activity = open()
        // Dark style gives dark grey button text and light style gives white; the colour tints the
        // background's first layer with SRC_ATOP.
        assertEquals(app.getColor(R.color.darker_grey), activity.payButton.currentTextColor)
        assertEquals(PorterDuffColorFilter(0xFF0000FF.toInt(), PorterDuff.Mode.SRC_ATOP), (activity.payButton.background as LayerDrawable).getDrawable(0).colorFilter)
        assertEquals(app.getColor(R.color.white), open(style = "light").payButton.currentTextColor)
    }

    @Test
    fun paysATypedCardAndHidesTheSpinnerOnTheOutcome() {
        val activity = open()
        // With no card typed, a click sends nothing and the spinner stays hidden.
        activity.payButton.performClick()
        assertEquals(View.GONE, activity.spinner.visibility)

        activity.typeCard("4242 4242 4242 4242", "12/99", "123")
        activity.payButton.performClick()
        // A complete card shows the spinner while the payment is under way.
        assertEquals(View.VISIBLE, activity.spinner.visibility)
        waitFor { activity.isFinishing }
        assertEquals(View.GONE, activity.spinner.visibility)
        // The default server declines, so the screen finishes with the error result and the
        // payment_provider_authorization error code.
        assertEquals(PaymentActivity.RESULT_ERROR, shadowOf(activity).resultCode)
        assertEquals(listOf("payment_provider_authorization"), shadowOf(activity).resultIntent.getStringArrayExtra(PaymentActivity.EXTRA_ERRORS)!!.toList())
        // Only one payment request reached the server, the one from the typed card, and it names a
        // payment method id starting with pm_.
        assertTrue(server.paymentRequests.single().contains("\"paymentMethodId\":\"pm_"))

        server.setPaymentResponse("""{"token":"tok_card"}""")
        val paid = open()
        // A card number without spaces is accepted as well.
        paid.typeCard("4242424242424242", "12/99", "123")
        paid.payButton.performClick()
        waitFor { paid.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(paid).resultCode)
        assertEquals("tok_card", shadowOf(paid).resultIntent.getStringExtra(PaymentActivity.EXTRA_PAYMENT_TOKEN))

        val confirmed = open()
        // The spinner is shown by hand, so the callbacks below can be seen to hide it.
        confirmed.spinner.visibility = View.VISIBLE
        confirmed.onConfirmPaymentSuccess()
        assertEquals(View.GONE to Activity.RESULT_OK, confirmed.spinner.visibility to shadowOf(confirmed).resultCode)
        val cancelled = open()
        cancelled.spinner.visibility = View.VISIBLE
        cancelled.onCancelled()
        assertEquals(View.GONE to Activity.RESULT_CANCELED, cancelled.spinner.visibility to shadowOf(cancelled).resultCode)
    }

    /**
     * Every payment result the drop-in service has broadcast, in broadcast order.
     */
    private fun results() = shadowOf(app).broadcastIntents
        .filter { it.action == AdyenDropInService.ACTION_PAYMENT_RESULT }
        .map { it.getSerializableExtra(AdyenDropInService.EXTRA_RESULT) as PaymentResult }

    @Test
    fun theDropInServicePaysAndPostsTheResult() {
        // An authorised result code from the server is broadcast unchanged as a result code.
        server.setPaymentResponse("""{"integration":{"parameters":{"resultCode":"Authorised"}}}""")
        Robolectric.buildService(AdyenDropInService::class.java, Intent()
            .putExtra(AdyenDropInService.EXTRA_ORDER, order(providers = arrayOf("adyen")))
            .putExtra(AdyenDropInService.EXTRA_PAYMENT_METHOD, """{"type":"scheme"}""")).create().startCommand(0, 1)
        waitFor { results().isNotEmpty() }
        assertEquals(listOf(PaymentResult.Code("Authorised")), results())
        // The payment method JSON from the intent is sent to the server as given.
        assertTrue(server.paymentRequests.single().contains("\"paymentMethod\":{\"type\":\"scheme\"}"))
    }

    @Test
    fun theAdyenCallbackPostsOneResultForEachAnswer() {
        val service = Robolectric.buildService(AdyenDropInService::class.java).create().get()
        val listener = object : APIInstallation.Listener {
            var installation: APIInstallation.Installation? = null
            override fun onInitiationFailure(t: Throwable) {}
            override fun onInitiationSuccess(i: APIInstallation.Installation, listener: APIInstallation.Listener) { installation = i }
        }
        APIInstallation.getInstance().getInstallationToken(listener)
        waitFor { listener.installation != null }
        // The callback needs an installation, so one is fetched from the server first.
        val callback = AdyenPaymentCallback(service, order(), listener.installation!!, listener)
        val action = JsonParser.parseString("""{"type":"redirect","url":"https://pay.example/3ds"}""").asJsonObject

        // An answer with an action becomes an action result, even though it also has a result
        // code.
        callback.handleResponse(AdyenPaymentResponse(action = action, resultCode = "Authorised"))
        callback.handleResponse(AdyenPaymentResponse(resultCode = "Authorised"))
        // A refusal for CVC Declined shows that reason in a toast and posts the generic payment
        // error message; other refusals post the Refused code.
        callback.handleResponse(AdyenPaymentResponse(resultCode = "Refused", refusalReason = "CVC Declined"))
        assertEquals("CVC Declined", ShadowToast.getTextOfLatestToast())
        callback.handleResponse(AdyenPaymentResponse(resultCode = "Refused", refusalReason = "Fraud"))
        callback.handleResponse(AdyenPaymentResponse(resultCode = "Refused"))
        // A pending code posts the error Failed, and a missing response posts the
        // adyen_payment_response_error code.
        callback.handleResponse(AdyenPaymentResponse(resultCode = "Pending"))
        callback.handleResponse(null)
        // The push token call only supplies a request object; an IO failure posts
        // result_error|temporary_error.
        callback.onThreadedFailure(listener.installation!!.occasioInstalledAPI.sendPushToken("".toRequestBody()), java.io.IOException())
        // A failed response posts its flags joined with a bar, or nothing after the prefix when
        // there is no body.
        callback.onThreadedResponseUnsuccessful(ErrorResponse(500, """{"flags":["a","b"]}""".toResponseBody()))
        callback.onThreadedResponseUnsuccessful(ErrorResponse(500, null))

        // Ten calls give ten results, in the order the calls were made.
        assertEquals(listOf(
            PaymentResult.Action(com.adyen.checkout.components.model.payments.response.Action("redirect", null, "https://pay.example/3ds")),
            PaymentResult.Code("Authorised"),
            PaymentResult.Error(app.getString(R.string.native_payments_errorDialog_message)),
            PaymentResult.Code("Refused"),
            PaymentResult.Code("Refused"),
            PaymentResult.Error("Failed"),
            PaymentResult.Code("error: adyen_payment_response_error"),
            PaymentResult.Code("error: result_error|temporary_error"),
            PaymentResult.Code("error: a|b"),
            PaymentResult.Code("error: ")
        ), results())
    }
}

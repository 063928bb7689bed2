/*
 * Builds and sends Adyen payment requests for Google Pay checkouts and for the follow-up step
 * after Adyen asks for more action. makeGooglePayPayment and handleNextAction share one path: they
 * wrap a payload in AdyenPaymentIntegrationParameters, combine it with the order through
 * CommerceOrder.create, and turn the result into a JSON request body. That body then goes to
 * fetchInstallationToken, which hands it to an InstallationTokenCallback along with the activity
 * and this provider. setPaymentProviderListener must run before handleNextAction meets an action
 * with no details, because the listener is lateinit.
 */
package cynelia.com.occasio.payments.providers

import android.app.Activity
import android.content.Intent

import androidx.activity.ComponentActivity

import cynelia.com.occasio.BaseOccasioApplication
import cynelia.com.occasio.api.retrofit.requests.APIInstallation
import cynelia.com.occasio.api.retrofit.requests.OkHttpFactory
import cynelia.com.occasio.io.types.PrimitiveWrapper
import cynelia.com.occasio.io.types.data.individual.Text
import cynelia.com.occasio.payments.data.api_helper.AdyenActionTypes
import cynelia.com.occasio.payments.data.api_helper.AdyenPaymentIntegrationParameters
import cynelia.com.occasio.payments.data.order.CommerceOrder
import cynelia.com.occasio.payments.data.order.OrderInformation
import cynelia.com.occasio.scream.schema.collections.StaticDefinedCollection
import cynelia.com.occasio.utils.EventTracker

import com.adyen.checkout.core.api.Environment
import com.stripe.android.model.PaymentMethodCreateParams

import java.io.Serializable

import listeners.PaymentProviderListener

import okhttp3.RequestBody

import org.json.JSONException
import org.json.JSONObject

class AdyenPaymentProvider(
    val clientKey: String,
    private val environment: String,
    private val merchantIdentifier: String,
    private val country: String
) : PaymentProvider(), Serializable {

    /**
     * Reading this before setPaymentProviderListener has assigned it throws
     * UninitializedPropertyAccessException.
     */
    internal lateinit var paymentProviderListener: PaymentProviderListener

    private val redirectUrl: String =
        "adyencomponent://${BaseOccasioApplication.getInstance().packageName}"

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    }

    /**
     * Returns a Google Pay tokenization object shaped as
     * {"type":"PAYMENT_GATEWAY","parameters":{"gateway":"adyen","gatewayMerchantId":merchantIdentifier}}.
     */
    @Throws(JSONException::class)
    override fun getTokenizationSpecification(): JSONObject = JSONObject()
            .put("gateway", "adyen")
            .put("gatewayMerchantId", merchantIdentifier)
            .let { parameters ->
                JSONObject()
                        .put("type", "PAYMENT_GATEWAY")
                        .put("parameters", parameters)
            }

    override fun makeStripePayment(activity: ComponentActivity, paymentMethodCreateParams: PaymentMethodCreateParams, order: OrderInformation) {
        // Adyen has no Stripe flow, so this call always fails with an unchecked exception.
        throw PaymentProviderException("Calling Stripe specific makePayment(..) method with Adyen Provider")
    }

    @Throws(JSONException::class)
    override fun makeGooglePayPayment(activity: ComponentActivity, paymentMethodData: JSONObject, order: OrderInformation) {
        // Creates the Adyen payment-method object {"type":"paywithgoogle","googlePayToken":token}.
        val googlePayToken = JSONObject().also { paymentData ->
            paymentData.put("type", "paywithgoogle")

            // The token is read from paymentMethodData.tokenizationData.token. A missing key
            // throws JSONException, and a level that is not an object fails the cast with
            // ClassCastException.
            paymentMethodData
                    .get("paymentMethodData")
                    .let { it as JSONObject }
                    .get("tokenizationData")
                    .let { it as JSONObject }
                    .get("token")
                    .let { token ->
                        paymentData.put("googlePayToken", token)
                    }
        }

        val payment = AdyenActionTypes.MakePayment(
            paymentMethodData = googlePayToken,
            returnUrl = redirectUrl
        )

        val parameters = AdyenPaymentIntegrationParameters(payment)

        // The !! turns a null body from getBody into a NullPointerException, so nothing is sent.
        CommerceOrder.create(order, parameters)
                .let { body -> OkHttpFactory.getBody(body, OkHttpFactory.getJsonMediaType())!! }
                .also { fetchInstallationToken(activity, it) }
    }

    override fun handleNextAction(activity: Activity, nextActionData: NextActionData) {
        when (nextActionData) {
            is NextActionData.AdyenNextActionData -> {
                // Read once here for the null check; the smart cast does not carry into the
                // property chain below, which is why it is asserted again with !!.
                val details = nextActionData.actionComponentData.details

                if (details == null) {
                    // A missing details map means the action did not finish. The listener gets an
                    // error, and no request is made.
                    paymentProviderListener.onError(StaticDefinedCollection(Text("payment_provider_authorization")))
                } else {
                    val paymentDetails = AdyenActionTypes.PaymentDetails(
                            details = nextActionData.actionComponentData.details!!
                    )

                    // Same order-to-body-to-token path as makeGooglePayPayment, but it carries
                    // PaymentDetails instead of a new payment.
                    CommerceOrder.create(
                            nextActionData.order,
                            AdyenPaymentIntegrationParameters(
                                    paymentDetails
                            )
                    ).let { OkHttpFactory.getBody(it, OkHttpFactory.getJsonMediaType())!! }
                            .also { fetchInstallationToken(activity, it) }
                }
            }
            else -> throw PaymentProviderException("Adyen Stuff Using Non Adyen Stuff")
        }
    }

    override fun setPaymentProviderListener(paymentProviderListener: PaymentProviderListener) {
        this.paymentProviderListener = paymentProviderListener
    }

    private fun fetchInstallationToken(activity: Activity, body: RequestBody) {
        APIInstallation.getInstance()
                .getInstallationToken(InstallationTokenCallback(body, activity, this))
    }

    /**
     * Matches the configured environment string exactly. Any other value, including "test" or a
     * differently cased name, falls back to Environment.TEST.
     */
    fun getCheckoutEnvironment(): Environment = when (environment) {
        "united_states" -> Environment.UNITED_STATES
        "europe" -> Environment.EUROPE
        "apse" -> Environment.APSE
        "india" -> Environment.INDIA
        "australia" -> Environment.AUSTRALIA

        else /* test */ -> Environment.TEST
    }

    /**
     * Logs a checkout payment_error_encounter event only when a reason exists. A null reason logs
     * nothing.
     */
    internal fun reportPaymentError(refusalReason: String?) {
        refusalReason?.let { reason ->
            EventTracker.getInstance().logEvent(
                    "checkout",
                    "payment_error_encounter",
                    EventTracker.Parameter("refusal_reason", PrimitiveWrapper.String(reason))
            )
        }
    }
}

/*
 * Runs a Stripe payment from Google Pay data or from card parameters. It creates a Stripe
 * PaymentMethod, sends its id to the backend for authorization and reacts to each SDK result.
 * setPaymentProviderListener must be called before a payment starts, and makeStripePayment must
 * run before onActivityResult or handleNextAction, because those read the lateinit stripe, order
 * and paymentMethods. The awaitingNextAction flag is shared with AuthorizationListener. It decides
 * whether a finished intent is sent back to the backend or reported as a confirm success.
 */
package cynelia.com.occasio.payments.providers

import android.app.Activity
import android.content.Intent

import androidx.activity.ComponentActivity

import cynelia.com.occasio.BaseOccasioApplication
import cynelia.com.occasio.api.retrofit.requests.APIAuthorizePaymentRequest
import cynelia.com.occasio.api.retrofit.requests.AuthPaymentListener
import cynelia.com.occasio.io.types.Type
import cynelia.com.occasio.io.types.data.individual.Text
import cynelia.com.occasio.logging.Logger
import cynelia.com.occasio.payments.data.api_helper.StripePaymentIntegrationParameters
import cynelia.com.occasio.payments.data.order.OrderInformation
import cynelia.com.occasio.scream.schema.collections.StaticDefinedCollection

import com.stripe.android.ApiResultCallback
import com.stripe.android.GooglePayConfig
import com.stripe.android.PaymentConfiguration
import com.stripe.android.PaymentIntentResult
import com.stripe.android.Stripe
import com.stripe.android.core.exception.APIException
import com.stripe.android.model.PaymentMethod
import com.stripe.android.model.PaymentMethodCreateParams
import com.stripe.android.model.StripeIntent

import java.io.Serializable

import listeners.PaymentProviderListener

import org.json.JSONObject

/**
 * clientSecret is the third argument of every StripePaymentIntegrationParameters built here,
 * whichever path builds it.
 */
class StripePaymentProvider(private val publishableKey: String, private val country: String, private val stripeAccountId: String?, val clientSecret: String?) : PaymentProvider(), Serializable {

    /**
     * Uses the same publishable key and connected account as the Stripe calls below, so the Google
     * Pay token is issued for that account.
     */
    override fun getTokenizationSpecification(): JSONObject {
        return GooglePayConfig(publishableKey, stripeAccountId).tokenizationSpecification
    }

    /**
     * PaymentConfiguration is process-wide, so each new provider replaces the key and account set
     * by an earlier one.
     */
    init {
        PaymentConfiguration.init(BaseOccasioApplication.appContext(), publishableKey, stripeAccountId)
    }

    /**
     * Created again on each makeStripePayment; any earlier access throws
     * UninitializedPropertyAccessException.
     */
    lateinit var stripe: Stripe;
    /**
     * Every callback path reports through this, so it must be set before the first callback fires.
     */
    lateinit var paymentProviderListener: PaymentProviderListener
        private set

    /**
     * Set to true by AuthorizationListener when the backend answers "incomplete"; onActivityResult
     * clears it once it has acted on it.
     */
    var awaitingNextAction = false
    /**
     * Assigned only after Stripe creates the payment method; AuthorizationListener reads its
     * paymentMethodId to confirm the intent.
     */
    lateinit var paymentAuthorization: StripePaymentIntegrationParameters
    lateinit var order: OrderInformation
    /**
     * Kept so that the later authorizations in onActivityResult and handleNextAction send the same
     * method map as the first one.
     */
    lateinit var paymentMethods: Map<*, *>

    override fun makeGooglePayPayment(activity: ComponentActivity, paymentMethodData: JSONObject, order: OrderInformation) {
        val paymentMethodCreateParams = PaymentMethodCreateParams.createFromGooglePay(paymentMethodData)
        makeStripePayment(activity, paymentMethodCreateParams, order)
    }

    /**
     * The stripe and order fields are assigned before the config lookup, so they stay set even
     * when the lookup throws.
     */
    override fun makeStripePayment(
        activity: ComponentActivity,
        paymentMethodCreateParams: PaymentMethodCreateParams,
        order: OrderInformation
    ) {
        stripe = Stripe(activity, publishableKey, stripeAccountId, false)
        this.order = order

        // A missing payment config, or no methods for the order's providers, throws here before
        // any Stripe request is made.
        paymentMethods = BaseOccasioApplication.appComponent().paymentConfig()?.paymentMethodsFor(order.paymentProviders) ?: run {
            throw PaymentProvider.PaymentProviderException("Stripe Provider Instantiated Without Stripe Payment Provider Data")
        }

        stripe.createPaymentMethod(
            paymentMethodCreateParams,
            null,
            stripeAccountId,
            object : ApiResultCallback<PaymentMethod> {
                // The first authorization carries the new method id and a null intent id;
                // AuthorizationListener decides what happens with the backend's reply.
                override fun onSuccess(result: PaymentMethod) {
                    paymentAuthorization =
                        StripePaymentIntegrationParameters(result.id, null, clientSecret, paymentMethods)
                    APIAuthorizePaymentRequest.authorizePayment(
                        paymentAuthorization,
                        order,
                        AuthorizationListener(
                            this@StripePaymentProvider,
                            activity
                        )
                    )
                }

                // Passes null rather than an error collection, so toErrorCode is not applied on
                // this path.
                override fun onError(e: Exception) {
                    Logger.logException(e)
                    paymentProviderListener.onError(null)
                }
            }
        )
    }


    /**
     * Unlike AuthorizationListener, this does no token or secret checks: any response, null
     * included, goes straight to onSuccess, so there is no second next-action round.
     */
    private class PaymentAuthorizationListener(private val paymentProvider: StripePaymentProvider) : AuthPaymentListener {
        override fun onPaymentFailure(errors: StaticDefinedCollection<*>?) {
            paymentProvider.paymentProviderListener.onError(StaticDefinedCollection<Type.Any>(
                Text("payment_provider_authorization")))
        }

        override fun onPaymentSuccess(response: APIAuthorizePaymentRequest.PaymentResponse?) {
            paymentProvider.paymentProviderListener.onSuccess(response)
        }

        override fun onPaymentCancelled() {
            paymentProvider.paymentProviderListener.onCancelled()
        }
    }


    // Maps a Stripe API error code to the app's error key
    fun toErrorCode(e: Exception): String {
        // Only an APIException carries a stripeError. Any other exception, or an unlisted code,
        // gets the generic key: "card_decline_rate_limit_exceeded" maps to "card_declined", while
        // "processing_error" maps to "payment_provider_authorization".
        val stripeError =
            (e as? APIException)?.stripeError

        return stripeError?.code?.let {
            when (it) {
                "incorrect_number" -> {
                    "invalid_card_number"
                }
                "incorrect_zip" -> {
                    "invalid_postcode"
                }
                "invalid_expiry_month" -> {
                    "invalid_expiry_month"
                }
                "invalid_expiry_year" -> {
                    "invalid_expiry_year"
                }
                "invalid_cvc" -> {
                    "invalid_cvc"
                }
                "expired_card" -> {
                    "card_expired"
                }
                "card_declined", "card_decline_rate_limit_exceeded" -> {
                    "card_declined"
                }
                else -> {
                    "payment_provider_authorization"
                }
            }

        } ?: "payment_provider_authorization"
    }

    /**
     * Only requestCode and data reach the SDK; resultCode is not read.
     */
    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ) {
        stripe.onPaymentResult(
            requestCode,
            data,
            object : ApiResultCallback<PaymentIntentResult> {
                override fun onSuccess(result: PaymentIntentResult) {
                    // Processing counts as success. After a next action, the intent id (second
                    // argument, with a null method id) goes back to the backend; after a plain
                    // confirmPayment, confirm success is reported.
                    when (result.intent.status) {
                        StripeIntent.Status.Succeeded,
                        StripeIntent.Status.Processing ->
                            if (awaitingNextAction) {
                                awaitingNextAction = false
                                APIAuthorizePaymentRequest.authorizePayment(
                                    StripePaymentIntegrationParameters(null, result.intent.id, clientSecret, paymentMethods),
                                    order,
                                    PaymentAuthorizationListener(this@StripePaymentProvider)
                                )
                            } else {
                                paymentProviderListener.onConfirmPaymentSuccess()
                            }
                        // Canceled and every status not listed here are both reported as a
                        // cancellation.
                        StripeIntent.Status.Canceled -> {
                            paymentProviderListener.onCancelled()
                        }
                        // A status that still needs action, a payment method, confirmation or
                        // capture is reported as the generic error.
                        StripeIntent.Status.RequiresAction,
                        StripeIntent.Status.RequiresPaymentMethod,
                        StripeIntent.Status.RequiresConfirmation,
                        StripeIntent.Status.RequiresCapture -> {
                            paymentProviderListener.onError(StaticDefinedCollection<Type.Any>(Text("payment_provider_authorization")))
                        }
                        else -> {
                            paymentProviderListener.onCancelled()
                        }
                    }
                }
                // Only this SDK error path maps the exception to a specific key through
                // toErrorCode.
                override fun onError(e: Exception) {
                    paymentProviderListener.onError(StaticDefinedCollection<Type.Any>(Text(toErrorCode(e))))
                }
            }
        )
    }

    override fun setPaymentProviderListener(paymentProviderListener: PaymentProviderListener) {
        this.paymentProviderListener = paymentProviderListener
    }

    /**
     * Any other kind of next-action data throws at once, before a backend request is made.
     */
    override fun handleNextAction(activity: Activity, nextActionData: PaymentProvider.NextActionData) {
        if (nextActionData !is PaymentProvider.NextActionData.StripeNextActionData) {
            throw PaymentProvider.PaymentProviderException("Stripe Provider Instantiated Without Stripe Payment Provider Data")
        }

        // The next-action client secret goes in the slot where onActivityResult puts the intent
        // id. The backend's reply is passed on unchecked, just as in PaymentAuthorizationListener.
        APIAuthorizePaymentRequest.authorizePayment(
            StripePaymentIntegrationParameters(null, nextActionData.clientSecret, clientSecret, paymentMethods),
            order,
            object : AuthPaymentListener {
                override fun onPaymentFailure(errors: StaticDefinedCollection<*>?) {
                    paymentProviderListener.onError(StaticDefinedCollection<Type.Any>(
                        Text("payment_provider_authorization")))
                }
                override fun onPaymentSuccess(response: APIAuthorizePaymentRequest.PaymentResponse?) {
                    paymentProviderListener.onSuccess(response)
                }
                override fun onPaymentCancelled() {
                    paymentProviderListener.onCancelled()
                }

            }
        )
    }
}

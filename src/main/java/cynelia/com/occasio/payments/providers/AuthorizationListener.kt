/*
 * Acts on the backend's reply to a Stripe payment authorization. A reply with a token finishes the
 * payment. A reply with a secret hands control back to the Stripe SDK, either to run a next action
 * or to confirm the intent. Anything else ends in the generic authorization error. The state it
 * needs is kept on StripePaymentProvider: it reads paymentAuthorization and sets
 * awaitingNextAction.
 */
package cynelia.com.occasio.payments.providers

import androidx.activity.ComponentActivity

import cynelia.com.occasio.api.retrofit.requests.APIAuthorizePaymentRequest
import cynelia.com.occasio.api.retrofit.requests.AuthPaymentListener
import cynelia.com.occasio.io.types.Type
import cynelia.com.occasio.io.types.data.individual.Text
import cynelia.com.occasio.scream.schema.collections.StaticDefinedCollection

import com.stripe.android.model.ConfirmPaymentIntentParams

@Suppress("RemoveExplicitTypeArguments")
class AuthorizationListener constructor(private val paymentProvider: StripePaymentProvider,private val activity: ComponentActivity,
) : AuthPaymentListener {
    /**
     * The errors passed in are dropped; every failure is reported with the same generic key.
     */
    override fun onPaymentFailure(errors: StaticDefinedCollection<*>?) {
        paymentProvider.paymentProviderListener.onError(StaticDefinedCollection<Type.Any>(
            Text("payment_provider_authorization")))
    }
    override fun onPaymentSuccess(response: APIAuthorizePaymentRequest.PaymentResponse?) {
        // A null response is treated the same as a response with neither token nor secret: the
        // generic error.
        if (response == null) {
            paymentProvider.paymentProviderListener.onError(StaticDefinedCollection<Type.Any>(
                Text("payment_provider_authorization")))
        } else if (response.token.isNotEmpty()) {
            paymentProvider.paymentProviderListener.onSuccess(response)
        } else if (response.secret.isNotEmpty()) {
            // Setting awaitingNextAction before the SDK call makes the provider's onActivityResult
            // re-authorize with the backend after the action, instead of reporting a confirm
            // success.
            if (response.status == "incomplete") {
                paymentProvider.awaitingNextAction = true
                paymentProvider.stripe.handleNextActionForPayment(activity, response.secret)
            } else {
                // The id was stored when the provider created the payment method; a null id stops
                // here with the generic error rather than confirming.
                val paymentMethodId = paymentProvider.paymentAuthorization.paymentMethodId ?: run {
                    paymentProvider.paymentProviderListener.onError(StaticDefinedCollection<Type.Any>(
                        Text("payment_provider_authorization")))
                    return
                }
                paymentProvider.stripe.confirmPayment(
                    activity,
                    ConfirmPaymentIntentParams.createWithPaymentMethodId(paymentMethodId, response.secret)
                )
            }
        } else {
            paymentProvider.paymentProviderListener.onError(StaticDefinedCollection<Type.Any>(
                Text("payment_provider_authorization")))
        }
    }
    override fun onPaymentCancelled() {
        paymentProvider.paymentProviderListener.onCancelled()
    }

}

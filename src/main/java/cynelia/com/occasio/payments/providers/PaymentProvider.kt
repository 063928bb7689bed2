/*
 * Defines the contract every payment provider implements: tokenization for Google Pay, Stripe and
 * Google Pay payment entry points, a follow-up action handler, and a listener setter. The
 * companion's create reads a provider name plus its JSON config and returns a configured Stripe or
 * Adyen provider. NextActionData carries each provider's follow-up data into handleNextAction, and
 * a provider that receives another provider's data or call may throw PaymentProviderException.
 */
package cynelia.com.occasio.payments.providers

import android.app.Activity
import android.content.Intent

import androidx.activity.ComponentActivity

import cynelia.com.occasio.payments.data.order.OrderInformation

import com.adyen.checkout.components.ActionComponentData
import com.stripe.android.model.PaymentMethodCreateParams

import json.optStringOrNull

import listeners.PaymentProviderListener

import java.io.Serializable

import org.json.JSONException
import org.json.JSONObject

abstract class PaymentProvider : Serializable {

    abstract fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?)
    @Throws(JSONException::class)
    abstract fun getTokenizationSpecification(): JSONObject

    abstract fun makeStripePayment(activity: ComponentActivity, paymentMethodCreateParams: PaymentMethodCreateParams, order: OrderInformation)
    @Throws(JSONException::class)
    abstract fun makeGooglePayPayment(activity: ComponentActivity, paymentMethodData: JSONObject, order: OrderInformation)
    abstract fun handleNextAction(activity: Activity, nextActionData: NextActionData)
    abstract fun setPaymentProviderListener(paymentProviderListener: PaymentProviderListener)

    companion object {
        @JvmStatic
        @Throws(JSONException::class)
        fun create(paymentProviderString: String, paymentProviderObj: JSONObject): PaymentProvider {
            // Only the exact names "stripe" and "adyen" are accepted; anything else throws
            // PaymentProviderException. Fields read with getString are required and throw
            // JSONException when absent.
            return when (paymentProviderString) {
                "stripe" -> {
                    val publishableKey = paymentProviderObj.getString("key")
                    val country = paymentProviderObj.getString("country")
                    // account and return_url are read with optStringOrNull, unlike the required
                    // key and country.
                    val stripeAccount = paymentProviderObj.optStringOrNull("account")
                    val returnUrl = paymentProviderObj.optStringOrNull("return_url")

                    StripePaymentProvider(
                            publishableKey,
                            country,
                            stripeAccount,
                            returnUrl
                    )
                }

                "adyen" -> {
                    // Both providers read their client key from the same "key" field. Adyen
                    // requires all four fields, so one missing field stops creation.
                    val clientKey = paymentProviderObj.getString("key")
                    val environment = paymentProviderObj.getString("environment")
                    val merchantIdentifier = paymentProviderObj.getString("adyen_merchant_identifier")
                    val country = paymentProviderObj.getString("country")

                    AdyenPaymentProvider(
                            clientKey,
                            environment,
                            merchantIdentifier,
                            country
                    )
                }
                else -> throw PaymentProviderException("There is no payment provider called: $paymentProviderString")
            }
        }
    }

    /**
     * Unchecked, so callers of create and of the provider methods are not forced to catch it.
     */
    class PaymentProviderException(reason: String) : RuntimeException(reason)

    /**
     * Sealed, so a when over it can only meet the two subclasses below; it is Serializable so it
     * can travel with the Serializable providers.
     */
    sealed class NextActionData : Serializable {
        data class StripeNextActionData(val clientSecret: String) : NextActionData()
        /**
         * Carries the order alongside the Adyen action result so handleNextAction can rebuild the
         * CommerceOrder request for the details call.
         */
        data class AdyenNextActionData(val actionComponentData: ActionComponentData, val order: OrderInformation) : NextActionData()
    }
}

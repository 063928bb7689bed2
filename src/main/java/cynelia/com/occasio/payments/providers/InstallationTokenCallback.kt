package cynelia.com.occasio.payments.providers

import android.app.Activity
import com.google.gson.Gson
import com.google.gson.JsonParser
import cynelia.com.occasio.api.retrofit.requests.APIAuthorizePaymentRequest
import cynelia.com.occasio.api.retrofit.requests.APIInstallation
import cynelia.com.occasio.api.retrofit.requests.AuthPaymentCallback
import cynelia.com.occasio.api.retrofit.requests.AuthPaymentListener
import cynelia.com.occasio.io.types.data.individual.Text
import cynelia.com.occasio.logging.Logger
import cynelia.com.occasio.payments.clients.AdyenPaymentCallback
import cynelia.com.occasio.payments.data.api_helper.AdyenPaymentResponse
import cynelia.com.occasio.scream.schema.collections.StaticDefinedCollection
import okhttp3.RequestBody
import okhttp3.ResponseBody

/**
 * Sends an Adyen order body once there is an installation, and reads the answer as Adyen's. The
 * outcome reaches the provider's listener: Authorised is a success, a refusal an error with its
 * reason, and anything else, such as an action still to take, an authorisation error.
 */
class InstallationTokenCallback(
    private val body: RequestBody,
    activity: Activity,
    private val paymentProvider: AdyenPaymentProvider
) : APIInstallation.Listener, AuthPaymentListener {
    private val listener get() = paymentProvider.paymentProviderListener

    override fun onInitiationFailure(t: Throwable) {
        Logger.logException(t)
        listener.onError(StaticDefinedCollection(Text("installation_failure")))
    }

    override fun onInitiationSuccess(installation: APIInstallation.Installation, installationListener: APIInstallation.Listener) {
        installation.occasioInstalledAPI.authorizePayment(body).enqueue(object : AuthPaymentCallback(this, installation, installationListener) {
            @Suppress("DEPRECATION")
            override fun onAsyncResponseSuccessful(body: Any?): Any? = AdyenPaymentCallback.parse(body as ResponseBody, JsonParser(), Gson())

            override fun onThreadedResponseSuccessful(result: Any?) = onAdyenResponse(result as AdyenPaymentResponse?)
        })
    }

    private fun onAdyenResponse(response: AdyenPaymentResponse?) {
        // An action takes precedence over the result code, as in AdyenPaymentCallback.
        when (if (response?.action == null) response?.resultCode else null) {
            "Authorised" -> listener.onSuccess(null)
            "Refused" -> response?.refusalReason.let { reason ->
                paymentProvider.reportPaymentError(reason)
                listener.onError(StaticDefinedCollection(Text(reason ?: "Refused")))
            }
            else -> listener.onError(StaticDefinedCollection(Text("payment_provider_authorization")))
        }
    }

    override fun onPaymentFailure(errors: StaticDefinedCollection<*>?) = listener.onError(errors)

    override fun onPaymentSuccess(response: APIAuthorizePaymentRequest.PaymentResponse?) = listener.onSuccess(response)

    override fun onPaymentCancelled() = listener.onCancelled()
}

package cynelia.com.occasio.payments.providers

import android.app.Activity
import cynelia.com.occasio.api.retrofit.requests.APIAuthorizePaymentRequest
import cynelia.com.occasio.api.retrofit.requests.APIInstallation
import cynelia.com.occasio.api.retrofit.requests.AuthPaymentCallback
import cynelia.com.occasio.api.retrofit.requests.AuthPaymentListener
import cynelia.com.occasio.io.types.data.individual.Text
import cynelia.com.occasio.logging.Logger
import cynelia.com.occasio.scream.schema.collections.StaticDefinedCollection
import listeners.PaymentProviderListener
import okhttp3.RequestBody

/**
 * Sends an Adyen order body once there is an installation. The outcome reaches the paying screen.
 */
class InstallationTokenCallback(
    private val body: RequestBody,
    activity: Activity,
    private val paymentProvider: AdyenPaymentProvider
) : APIInstallation.Listener {
    private val screen = activity as? PaymentProviderListener

    override fun onInitiationFailure(t: Throwable) {
        Logger.logException(t)
        screen?.onError(StaticDefinedCollection(Text("installation_failure")))
    }

    override fun onInitiationSuccess(installation: APIInstallation.Installation, listener: APIInstallation.Listener) {
        installation.occasioInstalledAPI.authorizePayment(body).enqueue(AuthPaymentCallback(object : AuthPaymentListener {
            override fun onPaymentFailure(errors: StaticDefinedCollection<*>?) {
                screen?.onError(errors)
            }

            override fun onPaymentSuccess(response: APIAuthorizePaymentRequest.PaymentResponse?) {
                screen?.onSuccess(response)
            }

            override fun onPaymentCancelled() {
                screen?.onCancelled()
            }
        }, installation, listener))
    }
}

/*
 * Bridges an installation step to payment authorization for a single order. If installation
 * initiation fails, the payment listener gets a failure carrying one text flag, and the exception
 * is logged. If it succeeds, an authorize-payment call is built from the order, the integration
 * parameters and the installation, then enqueued.
 */
package cynelia.com.occasio.api.retrofit.requests

import cynelia.com.occasio.io.types.data.individual.Text
import cynelia.com.occasio.logging.Logger
import cynelia.com.occasio.payments.data.order.OrderInformation
import cynelia.com.occasio.scream.schema.collections.StaticDefinedCollection

class AuthorizePaymentInstallationListener (
    private val order: OrderInformation,
    private val integrationParameters: APIAuthorizePaymentRequest.IntegrationParameters,
    private val listener: AuthPaymentListener
) : APIInstallation.Listener {
    override fun onInitiationFailure(throwable: Throwable) {
        // The listener is told about the failure before the exception is logged.
        listener.onPaymentFailure(StaticDefinedCollection(arrayOf(Text("installation_failure"))))
        Logger.logException(throwable)
    }

    override fun onInitiationSuccess(installation: APIInstallation.Installation, installationListener: APIInstallation.Listener) {
        val call = APIAuthorizePaymentRequest.getPaymentCall(
            order,
            integrationParameters,
            installation
        )

        // The callback receives the installation listener passed in here, not this object.
        call.enqueue(AuthPaymentCallback(
            listener,
            installation,
            installationListener
        ))
    }

}

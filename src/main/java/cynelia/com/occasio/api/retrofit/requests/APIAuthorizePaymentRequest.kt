package cynelia.com.occasio.api.retrofit.requests

import cynelia.com.occasio.payments.data.order.CommerceOrder
import cynelia.com.occasio.payments.data.order.OrderInformation
import okhttp3.ResponseBody
import org.json.JSONObject
import retrofit2.Call

/**
 * Asks the server to authorise a payment for an order.
 */
object APIAuthorizePaymentRequest {
    /** What a payment provider adds to the order body. */
    interface IntegrationParameters {
        val paymentProviderName: String
        val asJson: JSONObject
    }

    /** A token when the server finished the payment; a secret when the device has a step left. */
    class PaymentResponse(val token: String = "", val secret: String = "", val status: String = "")

    fun getPaymentCall(order: OrderInformation, integrationParameters: IntegrationParameters, installation: APIInstallation.Installation): Call<ResponseBody> =
        installation.occasioInstalledAPI.authorizePayment(
            OkHttpFactory.getBody(CommerceOrder.create(order, integrationParameters), OkHttpFactory.getJsonMediaType())!!
        )

    fun authorizePayment(integrationParameters: IntegrationParameters, order: OrderInformation, listener: AuthPaymentListener) =
        APIInstallation.getInstance().getInstallationToken(AuthorizePaymentInstallationListener(order, integrationParameters, listener))
}

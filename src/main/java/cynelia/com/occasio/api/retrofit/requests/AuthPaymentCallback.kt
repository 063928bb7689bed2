/*
 * Turns the outcome of a payment authorisation call into AuthPaymentListener calls. A successful
 * body is parsed from JSON as a PaymentResponse. A failed status becomes an ErrorResponse, and a
 * transport failure is logged. Errors reach onPaymentFailure unless
 * APIRequestUtils.handleServerError claims them as a rejected installation token.
 */
package cynelia.com.occasio.api.retrofit.requests

import com.google.gson.Gson
import cynelia.com.occasio.api.retrofit.ErrorResponse
import cynelia.com.occasio.api.retrofit.ThreadedRetrofitCallback
import cynelia.com.occasio.io.types.data.individual.Text
import cynelia.com.occasio.logging.Logger
import cynelia.com.occasio.scream.schema.collections.StaticDefinedCollection
import okhttp3.ResponseBody
import retrofit2.Call

/**
 * Hands a payment authorisation's answer to its listener. A rejected installation token is first
 * replaced, and the payment made again, through the installation listener.
 */
open class AuthPaymentCallback(
    private val listener: AuthPaymentListener,
    private val installation: APIInstallation.Installation,
    private val installationListener: APIInstallation.Listener
) : ThreadedRetrofitCallback() {
    /**
     * The body is read into a string and mapped by Gson; a null body or one that is not a
     * ResponseBody throws at the cast.
     */
    override fun onAsyncResponseSuccessful(body: Any?): Any? =
        Gson().fromJson((body as ResponseBody).string(), APIAuthorizePaymentRequest.PaymentResponse::class.java)

    override fun onAsyncResponseUnsuccessful(statusCode: Int, rawResponse: ResponseBody?) = ErrorResponse(statusCode, rawResponse)

    override fun onThreadedFailure(call: Call<*>, t: Throwable) {
        Logger.logException(t)
        // A transport failure carries no server flags, so the listener gets the one fixed code
        // temporary_error.
        listener.onPaymentFailure(StaticDefinedCollection(Text("temporary_error")))
    }

    /**
     * Expects the PaymentResponse that onAsyncResponseSuccessful builds; a null result reaches the
     * listener as null.
     */
    override fun onThreadedResponseSuccessful(result: Any?) = listener.onPaymentSuccess(result as APIAuthorizePaymentRequest.PaymentResponse?)

    override fun onThreadedResponseUnsuccessful(response: ErrorResponse?) {
        // On a 401 the listener is not told now, because the installation listener hears of the
        // new token instead.
        if (!APIRequestUtils.handleServerError(response, installation, installationListener)) {
            // A null response or null flags give the listener an empty collection rather than
            // null.
            listener.onPaymentFailure(StaticDefinedCollection(response?.flags.orEmpty().map { Text(it) }))
        }
    }
}

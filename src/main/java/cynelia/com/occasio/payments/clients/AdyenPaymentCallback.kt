/*
 * Turns the HTTP result of a payment request into a drop-in PaymentResult, which is posted back to
 * the owning AdyenDropInService. A successful body is parsed into an AdyenPaymentResponse in
 * onAsyncResponseSuccessful and then dispatched by handleResponse through
 * onThreadedResponseSuccessful. An unsuccessful response is wrapped in an ErrorResponse and
 * offered first to APIRequestUtils.handleServerError with the installation and listener. A
 * transport failure posts a fixed error code. Most outcomes also leave a logger breadcrumb
 * carrying the order id.
 */
package cynelia.com.occasio.payments.clients

import cynelia.com.occasio.BaseOccasioApplication
import cynelia.com.occasio.R
import cynelia.com.occasio.api.retrofit.ErrorResponse
import cynelia.com.occasio.api.retrofit.ThreadedRetrofitCallback
import cynelia.com.occasio.api.retrofit.requests.APIInstallation
import cynelia.com.occasio.api.retrofit.requests.APIRequestUtils
import cynelia.com.occasio.io.types.data.individual.Text
import cynelia.com.occasio.payments.data.api_helper.AdyenPaymentResponse
import cynelia.com.occasio.payments.data.order.OrderInformation
import com.adyen.checkout.components.model.payments.response.Action
import com.google.gson.Gson
import com.google.gson.JsonParser
import dropin.PaymentResult
import okhttp3.ResponseBody
import org.json.JSONObject
import retrofit2.Call

class AdyenPaymentCallback (
    private val service: AdyenDropInService,
    private val information: OrderInformation,
    private val installation: APIInstallation.Installation,
    private val listener: APIInstallation.Listener
) : ThreadedRetrofitCallback() {
    /**
     * Uses the service's own parser and Gson instances, so parsing matches the rest of the
     * service.
     */
    fun parseResponse (response: ResponseBody): AdyenPaymentResponse = parse(response, service.jsonParser(), service.gson())

    fun handleResponse (response: AdyenPaymentResponse?) {
        if (response != null) {
            // A non-null action takes precedence over the result code. It is turned into a string
            // and rebuilt by the Adyen Action serializer before being posted.
            if (response.action != null) {
                AdyenDropInService.postResult(service, PaymentResult.Action(
                    Action.SERIALIZER.deserialize(JSONObject(response.action.toString()))
                ))
            } else if (response.resultCode == "Authorised") {
                BaseOccasioApplication.instance().occasioLogger.leaveBreadcrumb(
                    "Adyen Payment: Authorised",
                    mapOf("resultCode" to response.resultCode, "orderId" to information.orderId)
                )
                AdyenDropInService.postResult(service, PaymentResult.Code("Authorised"))
            } else if (response.resultCode == "Refused") {
                BaseOccasioApplication.instance().occasioLogger.leaveBreadcrumb(
                    "Adyen Payment: Refused",
                    mapOf(
                        "resultCode" to response.resultCode,
                        "orderId" to information.orderId,
                        "refusalReason" to response.refusalReason
                    )
                )
                // With a refusal reason present, the reason is always shown first. A reason from
                // the fixed list posts a localized generic error message, and any other reason
                // posts the raw result code "Refused". When refusalReason is null, the elvis
                // branch posts that code instead.
                response.refusalReason?.let { reason ->
                    AdyenDropInService.showRefusal(service, reason)
                    if (reason in listOf("Refused", "CVC Declined", "Not enough balance", "Invalid Card Number", "Expired Card")) {
                        val message = service.getString(R.string.native_payments_errorDialog_message)
                        AdyenDropInService.postResult(service, PaymentResult.Error(message))
                    } else {
                        AdyenDropInService.postResult(service, PaymentResult.Code(response.resultCode))
                    }
                } ?: AdyenDropInService.postResult(service, PaymentResult.Code(response.resultCode))
            } else {
                // Any result code other than Authorised or Refused, including a null one, ends up
                // here and posts a generic Error.
                BaseOccasioApplication.instance().occasioLogger.leaveBreadcrumb(
                    "Adyen Payment: Failed",
                    mapOf("resultCode" to response.resultCode, "orderId" to information.orderId)
                )
                AdyenDropInService.postResult(service, PaymentResult.Error("Failed"))
            }
        } else {
            BaseOccasioApplication.instance().occasioLogger.leaveBreadcrumb(
                "Adyen Payment: Response Error",
                mapOf("orderId" to information.orderId)
            )
            // A null response is reported as a Code, not an Error, and carries a fixed error
            // string.
            AdyenDropInService.postResult(service, PaymentResult.Code("error: adyen_payment_response_error"))
        }
    }

    override fun onAsyncResponseSuccessful(body: Any?): Any {
        // Assumes the body is a ResponseBody. Parsing here means the threaded handler receives a
        // typed response.
        return parseResponse(body as ResponseBody)
    }

    override fun onAsyncResponseUnsuccessful(statusCode: Int, rawResponse: ResponseBody): ErrorResponse {
        return ErrorResponse(statusCode, rawResponse)
    }

    override fun onThreadedFailure(call: Call<*>, t: Throwable) {
        AdyenDropInService.postResult(service, PaymentResult.Code("error: result_error|temporary_error"))
    }

    override fun onThreadedResponseSuccessful(result: Any?) {
        handleResponse(result as AdyenPaymentResponse?)
    }

    override fun onThreadedResponseUnsuccessful(response: ErrorResponse?) {
        // If handleServerError returns true, nothing more is posted from here. Otherwise the flags
        // are joined with "|": flags ["a","b"] give the code "error: a|b", and a null response
        // gives "error: " with nothing after it.
        if (!APIRequestUtils.handleServerError(response, installation, listener)) {
            val flags = ArrayList<Text>()
            response?.flags?.let { flags.addAll(it.map { s -> Text(s) }) }
            BaseOccasioApplication.instance().occasioLogger.leaveBreadcrumb(
                "Adyen Payment: Threaded Error",
                mapOf(
                    "orderId" to information.orderId,
                    "flags" to flags.joinToString("|"),
                )
            )
            BaseOccasioApplication.instance().occasioLogger.logError("Adyen Payment: Threaded Error")
            AdyenDropInService.postResult(service, PaymentResult.Code("error: ${flags.joinToString("|")}"))
        }
    }

    companion object {
        /**
         * Reads the body string once and decodes only the integration.parameters object. For
         * example, {"integration":{"parameters":{"resultCode":"Authorised"}}} yields a response
         * with resultCode Authorised. A body without that nesting makes this throw.
         */
        fun parse(response: ResponseBody, jsonParser: JsonParser, gson: Gson): AdyenPaymentResponse {
            val jsonResponse = jsonParser.parse(response.string())
            val parameters = jsonResponse.asJsonObject.getAsJsonObject("integration").getAsJsonObject("parameters")
            return gson.fromJson(parameters, AdyenPaymentResponse::class.java)
        }
    }
}

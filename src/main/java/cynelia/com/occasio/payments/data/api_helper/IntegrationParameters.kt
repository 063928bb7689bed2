/*
 * Builds the provider-specific part of a payment authorisation request. Each class names its
 * provider and builds the JSON the request carries for it.
 */
package cynelia.com.occasio.payments.data.api_helper

import cynelia.com.occasio.api.retrofit.requests.APIAuthorizePaymentRequest
import org.json.JSONObject

class AdyenPaymentIntegrationParameters(private val action: AdyenActionTypes) : APIAuthorizePaymentRequest.IntegrationParameters {
    override val paymentProviderName = "adyen"
    /**
     * Nests the action as action and data; for MakePayment that is action payments, with
     * paymentMethod and returnUrl under data.
     */
    override val asJson: JSONObject
        get() = JSONObject().put("action", action.name).put("data", action.asJson)
}

/**
 * A payment method to pay with, or a payment intent to authorise again, with the providers'
 * settings.
 */
class StripePaymentIntegrationParameters(
    val paymentMethodId: String?,
    val paymentIntentId: String?,
    val clientSecret: String?,
    val paymentMethods: Map<*, *>
) : APIAuthorizePaymentRequest.IntegrationParameters {
    override val paymentProviderName = "stripe"
    /**
     * org.json's put removes a key whose value is null, so an absent id or secret is left out of
     * the JSON.
     */
    override val asJson: JSONObject
        get() = JSONObject()
            .put("paymentMethodId", paymentMethodId)
            .put("paymentIntentId", paymentIntentId)
            .put("clientSecret", clientSecret)
            .put("paymentMethods", JSONObject(paymentMethods))
}

package cynelia.com.occasio.payments.data.api_helper

import com.google.gson.JsonObject

/**
 * Adyen's answer to a payment: an action to take, or a result code with its refusal reason.
 */
class AdyenPaymentResponse(val action: JsonObject? = null, val resultCode: String? = null, val refusalReason: String? = null)

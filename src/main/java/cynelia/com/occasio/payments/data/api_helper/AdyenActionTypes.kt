package cynelia.com.occasio.payments.data.api_helper

import org.json.JSONObject

/**
 * The Adyen calls the server makes for a payment: the payment, or the details of an action taken.
 */
sealed class AdyenActionTypes(val name: String) {
    abstract val asJson: JSONObject

    class MakePayment(val paymentMethodData: JSONObject, val returnUrl: String) : AdyenActionTypes("payments") {
        override val asJson get() = JSONObject().put("paymentMethod", paymentMethodData).put("returnUrl", returnUrl)
    }

    class PaymentDetails(val details: JSONObject) : AdyenActionTypes("payments/details") {
        override val asJson get() = JSONObject().put("details", details)
    }
}

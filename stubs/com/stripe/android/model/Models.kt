// Stand-in for the Stripe SDK's models (see Stripe.kt): only the members the app calls.
package com.stripe.android.model

import org.json.JSONObject

class PaymentMethod(val id: String)

class PaymentMethodCreateParams private constructor(val type: String, val details: Map<String, String>) {
    companion object {
        /**
         * Only the token is kept; the SDK's version also reads the billing details from the
         * payment data.
         */
        fun createFromGooglePay(googlePayPaymentData: JSONObject) = PaymentMethodCreateParams(
            "card",
            mapOf("token" to googlePayPaymentData.getJSONObject("paymentMethodData").getJSONObject("tokenizationData").getString("token"))
        )

        fun createCard(number: String, expiryMonth: Int, expiryYear: Int, cvc: String) = PaymentMethodCreateParams(
            "card",
            mapOf("number" to number, "exp_month" to "$expiryMonth", "exp_year" to "$expiryYear", "cvc" to cvc)
        )
    }
}

class ConfirmPaymentIntentParams private constructor(val paymentMethodId: String, val clientSecret: String) {
    companion object {
        fun createWithPaymentMethodId(paymentMethodId: String, clientSecret: String) =
            ConfirmPaymentIntentParams(paymentMethodId, clientSecret)
    }
}

interface StripeIntent {
    val id: String?
    val status: Status?

    enum class Status { Canceled, Processing, RequiresAction, RequiresConfirmation, RequiresPaymentMethod, Succeeded, RequiresCapture }
}

class PaymentIntent(override val id: String?, override val status: StripeIntent.Status?) : StripeIntent

package dropin

import java.io.Serializable

/**
 * What a drop-in payment call ended in: an action to take, a result code, or an error to show.
 */
sealed class PaymentResult : Serializable {
    data class Action(val action: com.adyen.checkout.components.model.payments.response.Action) : PaymentResult()
    data class Code(val code: String) : PaymentResult()
    data class Error(val message: String) : PaymentResult()
}

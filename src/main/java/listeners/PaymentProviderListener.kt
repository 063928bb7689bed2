/*
 * Callbacks for a payment provider's outcome: an error carried in a collection, a success with the
 * authorization response, a cancellation, or a confirmed payment.
 */
package listeners

import cynelia.com.occasio.api.retrofit.requests.APIAuthorizePaymentRequest
import cynelia.com.occasio.scream.schema.collections.StaticDefinedCollection

/**
 * Hears how a payment provider's payment ended.
 */
interface PaymentProviderListener {
    fun onError(error: StaticDefinedCollection<*>?)
    fun onSuccess(paymentResponse: APIAuthorizePaymentRequest.PaymentResponse?)
    fun onCancelled()
    fun onConfirmPaymentSuccess()
}

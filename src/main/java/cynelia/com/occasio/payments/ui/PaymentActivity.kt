/*
 * Subclasses set the provider, card widget and order before use. The provider reports through the
 * listener methods here. Each method sets a result code with its extras and finishes the screen.
 * Errors reach the caller as a string array under errors, and a success carries the payment token.
 */
package cynelia.com.occasio.payments.ui

import android.content.Intent
import androidx.activity.ComponentActivity
import com.stripe.android.view.CardInputWidget
import cynelia.com.occasio.api.retrofit.requests.APIAuthorizePaymentRequest
import cynelia.com.occasio.payments.data.order.OrderInformation
import cynelia.com.occasio.payments.providers.PaymentProvider
import cynelia.com.occasio.scream.schema.collections.StaticDefinedCollection
import listeners.PaymentProviderListener

/**
 * A screen that pays for an order through a provider. Each outcome ends it with its result.
 */
abstract class PaymentActivity : ComponentActivity(), PaymentProviderListener {
    /**
     * lateinit, so reading one of these before a subclass sets it throws.
     */
    lateinit var paymentProvider: PaymentProvider
    lateinit var cardInputWidget: CardInputWidget
    lateinit var orderInformation: OrderInformation

    override fun onCancelled() = finishWith(RESULT_CANCELED, Intent())

    /**
     * Each error value is sent in its string form; a null collection leaves the errors extra null.
     */
    override fun onError(error: StaticDefinedCollection<*>?) =
        finishWith(RESULT_ERROR, Intent().putExtra(EXTRA_ERRORS, error?.values?.map { it.toString() }?.toTypedArray()))

    override fun onSuccess(paymentResponse: APIAuthorizePaymentRequest.PaymentResponse?) =
        finishWith(RESULT_OK, Intent().putExtra(EXTRA_PAYMENT_TOKEN, paymentResponse?.token))

    /**
     * A confirmed payment returns RESULT_OK with no token.
     */
    override fun onConfirmPaymentSuccess() = finishWith(RESULT_OK, Intent())

    private fun finishWith(resultCode: Int, data: Intent) {
        setResult(resultCode, data)
        finish()
    }

    companion object {
        /**
         * Starting at RESULT_FIRST_USER keeps this code apart from RESULT_OK and RESULT_CANCELED.
         */
        const val RESULT_ERROR = RESULT_FIRST_USER
        const val EXTRA_ERRORS = "errors"
        const val EXTRA_PAYMENT_TOKEN = "payment_token"
    }
}

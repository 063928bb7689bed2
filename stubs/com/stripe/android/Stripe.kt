// Stand-in for the Stripe SDK, a billing service that cannot be had here: only the members the
// app calls. Payment methods are made on the device; the authentication and confirmation steps
// open StripeAuthActivity, whose result comes back through the activity result.
package com.stripe.android

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import com.stripe.android.core.StripeError
import com.stripe.android.core.exception.APIException
import com.stripe.android.model.ConfirmPaymentIntentParams
import com.stripe.android.model.PaymentIntent
import com.stripe.android.model.PaymentMethod
import com.stripe.android.model.PaymentMethodCreateParams
import com.stripe.android.model.StripeIntent
import org.json.JSONObject
import java.util.UUID

interface ApiResultCallback<T> {
    fun onSuccess(result: T)
    fun onError(e: Exception)
}

class PaymentIntentResult(val intent: PaymentIntent)

object PaymentConfiguration {
    /**
     * Does nothing in this stub, whereas the SDK's init stores the publishable key and optional
     * account for later calls to read back.
     */
    fun init(context: Context, publishableKey: String, stripeAccountId: String? = null) {}
}

/** Google Pay's tokenization specification for paying through Stripe. */
class GooglePayConfig(private val publishableKey: String, private val stripeAccountId: String?) {
    val tokenizationSpecification: JSONObject
        get() = JSONObject()
            .put("type", "PAYMENT_GATEWAY")
            .put("parameters", JSONObject()
                .put("gateway", "stripe")
                .put("stripe:publishableKey", listOfNotNull(publishableKey, stripeAccountId).joinToString("/")))
}

class Stripe(context: Context, publishableKey: String, stripeAccountId: String?, enableLogging: Boolean) {
    fun createPaymentMethod(
        paymentMethodCreateParams: PaymentMethodCreateParams,
        idempotencyKey: String?,
        stripeAccountId: String?,
        callback: ApiResultCallback<PaymentMethod>
    ) {
        // The SDK sends the params to Stripe's API; this stub makes a random "pm_" id on the
        // device and ignores the params, the idempotency key and the account.
        val paymentMethod = PaymentMethod("pm_" + UUID.randomUUID().toString().replace("-", ""))
        Handler(Looper.getMainLooper()).post { callback.onSuccess(paymentMethod) }
    }

    fun handleNextActionForPayment(activity: Activity, clientSecret: String) = authenticate(activity, clientSecret)

    fun confirmPayment(activity: Activity, confirmPaymentIntentParams: ConfirmPaymentIntentParams) =
        authenticate(activity, confirmPaymentIntentParams.clientSecret)

    /**
     * In the SDK both calls open an authentication screen only when the intent needs one, and
     * confirmPayment first confirms the intent with Stripe's API; this stub always opens
     * StripeAuthActivity.
     */
    private fun authenticate(activity: Activity, clientSecret: String) = activity.startActivityForResult(
        Intent(activity, StripeAuthActivity::class.java).putExtra(EXTRA_CLIENT_SECRET, clientSecret),
        PAYMENT_REQUEST_CODE
    )

    /** False for a result that is not this SDK's. */
    fun onPaymentResult(requestCode: Int, data: Intent?, callback: ApiResultCallback<PaymentIntentResult>): Boolean {
        if (requestCode != PAYMENT_REQUEST_CODE || data == null) return false
        val errorCode = data.getStringExtra(EXTRA_ERROR_CODE)
        if (errorCode != null) {
            callback.onError(APIException(StripeError(errorCode)))
        } else {
            val intentId = data.getStringExtra(EXTRA_CLIENT_SECRET)?.substringBefore("_secret")
            val status = StripeIntent.Status.valueOf(data.getStringExtra(EXTRA_STATUS)!!)
            callback.onSuccess(PaymentIntentResult(PaymentIntent(intentId, status)))
        }
        return true
    }

    companion object {
        const val PAYMENT_REQUEST_CODE = 50000
        const val EXTRA_CLIENT_SECRET = "client_secret"
        const val EXTRA_STATUS = "status"
        const val EXTRA_ERROR_CODE = "error_code"
    }
}

/** Stand-in for the SDK's authentication screen: the payment stays unpaid. */
class StripeAuthActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setResult(RESULT_OK, Intent()
            .putExtra(Stripe.EXTRA_CLIENT_SECRET, intent.getStringExtra(Stripe.EXTRA_CLIENT_SECRET))
            .putExtra(Stripe.EXTRA_STATUS, StripeIntent.Status.RequiresPaymentMethod.name))
        finish()
    }
}

/*
 * Started with an order and the JSON of a payment method. It gets an installation token, then
 * enqueues a payment authorisation whose AdyenPaymentCallback is handed this service. A result
 * leaves as a broadcast limited to this app's package, and the service then stops. The service
 * cannot be bound, and it is not restarted if killed.
 */
package cynelia.com.occasio.payments.clients

import android.app.Service
import android.content.Intent
import android.os.IBinder
import android.widget.Toast
import com.google.gson.Gson
import com.google.gson.JsonParser
import cynelia.com.occasio.api.retrofit.requests.APIAuthorizePaymentRequest
import cynelia.com.occasio.api.retrofit.requests.APIInstallation
import cynelia.com.occasio.payments.data.api_helper.AdyenActionTypes
import cynelia.com.occasio.payments.data.api_helper.AdyenPaymentIntegrationParameters
import cynelia.com.occasio.payments.data.order.OrderInformation
import dropin.PaymentResult
import org.json.JSONObject

/**
 * Pays for an order with the payment method the drop-in collected, and broadcasts the one result.
 */
class AdyenDropInService : Service() {
    private val gson = Gson()

    /**
     * The JsonParser constructor is deprecated, hence the suppression; gson() and jsonParser()
     * expose the two instances.
     */
    @Suppress("DEPRECATION")
    private val jsonParser = JsonParser()

    fun gson() = gson

    fun jsonParser() = jsonParser

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val order = intent?.getParcelableExtra<OrderInformation>(EXTRA_ORDER)
        val paymentMethod = intent?.getStringExtra(EXTRA_PAYMENT_METHOD)
        // Without an order or a payment method there is nothing to pay, so this start stops at
        // once and sends no broadcast.
        if (order == null || paymentMethod == null) {
            stopSelf(startId)
            return START_NOT_STICKY
        }
        val parameters = AdyenPaymentIntegrationParameters(
            AdyenActionTypes.MakePayment(JSONObject(paymentMethod), "adyencomponent://$packageName")
        )
        APIInstallation.getInstance().getInstallationToken(object : APIInstallation.Listener {
            // Failure to get an installation goes out as an error result code, through the same
            // broadcast as any other result.
            override fun onInitiationFailure(t: Throwable) =
                postResult(this@AdyenDropInService, PaymentResult.Code("error: installation_failure"))

            // The installation listener is passed on to the callback along with the installation.
            override fun onInitiationSuccess(installation: APIInstallation.Installation, listener: APIInstallation.Listener) =
                APIAuthorizePaymentRequest.getPaymentCall(order, parameters, installation)
                    .enqueue(AdyenPaymentCallback(this@AdyenDropInService, order, installation, listener))
        })
        // Returns before the payment finishes. Because the service is not sticky, a killed service
        // is not restarted with a null intent.
        return START_NOT_STICKY
    }

    companion object {
        const val EXTRA_ORDER = "order_information"
        const val EXTRA_PAYMENT_METHOD = "payment_method"
        const val ACTION_PAYMENT_RESULT = "cynelia.com.occasio.payments.ADYEN_PAYMENT_RESULT"
        const val EXTRA_RESULT = "result"

        fun postResult(service: AdyenDropInService, result: PaymentResult) {
            // setPackage keeps the broadcast inside this app.
            service.sendBroadcast(Intent(ACTION_PAYMENT_RESULT).setPackage(service.packageName).putExtra(EXTRA_RESULT, result))
            service.stopSelf()
        }

        /**
         * Only shows the reason as a long toast; no result is broadcast and the service keeps
         * running.
         */
        fun showRefusal(service: AdyenDropInService, reason: String) =
            Toast.makeText(service, reason, Toast.LENGTH_LONG).show()
    }
}

/*
 * Collects card details through a Stripe card input widget and hands them, with the order passed
 * in the launching intent's extras, to a payment provider that performs the payment. onCreate
 * reads the serialized provider, the order information and the button style and color from the
 * extras, then registers this activity as the provider's listener. The pay button builds payment
 * method parameters and starts the payment while a spinner is shown. Each result callback hides
 * the spinner before delegating to PaymentActivity, and activity results are passed on to the
 * provider. The fields paymentProvider, cardInputWidget and orderInformation are inherited from
 * PaymentActivity and assigned here.
 */
package cynelia.com.occasio.payments.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.PorterDuff
import android.os.Bundle
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatButton
import cynelia.com.occasio.BaseOccasioApplication
import cynelia.com.occasio.R
import cynelia.com.occasio.api.retrofit.requests.APIAuthorizePaymentRequest
import cynelia.com.occasio.payments.data.order.OrderInformation
import cynelia.com.occasio.payments.providers.PaymentProvider
import cynelia.com.occasio.scream.schema.collections.StaticDefinedCollection
import com.stripe.android.view.CardInputWidget

class CardDetailsMethodActivity : PaymentActivity() {

    //region Overrides

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // With no intent, the exception is logged, the activity finishes, and the return leaves
        // onCreate before any view is set up.
        val incomingIntent = intent ?: run {
            BaseOccasioApplication.getInstance().occasioLogger.logException(
                RuntimeException("Intent in ${CardDetailsMethodActivity::class.java} is null")
            )
            finish()
            return
        }

        val bundle = incomingIntent.extras ?: run {
            BaseOccasioApplication.getInstance().occasioLogger.logException(
                RuntimeException("Intent in ${CardDetailsMethodActivity::class.java} is null")
            )
            finish()
            return
        }

        // A missing extra or one of another type makes this non-null cast throw, so every launcher
        // must supply the provider.
        paymentProvider = bundle.getSerializable("payment_provider") as PaymentProvider
        setContentView(R.layout.card_details_activity_layout)
        cardInputWidget = findViewById<CardInputWidget>(R.id.stripe_card_details_widget)
        loadingSpinnerLayout = findViewById(R.id.progress_loader)
        val payButton = findViewById<AppCompatButton>(R.id.pay_button)

        // Unlike the checks above, a missing order is not logged and finished but thrown, which
        // ends the activity with a crash.
        orderInformation = bundle.getParcelable<OrderInformation>("order_information")
            ?: throw RuntimeException("Order details in CardDetailsMethodActivity are null")

        // getInt gives 0 when the key is absent, and applyStyle applies this value as the button's
        // final tint.
        val color = bundle.getInt("color")
        // Apply the style to the pay button
        applyStyle(payButton, bundle.getString("style"), color)

        // Registration has to come before the first payment so that the callbacks below reach this
        // activity.
        paymentProvider.setPaymentProviderListener(this)

        payButton.setOnClickListener {
            // Stripe's widget returns null while the entered card is incomplete or invalid, so a
            // click then does nothing and no spinner appears.
            val params = cardInputWidget.paymentMethodCreateParams ?: return@setOnClickListener
            hideKeyboard(this, it)
            // The spinner stays visible until one of the provider callbacks below hides it.
            loadingSpinnerLayout.visibility = View.VISIBLE
            paymentProvider.makeStripePayment(this, params, orderInformation)
        }
    }

    override fun onCancelled() {
        loadingSpinnerLayout.visibility = View.GONE
        super.onCancelled()
    }

    override fun onError(error: StaticDefinedCollection<*>?) {
        loadingSpinnerLayout.visibility = View.GONE
        super.onError(error)
    }

    override fun onSuccess(paymentResponse: APIAuthorizePaymentRequest.PaymentResponse?) {
        loadingSpinnerLayout.visibility = View.GONE
        super.onSuccess(paymentResponse)
    }

    override fun onConfirmPaymentSuccess() {
        loadingSpinnerLayout.visibility = View.GONE
        super.onConfirmPaymentSuccess()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Each result is passed to the provider after the base class has handled it.
        paymentProvider.onActivityResult(requestCode, resultCode, data)
    }

    //endregion Overrides

    //region Fields

    private lateinit var loadingSpinnerLayout: RelativeLayout
    //endregion Fields

    //region Helpers

    private fun hideKeyboard(activity: Activity, view: View) {
        val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // The keyboard is closed using the window token of the clicked view.
        imm.hideSoftInputFromWindow(view.applicationWindowToken, 0)
    }

    private fun applyStyle(button: AppCompatButton, style: String?, color: Int) {
        // Only "dark" differs; "light", null and any other value all get white text on a light
        // grey filter.
        when (style) {
            "dark" -> {
                button.setTextColor(resources.getColor(R.color.darker_grey))
                button.background.setColorFilter(
                    resources.getColor(R.color.white),
                    PorterDuff.Mode.SRC_ATOP
                )
            }
            "light" -> {
                button.setTextColor(resources.getColor(R.color.white))
                button.background.setColorFilter(
                    resources.getColor(R.color.light_grey),
                    PorterDuff.Mode.SRC_ATOP
                )
            }
            else -> {
                button.setTextColor(resources.getColor(R.color.white))
                button.background.setColorFilter(
                    resources.getColor(R.color.light_grey),
                    PorterDuff.Mode.SRC_ATOP
                )
            }
        }
        // This filter replaces the one set by the branch above, so the background tint always
        // comes from color, while the style only decides the text color.
        button.background.setColorFilter(color, PorterDuff.Mode.SRC_ATOP)
    }

    //endregion Helpers

    companion object
}

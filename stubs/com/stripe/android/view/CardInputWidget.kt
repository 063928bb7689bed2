// Stand-in for the Stripe SDK's card field (see Stripe.kt): a card number, an expiry date (MM/YY)
// and a CVC, typed into three fields.
package com.stripe.android.view

import android.content.Context
import android.text.InputType
import android.util.AttributeSet
import android.widget.EditText
import android.widget.LinearLayout
import com.stripe.android.model.PaymentMethodCreateParams
import java.util.Calendar

class CardInputWidget(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {
    private val number = field("Card number")
    private val expiry = field("MM/YY")
    private val cvc = field("CVC")

    private fun field(hint: String) = EditText(context).also {
        it.hint = hint
        it.inputType = InputType.TYPE_CLASS_NUMBER
        addView(it, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
    }

    /** Null unless the card is complete: a valid number, an expiry not past, and a CVC. */
    val paymentMethodCreateParams: PaymentMethodCreateParams?
        get() {
            val digits = number.text.toString().filter { it != ' ' }
            val (month, year) = Regex("""(\d{2})/(\d{2})""").matchEntire(expiry.text.toString())?.destructured ?: return null
            val expiryMonth = month.toInt()
            val expiryYear = 2000 + year.toInt()
            val now = Calendar.getInstance()
            val notPast = expiryYear * 12 + expiryMonth >= now.get(Calendar.YEAR) * 12 + now.get(Calendar.MONTH) + 1
            if (!Regex("""\d{13,19}""").matches(digits) || !luhn(digits) || expiryMonth !in 1..12 || !notPast ||
                !Regex("""\d{3,4}""").matches(cvc.text.toString())) return null
            return PaymentMethodCreateParams.createCard(digits, expiryMonth, expiryYear, cvc.text.toString())
        }

    private fun luhn(digits: String) = digits.reversed().mapIndexed { i, c ->
        val d = c - '0'
        if (i % 2 == 1) (d * 2).let { if (it > 9) it - 9 else it } else d
    }.sum() % 10 == 0
}

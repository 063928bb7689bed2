// Stand-in for the Stripe SDK's API error (see Stripe.kt).
package com.stripe.android.core.exception

import com.stripe.android.core.StripeError

class APIException(val stripeError: StripeError?) : Exception(stripeError?.code)

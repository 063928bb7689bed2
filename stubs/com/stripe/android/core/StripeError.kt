// Stand-in for the Stripe SDK's error details (see Stripe.kt).
package com.stripe.android.core

class StripeError(val code: String?)

// Stand-in for the Adyen checkout SDK, a billing service that cannot be had here: the regions.
package com.adyen.checkout.core.api

enum class Environment { TEST, EUROPE, UNITED_STATES, AUSTRALIA, INDIA, APSE }

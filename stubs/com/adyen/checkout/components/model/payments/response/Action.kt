// Stand-in for the Adyen checkout SDK (see Environment.kt): an action the payment needs, such as a
// redirect, read from its JSON.
package com.adyen.checkout.components.model.payments.response

import org.json.JSONObject
import java.io.Serializable

data class Action(val type: String?, val paymentData: String?, val url: String?) : Serializable {
    object SERIALIZER {
        fun deserialize(json: JSONObject) =
            Action(json.optString("type").ifEmpty { null }, json.optString("paymentData").ifEmpty { null }, json.optString("url").ifEmpty { null })
    }
}

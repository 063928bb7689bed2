// Stand-in for the Adyen checkout SDK (see Environment.kt): what an action's component returns.
package com.adyen.checkout.components

import org.json.JSONObject

class ActionComponentData(val details: JSONObject?)

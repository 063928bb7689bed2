package datastore

import cynelia.com.occasio.io.types.data.individual.Enumeration
import cynelia.com.occasio.storyboard.StoryboardInterface
import org.json.JSONObject

/**
 * The content of Occasio.json: version, global properties, payment providers and interfaces.
 */
class Content(
    val version: Version,
    val globalProperties: GlobalProperties,
    private val paymentProviders: JSONObject,
    val firstInterface: String,
    private val interfaces: JSONObject
) {
    class Version(val name: String)

    class GlobalProperties(val isNativeApiDisabled: Boolean)

    /** The payment configuration, or null when the content names no provider. */
    fun paymentConfig(): Content? = if (paymentProviders.length() > 0) this else null

    /** Each named provider's settings by its name; null when the content has none of them. */
    fun paymentMethodsFor(providers: List<Enumeration>): Map<String, Any>? =
        providers.mapNotNull { p -> paymentProviders.optJSONObject(p.value)?.let { p.value to jsonToMap(it) } }
            .toMap().ifEmpty { null }

    fun storyboardInterface(name: String): StoryboardInterface? =
        interfaces.optJSONObject(name)?.let { StoryboardInterface(name, it.optString("title")) }

    companion object {
        fun parse(json: String): Content {
            val root = JSONObject(json)
            return Content(
                Version(root.getJSONObject("version").getString("name")),
                GlobalProperties(root.optJSONObject("globalProperties")?.optBoolean("nativeApiDisabled") ?: false),
                root.optJSONObject("paymentProviders") ?: JSONObject(),
                root.getString("firstInterface"),
                root.getJSONObject("interfaces")
            )
        }

        private fun jsonToMap(json: JSONObject): Map<String, Any> =
            json.keys().asSequence().associateWith { json.get(it) }
    }
}

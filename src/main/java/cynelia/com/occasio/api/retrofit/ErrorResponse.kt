package cynelia.com.occasio.api.retrofit

import okhttp3.ResponseBody
import org.json.JSONObject
import java.io.IOException

/**
 * An unsuccessful answer: its status and the flags its body names, as in {"flags": ["a", "b"]}.
 */
class ErrorResponse(val statusCode: Int, body: ResponseBody?) {
    val flags: List<String> = runCatching {
        JSONObject(body!!.string()).getJSONArray("flags").let { array -> List(array.length()) { array.getString(it) } }
    }.getOrDefault(emptyList())

    val throwable: Throwable
        get() = IOException("The server answered $statusCode ${flags.joinToString("|")}".trim())
}

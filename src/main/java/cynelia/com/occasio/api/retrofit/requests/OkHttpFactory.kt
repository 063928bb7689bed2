/*
 * Builds the JSON media type and the OkHttp request bodies.
 */
package cynelia.com.occasio.api.retrofit.requests

import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

object OkHttpFactory {
    fun getJsonMediaType(): MediaType = "application/json; charset=utf-8".toMediaType()

    /**
     * Null content gives a null body, not an empty one.
     */
    fun getBody(content: String?, mediaType: MediaType): RequestBody? = content?.toRequestBody(mediaType)
}

package cynelia.com.occasio.api

import java.util.UUID

/**
 * Tags one request, so that its log lines and the server's can be matched by the request id.
 */
class ApiRequestContext private constructor(val requestId: String) {
    companion object {
        /** A context for the request being made now. */
        @JvmStatic
        fun current() = ApiRequestContext(UUID.randomUUID().toString())
    }
}

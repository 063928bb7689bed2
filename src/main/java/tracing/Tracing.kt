package tracing

import android.os.SystemClock
import cynelia.com.occasio.logging.Logger

enum class TraceCategory { ACTIVITY }

/**
 * Times one span, from its start to its first end, and logs it.
 */
class Tracer internal constructor(private val category: TraceCategory, private val name: String) {
    private val startedAt = SystemClock.elapsedRealtime()
    private var ended = false

    fun end() {
        if (ended) return
        ended = true
        Logger.leaveBreadcrumb("Trace $category $name: ${SystemClock.elapsedRealtime() - startedAt} ms")
    }
}

object TracerFactory {
    fun start(category: TraceCategory, name: String) = Tracer(category, name)
}

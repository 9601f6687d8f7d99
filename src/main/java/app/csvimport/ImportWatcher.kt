package app.csvimport

import java.io.File
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** The session around the queue file: its lock, and the events that tell of its changes. */
class ImportWatcher(private val queueFile: File) {
    private val mutex = Mutex()
    private val changes = MutableSharedFlow<Unit>(extraBufferCapacity = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST)
    private var seen: String? = null

    val events: Flow<Unit> = changes

    suspend fun runExclusive(block: suspend () -> Any?): Any? = mutex.withLock { block() }

    /** Compares the queue file with what the last poll saw, and emits an event when it changed. */
    fun poll(): Boolean {
        val now = if (queueFile.exists()) queueFile.readText() else null
        if (now == seen) {
            return false
        }
        seen = now
        changes.tryEmit(Unit)
        return true
    }
}

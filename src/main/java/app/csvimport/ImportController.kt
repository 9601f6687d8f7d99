package app.csvimport

import android.content.Intent
import android.util.Log
import java.io.File
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex

/**
 * The import queue's state for the Dart side. [queue] is the queue-role ImportQueue; [pending] are
 * the launch intents still to be queued. The coroutines run unconfined, so each plain call has done
 * its work when it returns.
 */
class ImportController(val queue: ImportQueue, pending: List<Intent>) {
    val state = MutableStateFlow<ImportState?>(null)

    /** The loader role: its Mutex, the Job that completes once loaded, the pending intents, this. */
    val initializer = ImportQueue().also {
        it.first = Mutex()
        it.second = Job()
        it.third = ArrayList(pending)
        it.fourth = this
    }

    private val watcher = ImportWatcher(queue.fourth as File)
    private val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.Unconfined +
            CoroutineExceptionHandler { _, error -> Log.w("EspressoFormula", "Loading the import queue failed", error) },
    )

    fun session(): ImportWatcher = watcher

    suspend fun prepare() = initializer.ensureLoaded()

    suspend fun awaitReady() = initializer.ensureLoaded()

    /** Reads the queue; [locked] tells whether the caller already holds the session's lock. */
    suspend fun readState(locked: Boolean): ImportState {
        if (!locked) {
            return session().runExclusive { readState(true) } as ImportState
        }
        return LoadedState(queue.readQueue())
    }

    suspend fun refreshState(locked: Boolean): ImportState {
        val loaded = readState(locked)
        state.value = loaded
        return loaded
    }

    /** After a failed refresh: forgets the stale state, so the next read loads again, and collects again. */
    fun recover() {
        state.value = null
        collect()
    }

    /** Queues the launch intents and starts following the queue's changes. */
    fun start() {
        scope.launch { ImportContinuation(this@ImportController, 0)(null) }
        collect()
    }

    /** The state for the Dart side: a LoadedState, or a RefreshFailure. */
    fun read(): ImportState = runBlocking { ImportContinuation(this@ImportController, 2)(null) as ImportState }

    /** Tells the session that the app changed the queue. */
    fun changed() {
        scope.launch { ImportResumeContinuation()(session(), null) }
    }

    private fun collect() {
        scope.launch {
            try {
                ImportContinuation(this@ImportController, 1)(null)
            } catch (error: Exception) {
                Log.w("EspressoFormula", "Refreshing the import queue failed", error)
                ImportResumeContinuation(this@ImportController)(error, null)
            }
        }
    }
}

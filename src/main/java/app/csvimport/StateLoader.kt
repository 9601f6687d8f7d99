package app.csvimport

import android.content.Intent

/** Queues the pending launch intents and reads the state; runs inside the session's lock. */
class StateLoader(
    private val controller: ImportController,
    private val initializer: ImportQueue,
) : suspend () -> Any? {

    override suspend fun invoke(): Any? {
        @Suppress("UNCHECKED_CAST")
        val pending = initializer.third as MutableList<Intent>
        // Each intent leaves the list before it is queued, so one that throws is not tried again.
        while (pending.isNotEmpty()) {
            controller.queue.enqueueIntent(pending.removeAt(0))
        }
        return controller.readState(true)
    }
}

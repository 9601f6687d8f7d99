/*
 * Runs one of three suspend blocks on an ImportController chosen by kind: 0 prepares it, 1 waits
 * for the initializer job before collecting session events, and any other value returns an already
 * loaded state or else awaits readiness and refreshes.
 */
package app.csvimport

import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.flow.conflate

/**
 * Suspend block bound to an [ImportController]; [kind] selects which of the
 * three blocks runs.
 */
class ImportContinuation(
    private val controller: ImportController,
    private val kind: Int,
) : suspend (Any?) -> Any? {

    override suspend fun invoke(argument: Any?): Any? {
        when (kind) {
            0 -> {
                controller.prepare()
                return Unit
            }

            1 -> {
                (controller.initializer.second as CompletableJob).join()
                // Conflation drops intermediate events, so a slow StateCollector sees only the
                // latest one.
                controller.session().events
                    .conflate()
                    .collect(StateCollector(0, controller))
                return Unit
            }

            else -> {
                val state = controller.state
                if (state.value is LoadedState) {
                    return state.value
                }
                try {
                    controller.awaitReady()
                } catch (e: Throwable) {
                    return RefreshFailure(e, -1)
                }
                return controller.refreshState(false)
            }
        }
    }
}

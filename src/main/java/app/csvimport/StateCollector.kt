package app.csvimport

import kotlinx.coroutines.flow.FlowCollector

/** Collects the session's events; [kind] 0 refreshes the controller's state on each. */
class StateCollector(
    private val kind: Int,
    private val controller: ImportController,
) : FlowCollector<Any?> {

    override suspend fun emit(value: Any?) {
        when (kind) {
            0 -> controller.refreshState(false)
        }
    }
}

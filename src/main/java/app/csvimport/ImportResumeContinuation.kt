package app.csvimport

/**
 * Two-argument suspend block: either recovers the bound [ImportController], or
 * polls the [ImportWatcher] it is invoked with.
 */
class ImportResumeContinuation : suspend (Any?, Any?) -> Any? {
    private val kind: Int
    private var target: Any? = null

    /**
     * The no-argument form polls the watcher passed as the first argument and ignores the second.
     */
    constructor() {
        kind = 1
    }

    /**
     * This form ignores both arguments and runs recover on the bound controller.
     */
    constructor(controller: ImportController) {
        kind = 0
        target = controller
    }

    override suspend fun invoke(first: Any?, second: Any?): Any? {
        when (kind) {
            0 -> {
                (target as ImportController).recover()
                return Unit
            }

            else -> {
                val watcher = first as ImportWatcher
                return watcher.poll()
            }
        }
    }
}

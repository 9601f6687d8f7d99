package app.csvimport

import app.storage.Descriptor

/** A state of the import queue, as the Dart side reads it. */
sealed interface ImportState

/** The queue's entries as last read. */
class LoadedState(val entries: List<Descriptor>) : ImportState

/** A read that failed with [error]; [code] is -1 when the read threw. */
class RefreshFailure(val error: Throwable, val code: Int) : ImportState

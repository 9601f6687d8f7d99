package app.storage

/** The engine's log handler; while one is set, ImportQueue.log hands its entries to the engine. */
class SdkIntHandler

package app.storage

/** One entry of the import queue: a copied file and what the Dart side is told about it. */
data class Descriptor(
    val requestId: String,
    val displayName: String,
    val mediaType: String,
    val byteLength: Long,
    val path: String,
)

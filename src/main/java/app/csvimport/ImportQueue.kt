/*
 * Keeps four untyped slots whose meaning depends on the method, so each method works only on an
 * instance whose slots hold the types it casts to. As a channel, it sends events and registers
 * handlers through a messenger, name, codec and optional task queue. As a file queue,
 * enqueueIntent copies each shared URI into private storage and appends it to the JSON list from
 * readQueue, and removeEntry drops entries; both persist through saveState and are synchronized on
 * the instance. It also builds a spanned display string and loads controller state once under a
 * mutex.
 */
package app.csvimport

import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.net.Uri
import android.text.SpannableString
import android.text.style.LocaleSpan
import android.text.style.TtsSpan
import android.text.style.URLSpan
import app.storage.Descriptor
import app.storage.SdkIntHandler
import io.flutter.embedding.engine.FlutterJNI
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStreamReader
import java.io.Serializable
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.sync.Mutex
import org.json.JSONArray
import org.json.JSONObject

/**
 * Untyped slots shared by several roles; each method casts the slots it needs.
 */
class ImportQueue {
    /**
     * Messenger, Context, display text or Mutex, depending on the role.
     */
    @JvmField
    var first: Any? = null

    /**
     * Channel name, queue directory, locale tag or the job that marks loading done.
     */
    @JvmField
    var second: Any? = null

    /**
     * Codec, directory for copies, span attributes or the pending list read by loadState.
     */
    @JvmField
    var third: Any? = null

    /**
     * Optional task queue, queue JSON file, URL, ImportController or the value checked by log.
     */
    @JvmField
    var fourth: Any? = null

    constructor(messenger: u0.f_2, name: String, codec: u0.l_2, taskQueue: G.a_2?) {
        first = messenger
        second = name
        third = codec
        fourth = taskQueue
    }

    /**
     * Leaves every slot null, so the slots a method casts must be assigned before it is called.
     */
    constructor()

    companion object {
        private const val DefaultMimeType = "text/csv"
        // 10 × 1024 × 1024 = 10,485,760 bytes.
        private const val MaxImportBytes = 10L * 1024L * 1024L

        @JvmStatic
        fun extractUris(intent: Intent): List<Uri> {
            // The set drops a URI that appears both as the primary URI and in the clip data, and
            // keeps first-seen order.
            val uris = mutableSetOf<Uri>()

            fun add(uri: Uri?) {
                if (uri != null) {
                    uris.add(uri)
                }
            }

            // Only VIEW and SEND contribute a primary URI; other actions rely on clip data alone.
            when (intent.action) {
                Intent.ACTION_VIEW -> add(intent.data)
                Intent.ACTION_SEND -> add(
                    intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM),
                )
            }

            val clipData = intent.clipData
            if (clipData != null) {
                for (index in 0 until clipData.itemCount) {
                    add(clipData.getItemAt(index).uri)
                }
            }

            return uris.toList()
        }
    }

    /**
     * Deletes the copied file of each matching entry and rewrites the rest; an unknown requestId
     * still rewrites the unchanged list.
     */
    @Synchronized
    fun removeEntry(requestId: String) {
        val remaining = ArrayList<Descriptor>()
        for (descriptor in readQueue()) {
            if (descriptor.requestId == requestId) {
                File(descriptor.path).delete()
                continue
            }
            remaining.add(descriptor)
        }
        saveState(remaining)
    }

    fun buildDisplayText(): SpannableString? {
        // Without text there is nothing to span, so the result is null.
        val text = first as String? ?: return null
        val string = SpannableString(text)
        @Suppress("UNCHECKED_CAST")
        val attributes = third as List<io.flutter.view.l_2>?
        if (attributes != null) {
            for (attribute in attributes) {
                // Kind 0 marks the attribute's range to be spoken verbatim, kind 1 applies the
                // locale from the attribute's language tag to that range, and other kinds add no
                // span.
                when (H.j_2.a(attribute.c)) {
                    0 -> string.setSpan(
                        TtsSpan.Builder<TtsSpan.Builder<*>>(TtsSpan.TYPE_VERBATIM).build(),
                        attribute.a,
                        attribute.b,
                        0,
                    )

                    1 -> {
                        val locale = Locale.forLanguageTag((attribute as io.flutter.view.j_2).d)
                        string.setSpan(LocaleSpan(locale), attribute.a, attribute.b, 0)
                    }
                }
            }
        }

        // A non-empty URL and a non-empty locale tag each span the whole text, from 0 to its
        // length.
        val url = fourth as String?
        if (url != null && url.isNotEmpty()) {
            string.setSpan(URLSpan(url), 0, text.length, 0)
        }

        val localeTag = second as String?
        if (localeTag != null && localeTag.isNotEmpty()) {
            val locale = Locale.forLanguageTag(localeTag)
            string.setSpan(LocaleSpan(locale), 0, text.length, 0)
        }
        return string
    }

    /** Copies the content behind [uri] into the files directory and describes the copy. */
    fun copyToQueue(uri: Uri, suppliedType: String?): Descriptor {
        val context = first as Context
        (second as File).mkdirs()
        val filesDir = third as File
        filesDir.mkdirs()

        val requestId = UUID.randomUUID().toString()
        var displayName: String? = null
        // File URIs take the name from their path; other schemes query the resolver's display name
        // column and fall back to the last path segment.
        if (uri.scheme == "file") {
            val path = uri.path
            if (path != null) {
                displayName = File(path).name
            }
        } else {
            var cursor: Cursor? = null
            try {
                cursor = context.contentResolver.query(uri, arrayOf("_display_name"), null, null, null)
                displayName = if (cursor != null && cursor.moveToFirst()) {
                    cursor.getString(0)
                } else {
                    uri.lastPathSegment
                }
            } finally {
                cursor?.close()
            }
        }

        var extension = ".csv"
        // Example: "data.tsv" keeps ".tsv", while "report." and "report" keep ".csv" because the
        // dot is last or absent.
        val name = displayName ?: "import-$requestId.csv"
        val dot = name.lastIndexOf('.')
        if (dot >= 0 && dot != name.length - 1) {
            extension = name.substring(dot)
        }
        // Naming the copy by the random requestId keeps two imports with the same display name
        // from overwriting each other.
        val file = File(filesDir, requestId + extension)

        val input = context.contentResolver.openInputStream(uri)
        val byteCount = input.use { stream ->
            if (stream == null) {
                throw IllegalArgumentException("Unable to open external file.")
            }
            FileOutputStream(file).use { output ->
                val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                var total = 0L
                while (true) {
                    val read = stream.read(buffer)
                    if (read < 0) {
                        break
                    }
                    total += read.toLong()
                    // The total is checked before each chunk is written, so an oversized copy is
                    // deleted part-way; exactly 10,485,760 bytes still passes.
                    if (total > MaxImportBytes) {
                        file.delete()
                        throw IllegalArgumentException("External file exceeds 10 MiB.")
                    }
                    output.write(buffer, 0, read)
                }
                total
            }
        }

        val type = context.contentResolver.getType(uri)
        // The resolver's type wins, then the intent's supplied type, then text/csv.
        val mediaType = type ?: suppliedType ?: DefaultMimeType
        return Descriptor(requestId, name, mediaType, byteCount, file.absolutePath)
    }

    /** Builds the controller state, inside the session when a pending list is present. */
    suspend fun loadState() {
        val controller = fourth as ImportController
        val pending = third as List<*>?
        val state = if (pending != null && !pending.isEmpty()) {
            controller.session().runExclusive(StateLoader(controller, this)) as ImportState
        } else {
            controller.readState(false)
        }
        controller.state.value = state
    }

    @Synchronized
    fun enqueueIntent(intent: Intent?): Boolean {
        var added = false
        if (intent == null) {
            return false
        }
        val uris = extractUris(intent)
        if (uris.isEmpty()) {
            return false
        }
        val queue = ArrayList(readQueue())
        for (uri in uris) {
            queue.add(copyToQueue(uri, intent.type))
            added = true
        }
        if (added) {
            saveState(queue)
        }
        return added
    }

    fun libraryFile(context: Context): File {
        // mapLibraryName adds the platform prefix and suffix, for example libflutter.so on
        // Android.
        val name = System.mapLibraryName("flutter")
        return File(context.getDir("lib", Context.MODE_PRIVATE), name)
    }

    fun readQueue(): List<Descriptor> {
        val queueFile = fourth as File
        // A missing or blank file means an empty queue; malformed JSON makes JSONArray or the
        // getters throw JSONException.
        if (queueFile.exists()) {
            val text = InputStreamReader(FileInputStream(queueFile), Charsets.UTF_8).use { it.readText() }
            if (!text.isBlank()) {
                val array = JSONArray(text)
                val length = array.length()
                val descriptors = ArrayList<Descriptor>(length)
                for (index in 0 until length) {
                    val entry = array.getJSONObject(index)
                    descriptors.add(
                        Descriptor(
                            entry.getString("requestId"),
                            entry.getString("displayName"),
                            entry.getString("mediaType"),
                            entry.getLong("byteLength"),
                            entry.getString("path"),
                        ),
                    )
                }
                return descriptors
            }
        }
        return emptyList()
    }

    fun log(format: String, vararg args: Any?) {
        val entry = String.format(Locale.US, format, *args)
        if ((fourth as SdkIntHandler?) != null) {
            FlutterJNI.a(entry)
        }
    }

    /** Runs [loadState] once; later calls return as soon as the job has completed. */
    suspend fun ensureLoaded() {
        // Checking the job before and after taking the mutex lets later callers skip the lock,
        // while concurrent first callers run loadState only once.
        if ((second as CompletableJob).isCompleted) {
            return
        }
        val mutex = first as Mutex
        mutex.lock()
        try {
            if ((second as CompletableJob).isCompleted) {
                return
            }
            // If loadState throws, the job stays incomplete and the mutex is still released, so a
            // later call retries.
            loadState()
            (second as CompletableJob).complete()
        } finally {
            mutex.unlock()
        }
    }

    /** Writes the queue to a temporary file first, then moves it over the queue file. */
    fun saveState(queue: ArrayList<Descriptor>) {
        val queueFile = fourth as File
        val queueDir = second as File
        queueDir.mkdirs()
        val array = JSONArray()
        for (descriptor in queue) {
            val entry = JSONObject()
                .put("requestId", descriptor.requestId)
                .put("displayName", descriptor.displayName)
                .put("mediaType", descriptor.mediaType)
                .put("byteLength", descriptor.byteLength)
                .put("path", descriptor.path)
            array.put(entry)
        }
        val temporary = File(queueDir, "queue.json.tmp")
        val json = array.toString()
        FileOutputStream(temporary).use { stream ->
            stream.write(json.toByteArray(Charsets.UTF_8))
        }
        // The rename replaces the old queue file in one step, so the queue file is never missing.
        if (!temporary.renameTo(queueFile)) {
            throw IOException("Could not move $temporary over $queueFile")
        }
    }

    /**
     * Encodes the event with the codec and sends it on the named channel; without a callback, null
     * is passed instead of a wrapper.
     */
    fun send(event: Serializable, callback: u0.c_2?) {
        (first as u0.f_2).o(
            second as String,
            (third as u0.l_2).a(event),
            if (callback == null) null else u0.a_2(0, this, callback),
        )
    }

    /**
     * With a task queue the handler is registered through q, otherwise through s; a null handler
     * is passed as null in both cases.
     */
    fun setMessageHandler(handler: u0.b_2?) {
        val name = second as String
        val messenger = first as u0.f_2
        val taskQueue = fourth as G.a_2?
        if (taskQueue != null) {
            messenger.q(name, if (handler != null) N.P_2(this, handler, 25, false) else null, taskQueue)
            return
        }
        messenger.s(name, if (handler != null) N.P_2(this, handler, 25, false) else null)
    }
}

// Stand-in for Cloud Firestore: in-memory, for running and testing without Google's servers.
package com.google.firebase.firestore

import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.Timestamp

class FirebaseFirestore private constructor() {
    fun collection(collectionPath: String) = CollectionReference(collectionPath.trim('/'))
    fun batch() = WriteBatch()

    companion object {
        private val instance = FirebaseFirestore()
        @JvmStatic fun getInstance(): FirebaseFirestore = instance

        /** Stand-in only: drops every document and listener. */
        @JvmStatic fun reset() = Store.reset()
    }
}

class WriteBatch internal constructor() {
    private val writes = ArrayList<Write>()

    fun update(ref: DocumentReference, field: String, value: Any?) = apply { writes += Write(ref.path, Kind.UPDATE, mapOf(field to value)) }
    fun commit(): Task<Void> = Store.write(writes.toList())
}

internal enum class Kind { SET, MERGE, UPDATE, DELETE }

/** One write; the data is copied now, its FieldValues are applied at commit. UPDATE keys are dotted field paths. */
internal class Write(val path: String, val kind: Kind, data: Map<String, Any?>) {
    @Suppress("UNCHECKED_CAST")
    val data = normalize(data) as Map<String, Any?>
}

/** All documents by path ("chats/a/messages/b"), guarded by [lock]. */
internal object Store {
    val lock = Any()
    private val docs = HashMap<String, MutableMap<String, Any?>>()
    private val watches = ArrayList<Watch<*>>()
    private var lastMicros = 0L

    fun reset() = synchronized(lock) {
        docs.clear()
        watches.forEach { it.active = false }
        watches.clear()
        lastMicros = 0
    }

    fun read(path: String): Map<String, Any?>? = synchronized(lock) { docs[path]?.let(::copy) }

    /** The stored documents of one collection, uncopied; call under [lock]. */
    fun rows(collection: String) = docs.entries.filter { it.key.substringBeforeLast('/') == collection }.map { it.key to it.value }

    /** Applies all writes or, when one updates a missing document, none. */
    fun write(writes: List<Write>): Task<Void> = synchronized(lock) {
        writes.forEach { w ->
            if (w.kind == Kind.UPDATE && w.path !in docs) return Tasks.forException(
                FirebaseFirestoreException("No document to update: ${w.path}", FirebaseFirestoreException.Code.NOT_FOUND)
            )
        }
        val now = now()
        writes.forEach { apply(it, now) }
        watches.forEach { it.check() }
        Tasks.forResult(null)
    }

    private fun apply(w: Write, now: Timestamp) {
        when (w.kind) {
            Kind.DELETE -> docs.remove(w.path)
            Kind.SET -> docs[w.path] = merge(LinkedHashMap(), w.data, now)
            Kind.MERGE -> docs[w.path] = merge(docs[w.path] ?: LinkedHashMap(), w.data, now)
            Kind.UPDATE -> {
                val doc = docs.getValue(w.path)
                w.data.forEach { (field, v) ->
                    val parts = field.split('.')
                    put(parts.dropLast(1).fold(doc) { m, p -> m.child(p) }, parts.last(), v, now)
                }
            }
        }
    }

    @Suppress("UNCHECKED_CAST")
    private fun merge(target: MutableMap<String, Any?>, src: Map<String, Any?>, now: Timestamp): MutableMap<String, Any?> {
        src.forEach { (k, v) -> if (v is Map<*, *>) merge(target.child(k), v as Map<String, Any?>, now) else put(target, k, v, now) }
        return target
    }

    private fun put(target: MutableMap<String, Any?>, key: String, v: Any?, now: Timestamp) {
        target[key] = resolve(target[key], v, now)
    }

    @Suppress("UNCHECKED_CAST")
    private fun MutableMap<String, Any?>.child(key: String) =
        this[key] as? MutableMap<String, Any?> ?: LinkedHashMap<String, Any?>().also { this[key] = it }

    /** The server's clock: the write time, strictly increasing (microseconds, as the real server). */
    private fun now(): Timestamp {
        lastMicros = maxOf(System.currentTimeMillis() * 1000, lastMicros + 1)
        return Timestamp(lastMicros / 1_000_000, (lastMicros % 1_000_000).toInt() * 1000)
    }

    fun <T : Any> watch(snapshot: () -> T, listener: EventListener<T>): ListenerRegistration =
        synchronized(lock) { Watch(snapshot, listener).also { watches += it; it.check() } }

    /** A snapshot listener: delivers on the main looper whenever its result differs from the last one. */
    class Watch<T : Any>(private val snapshot: () -> T, private val listener: EventListener<T>) : ListenerRegistration {
        @Volatile var active = true
        private var last: T? = null

        fun check() {
            val s = snapshot()
            if (s == last) return
            last = s
            Handler(Looper.getMainLooper()).post { if (active) listener.onEvent(s, null) }
        }

        override fun remove() {
            active = false
            synchronized(lock) { watches -= this }
        }
    }
}

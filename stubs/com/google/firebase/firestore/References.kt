// Stand-in for Cloud Firestore: in-memory, for running and testing without Google's servers.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

open class Query internal constructor(
    internal val path: String,
    private val filters: List<(Map<String, Any?>) -> Boolean> = emptyList(),
    private val orders: List<Pair<String, Direction>> = emptyList(),
    private val limit: Long? = null,
    private val cursor: DocumentSnapshot? = null,
) {
    enum class Direction { ASCENDING, DESCENDING }

    private fun copy(
        filter: ((Map<String, Any?>) -> Boolean)? = null,
        order: Pair<String, Direction>? = null,
        limit: Long? = this.limit,
        cursor: DocumentSnapshot? = this.cursor,
    ) = Query(path, filters + listOfNotNull(filter), orders + listOfNotNull(order), limit, cursor)

    /** Documents lacking the field never match. */
    private fun where(field: String, value: Any?, test: (field: Any?, value: Any?) -> Boolean): Query {
        val v = normalize(value)
        return copy(filter = { doc -> lookup(doc, field).let { it !== Missing && test(it, v) } })
    }

    fun whereEqualTo(field: String, value: Any?) = where(field, value) { f, v -> same(f, v) }
    fun whereNotEqualTo(field: String, value: Any?) = where(field, value) { f, v -> f != null && !same(f, v) }
    fun whereArrayContains(field: String, value: Any) = where(field, value) { f, v -> f is List<*> && f.any { same(it, v) } }
    fun whereGreaterThanOrEqualTo(field: String, value: Any) = where(field, value) { f, v -> rank(f) == rank(v) && order(f, v) >= 0 }
    fun orderBy(field: String, direction: Direction = Direction.ASCENDING) = copy(order = field to direction)
    /**
     * A limit of zero gives an empty result here, and a negative one fails only when the query
     * runs; Firestore rejects a limit that is not positive as soon as it is set.
     */
    fun limit(limit: Long) = copy(limit = limit)
    fun startAfter(snapshot: DocumentSnapshot) = copy(cursor = snapshot)

    /**
     * Returns a Task that is already complete, whereas Firestore's get completes asynchronously.
     */
    fun get(): Task<QuerySnapshot> = Tasks.forResult(snapshot())
    fun addSnapshotListener(listener: EventListener<QuerySnapshot>): ListenerRegistration = Store.watch(::snapshot, listener)

    /** Sorted by the orderBy fields, then by document id (in the last orderBy's direction). */
    private val comparator = Comparator<Pair<String, Map<String, Any?>>> { a, b ->
        orders.forEach { (field, dir) ->
            val c = order(lookup(a.second, field), lookup(b.second, field))
            if (c != 0) return@Comparator if (dir == Direction.ASCENDING) c else -c
        }
        val c = a.first.substringAfterLast('/').compareTo(b.first.substringAfterLast('/'))
        if (orders.lastOrNull()?.second == Direction.DESCENDING) -c else c
    }

    private fun snapshot(): QuerySnapshot = synchronized(Store.lock) {
        var rows = Store.rows(path)
            .filter { (_, doc) -> filters.all { it(doc) } && orders.all { lookup(doc, it.first) !== Missing } }
            .sortedWith(comparator)
        cursor?.let { c ->
            val anchor = c.reference.path to (c.fields ?: emptyMap())
            rows = rows.filter { comparator.compare(it, anchor) > 0 }
        }
        limit?.let { rows = rows.take(it.toInt()) }
        QuerySnapshot(rows.map { (p, doc) -> DocumentSnapshot(DocumentReference(p), copy(doc)) })
    }
}

class CollectionReference internal constructor(path: String) : Query(path) {
    fun document(documentPath: String) = DocumentReference("$path/${documentPath.trim('/')}")
    fun document() = document((1..20).map { ID_CHARS.random() }.joinToString(""))
    fun add(data: Map<String, Any?>): Task<DocumentReference> = Tasks.forResult(document().also { it.set(data) })

    private companion object {
        const val ID_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"
    }
}

class DocumentReference internal constructor(val path: String) {
    val id: String get() = path.substringAfterLast('/')
    fun collection(collectionPath: String) = CollectionReference("$path/${collectionPath.trim('/')}")

    fun get(): Task<DocumentSnapshot> = Tasks.forResult(snapshot())
    fun set(data: Map<String, Any?>) = write(Kind.SET, data)
    /** The only option is [SetOptions.merge]. */
    fun set(data: Map<String, Any?>, options: SetOptions) = write(Kind.MERGE, data)
    fun update(data: Map<String, Any?>) = write(Kind.UPDATE, data)
    fun update(field: String, value: Any?, vararg moreFieldsAndValues: Any?) =
        write(Kind.UPDATE, mapOf(field to value) + moreFieldsAndValues.toList().chunked(2).associate { it[0] as String to it[1] })
    fun delete() = write(Kind.DELETE, emptyMap())

    private fun write(kind: Kind, data: Map<String, Any?>): Task<Void> = Store.write(listOf(Write(path, kind, data)))
    private fun snapshot() = DocumentSnapshot(this, Store.read(path))

    override fun equals(other: Any?) = other is DocumentReference && other.path == path
    override fun hashCode() = path.hashCode()
    override fun toString() = path
}

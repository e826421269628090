// Stand-in for Cloud Firestore: in-memory, for running and testing without Google's servers.
package com.google.firebase.firestore

import com.google.firebase.FirebaseException
import com.google.firebase.Timestamp

class DocumentSnapshot internal constructor(val reference: DocumentReference, internal val fields: Map<String, Any?>?) {
    val id: String get() = reference.id
    fun exists() = fields != null

    @Suppress("UNCHECKED_CAST")
    val data: Map<String, Any>? get() = fields?.let { normalize(it) as Map<String, Any> }

    /** [field] may be a dotted path ("a.b"). */
    fun get(field: String): Any? = fields?.let { lookup(it, field) }?.takeIf { it !== Missing }?.let(::normalize)
    fun getString(field: String) = typed<String>(field)
    fun getDouble(field: String) = typed<Number>(field)?.toDouble()
    fun getBoolean(field: String) = typed<Boolean>(field)
    fun getTimestamp(field: String) = typed<Timestamp>(field)

    private inline fun <reified T> typed(field: String): T? =
        get(field)?.let { it as? T ?: throw RuntimeException("Field '$field' is not a ${T::class.java.name}") }

    /**
     * Equality compares only the reference and the field values, with no snapshot metadata as in
     * Firestore; the store's listeners use it to skip delivering an unchanged result.
     */
    override fun equals(other: Any?) = other is DocumentSnapshot && other.reference == reference && other.fields == fields
    override fun hashCode() = reference.hashCode() * 31 + fields.hashCode()
}

class QuerySnapshot internal constructor(val documents: List<DocumentSnapshot>) {
    val isEmpty: Boolean get() = documents.isEmpty()

    override fun equals(other: Any?) = other is QuerySnapshot && other.documents == documents
    override fun hashCode() = documents.hashCode()
}

fun interface EventListener<T> {
    fun onEvent(value: T?, error: FirebaseFirestoreException?)
}

interface ListenerRegistration {
    fun remove()
}

class FirebaseFirestoreException(message: String, val code: Code) : FirebaseException(message) {
    enum class Code {
        OK, CANCELLED, UNKNOWN, INVALID_ARGUMENT, DEADLINE_EXCEEDED, NOT_FOUND, ALREADY_EXISTS, PERMISSION_DENIED,
        RESOURCE_EXHAUSTED, FAILED_PRECONDITION, ABORTED, OUT_OF_RANGE, UNIMPLEMENTED, INTERNAL, UNAVAILABLE, DATA_LOSS,
        UNAUTHENTICATED,
    }
}

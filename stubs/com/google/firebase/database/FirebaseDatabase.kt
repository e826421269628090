// Stand-in for Firebase Realtime Database: in-memory, for running and testing without Google's servers.
package com.google.firebase.database

import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

/** The data is one immutable tree of nested maps (leaves Boolean, Long, Double, String); each write swaps in a new one. */
class FirebaseDatabase private constructor() {
    private class Registration(val path: List<String>, val listener: ValueEventListener)

    private val lock = Any()
    private var root: Any? = null
    private val registrations = mutableListOf<Registration>()

    val reference: DatabaseReference get() = DatabaseReference(this, emptyList())

    internal fun write(path: List<String>, value: Any?) {
        val data = normalize(value, System.currentTimeMillis())
        synchronized(lock) {
            val before = registrations.map { read(it.path) }
            root = put(root, path, data)
            registrations.filterIndexed { i, r -> read(r.path) != before[i] }.forEach(::deliver)
        }
    }

    internal fun listen(path: List<String>, listener: ValueEventListener) = synchronized(lock) {
        deliver(Registration(path, listener).also { registrations += it })
    }

    internal fun unlisten(path: List<String>, listener: ValueEventListener) = synchronized(lock) {
        registrations.removeAll { it.path == path && it.listener === listener }
    }

    private fun deliver(r: Registration) {
        val snapshot = DataSnapshot(r.path.lastOrNull(), read(r.path))
        Handler(Looper.getMainLooper()).post {
            if (synchronized(lock) { r in registrations }) r.listener.onDataChange(snapshot)
        }
    }

    private fun read(path: List<String>) = path.fold(root) { node, key -> (node as? Map<*, *>)?.get(key) }

    private fun put(node: Any?, path: List<String>, value: Any?): Any? {
        if (path.isEmpty()) return value
        val map = (node as? Map<*, *>)?.entries?.associate { it.key as String to it.value }?.toMutableMap() ?: mutableMapOf()
        val child = put(map[path[0]], path.drop(1), value)
        if (child == null) map.remove(path[0]) else map[path[0]] = child
        return map.ifEmpty { null }
    }

    private fun normalize(value: Any?, now: Long): Any? = when (value) {
        null -> null
        ServerValue.TIMESTAMP -> now
        is Map<*, *> -> value.entries.mapNotNull { (k, v) -> normalize(v, now)?.let { k.toString() to it } }.toMap().ifEmpty { null }
        is List<*> -> normalize(value.withIndex().associate { (i, v) -> i.toString() to v }, now)
        is Int, is Long, is Short, is Byte -> (value as Number).toLong()
        is Float, is Double -> (value as Number).toDouble()
        is Boolean, is String -> value
        else -> throw DatabaseException("Unsupported value type: ${value.javaClass.name}")
    }

    companion object {
        private val instance = FirebaseDatabase()

        @JvmStatic fun getInstance(): FirebaseDatabase = instance

        /** Stand-in only: drops all data and listeners. */
        fun reset() = with(instance) {
            synchronized(lock) { root = null; registrations.clear() }
        }
    }
}

class DatabaseReference internal constructor(private val db: FirebaseDatabase, private val path: List<String>) {
    /**
     * Segments are not checked for '.', '#', '$', '[' or ']', so such keys are stored here, where
     * Firebase throws DatabaseException.
     */
    fun child(pathString: String) = DatabaseReference(db, path + pathString.split('/').filter { it.isNotEmpty() })

    /** ServerValue.TIMESTAMP anywhere in [value] becomes the write time in ms; null removes the node. */
    fun setValue(value: Any?): Task<Void> {
        // Returns an already completed task, unlike Firebase, where it completes after the server
        // acknowledges the write.
        db.write(path, value)
        return Tasks.forResult(null)
    }

    fun onDisconnect() = OnDisconnect()

    /** Fires at once, then at every change of this node or below, on the main looper. */
    fun addValueEventListener(listener: ValueEventListener): ValueEventListener = listener.also { db.listen(path, it) }

    fun removeEventListener(listener: ValueEventListener) {
        db.unlisten(path, listener)
    }
}

class OnDisconnect internal constructor() {
    /** Accepts the write; the stand-in's connection never drops, so it never runs. */
    fun setValue(value: Any?): Task<Void> = Tasks.forResult(null)
}

interface ValueEventListener {
    fun onDataChange(snapshot: DataSnapshot)
    fun onCancelled(error: DatabaseError)
}

class DataSnapshot internal constructor(val key: String?, val value: Any?) {
    fun child(path: String): DataSnapshot {
        val keys = path.split('/').filter { it.isNotEmpty() }
        return DataSnapshot(keys.lastOrNull() ?: key, keys.fold(value) { node, k -> (node as? Map<*, *>)?.get(k) })
    }

    @Suppress("UNCHECKED_CAST")
    fun <T> getValue(valueType: Class<T>): T? {
        val v = value ?: return null
        val boxed = (valueType as Class<Any>).kotlin.javaObjectType
        return when {
            boxed.isInstance(v) -> v
            v is Number && boxed == Long::class.javaObjectType -> v.toLong()
            v is Number && boxed == Double::class.javaObjectType -> v.toDouble()
            else -> throw DatabaseException("Failed to convert value of type ${v.javaClass.name} to ${valueType.name}")
        } as T
    }
}

class DatabaseError internal constructor(val code: Int, val message: String)

class DatabaseException(message: String) : RuntimeException(message)

object ServerValue {
    @JvmField val TIMESTAMP: Map<String, String> = mapOf(".sv" to "timestamp")
}

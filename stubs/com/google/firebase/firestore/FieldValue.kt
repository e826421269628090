// Stand-in for Cloud Firestore: in-memory, for running and testing without Google's servers.
package com.google.firebase.firestore

import com.google.firebase.Timestamp
import java.util.Date

/** A write-time transform of a field: gets the field's current value and the write time. */
class FieldValue private constructor(private val transform: (current: Any?, now: Timestamp) -> Any?) {
    internal fun applyTo(current: Any?, now: Timestamp) = transform(current, now)

    companion object {
        @JvmStatic fun serverTimestamp() = FieldValue { _, now -> now }

        @JvmStatic fun arrayUnion(vararg elements: Any?): FieldValue {
            val add = elements.map(::normalize)
            return FieldValue { c, _ -> add.fold(c as? List<*> ?: emptyList<Any?>()) { l, e -> if (l.any { same(it, e) }) l else l + normalize(e) } }
        }

        @JvmStatic fun arrayRemove(vararg elements: Any?): FieldValue {
            val remove = elements.map(::normalize)
            return FieldValue { c, _ -> (c as? List<*> ?: emptyList<Any?>()).filterNot { x -> remove.any { same(x, it) } } }
        }
    }
}

class SetOptions private constructor() {
    companion object {
        private val MERGE = SetOptions()
        @JvmStatic fun merge() = MERGE
    }
}

/** Marks an absent field (unlike a field holding null). */
internal object Missing

/** A deep copy as the store keeps values: Int/Long -> Long, Float/Double -> Double, Date -> Timestamp. */
internal fun normalize(v: Any?): Any? = when (v) {
    is Int, is Short, is Byte -> (v as Number).toLong()
    is Float -> v.toDouble()
    is Date -> Timestamp(v)
    is Map<*, *> -> v.entries.associateTo(LinkedHashMap<String, Any?>()) { (k, x) -> k.toString() to normalize(x) }
    is List<*> -> v.map(::normalize)
    else -> v
}

@Suppress("UNCHECKED_CAST")
internal fun copy(doc: Map<String, Any?>) = normalize(doc) as Map<String, Any?>

/** [v] as stored over [current]: FieldValues applied at [now], nested ones too. */
internal fun resolve(current: Any?, v: Any?, now: Timestamp): Any? = when (v) {
    is FieldValue -> v.applyTo(current, now)
    is Map<*, *> -> LinkedHashMap<String, Any?>().also { m ->
        v.forEach { (k, x) -> m[k.toString()] = resolve(null, x, now) }
    }
    is List<*> -> v.map { resolve(null, it, now) }
    else -> normalize(v)
}

internal fun lookup(doc: Map<String, Any?>, field: String): Any? =
    field.split('.').fold<String, Any?>(doc) { m, k -> if (m is Map<*, *> && k in m) m[k] else return Missing }

/** Firestore's order of value types. */
internal fun rank(v: Any?) = when (v) {
    Missing -> -1
    null -> 0
    is Boolean -> 1
    is Number -> 2
    is Timestamp -> 3
    is String -> 4
    is List<*> -> 6
    is Map<*, *> -> 7
    else -> 5
}

internal fun order(a: Any?, b: Any?): Int {
    val r = rank(a).compareTo(rank(b))
    if (r != 0) return r
    return when (a) {
        is Boolean -> a.compareTo(b as Boolean)
        is Long -> if (b is Long) a.compareTo(b) else a.toDouble().compareTo((b as Number).toDouble())
        is Number -> a.toDouble().compareTo((b as Number).toDouble())
        is Timestamp -> a.compareTo(b as Timestamp)
        is String -> a.compareTo(b as String)
        is List<*> -> (b as List<*>).let { l -> a.zip(l).map { (x, y) -> order(x, y) }.firstOrNull { it != 0 } ?: a.size.compareTo(l.size) }
        else -> 0
    }
}

/** Equality as in queries: numbers by value (1 == 1.0), lists and maps element by element. */
internal fun same(a: Any?, b: Any?): Boolean = when {
    a is Number && b is Number -> order(a, b) == 0
    a is List<*> && b is List<*> -> a.size == b.size && a.indices.all { same(a[it], b[it]) }
    a is Map<*, *> && b is Map<*, *> -> a.keys == b.keys && a.keys.all { same(a[it], b[it]) }
    else -> a == b
}

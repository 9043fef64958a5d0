// Stand-in for Realm Java's io.realm.RealmQuery: equality conditions (ANDed; a field name may follow links, as in
// "conferenceCall.active"), one sort, a limit, run over the stored objects of one model class of the in-memory
// store (see io.realm.Realm).
package io.realm

import android.os.Handler
import android.os.Looper
import java.lang.reflect.Field

/**
 * Runs equality conditions and a single sort field over the in-memory store's objects by
 * reflection, on the calling thread; this is a small part of Realm Java's query API.
 */
class RealmQuery<E : RealmObject> internal constructor(
    internal val realm: Realm,
    internal val clazz: Class<E>
) {
    private class Condition(val path: List<Field>, val value: Any?)

    private val conditions = ArrayList<Condition>()
    private var sortPath: List<Field>? = null
    private var sortOrder = Sort.ASCENDING
    private var limit = Long.MAX_VALUE

    fun equalTo(fieldName: String, value: String?): RealmQuery<E> = addCondition(fieldName, value)

    fun equalTo(fieldName: String, value: Int?): RealmQuery<E> = addCondition(fieldName, value)

    fun equalTo(fieldName: String, value: Long?): RealmQuery<E> = addCondition(fieldName, value)

    fun equalTo(fieldName: String, value: Boolean?): RealmQuery<E> = addCondition(fieldName, value)

    fun sort(fieldName: String, sortOrder: Sort): RealmQuery<E> {
        sortPath = resolvePath(clazz, fieldName).also { checkSortable(fieldName, it.last()) }
        this.sortOrder = sortOrder
        return this
    }

    fun limit(limit: Long): RealmQuery<E> {
        require(limit >= 1) { "Only limits >= 1 are allowed. Yours was: $limit" }
        this.limit = limit
        return this
    }

    fun count(): Long {
        realm.checkOpen()
        return realm.store.read { matches().size.toLong() }
    }

    fun findAll(): RealmResults<E> {
        realm.checkOpen()
        return RealmResults(this, loaded = true)
    }

    fun findFirst(): E? {
        realm.checkOpen()
        return realm.store.read { matches().firstOrNull() }
    }

    /**
     * The results start empty and not loaded; the query runs on the calling thread's Looper, after which the
     * results' change listeners are called once.
     */
    fun findAllAsync(): RealmResults<E> {
        realm.checkOpen()
        val looper = Looper.myLooper() ?: throw IllegalStateException(
            "Async queries need a Looper thread. (Realm cannot be automatically updated on a thread without a looper.)"
        )
        val results = RealmResults(this, loaded = false)
        // Realm Java runs an async query on a background thread. Here the posted task runs the
        // whole query on the caller's own Looper thread.
        Handler(looper).post { results.refreshAndNotify() }
        return results
    }

    /** Runs the query; call with the store's lock held. */
    internal fun matches(): List<E> {
        @Suppress("UNCHECKED_CAST")
        val stored = realm.store.table(clazz) as List<E>
        var found = stored.filter { obj -> conditions.all { matches(obj, it.path, 0, it.value) } }
        sortPath?.let { path -> found = sorted(found, path, sortOrder) }
        return if (found.size > limit) found.take(limit.toInt()) else found
    }

    /** The model classes whose changes can change this query's results. */
    internal fun dependencies(): Set<Class<*>> {
        val classes = HashSet<Class<*>>()
        fun visit(c: Class<*>) {
            if (!classes.add(c)) return
            InMemoryRealmStore.fieldsOf(c).forEach { field -> InMemoryRealmStore.linkedClass(field)?.let { visit(it) } }
        }
        visit(clazz)
        return classes
    }

    private fun addCondition(fieldName: String, value: Any?): RealmQuery<E> {
        val path = resolvePath(clazz, fieldName)
        val field = path.last()
        val type = field.type
        val fits = when (value) {
            // Null passes for any boxed or String field, with no check for Realm's @Required,
            // where Realm Java throws.
            null -> !type.isPrimitive
            is String -> type == String::class.java
            is Boolean -> type == java.lang.Boolean.TYPE || type == java.lang.Boolean::class.java
            else -> type in WHOLE_NUMBER_TYPES
        }
        require(fits) { "Field '$fieldName': type mismatch. Was ${type.simpleName}, expected ${value?.javaClass?.simpleName}." }
        conditions.add(Condition(path, value))
        return this
    }

    private fun matches(obj: Any?, path: List<Field>, index: Int, value: Any?): Boolean {
        if (obj == null) return false
        val fieldValue = path[index].get(obj)
        if (index == path.size - 1) return InMemoryRealmStore.sameValue(fieldValue, value)
        return when (fieldValue) {
            is RealmList<*> -> fieldValue.any { matches(it, path, index + 1, value) }
            else -> matches(fieldValue, path, index + 1, value)
        }
    }

    internal companion object {
        private val WHOLE_NUMBER_TYPES = setOf<Class<*>>(
            java.lang.Long.TYPE, java.lang.Long::class.java,
            java.lang.Integer.TYPE, java.lang.Integer::class.java,
            java.lang.Short.TYPE, java.lang.Short::class.java,
            java.lang.Byte.TYPE, java.lang.Byte::class.java
        )

        /** The fields named by a dotted path, starting at [clazz]; links are followed through to-one and to-many fields. */
        fun resolvePath(clazz: Class<*>, fieldName: String): List<Field> {
            val path = ArrayList<Field>()
            var current: Class<*> = clazz
            val names = fieldName.split('.')
            for ((i, name) in names.withIndex()) {
                val field = InMemoryRealmStore.fieldOf(current, name)
                    ?: throw IllegalArgumentException("Invalid query: field '$name' not found in class '${current.simpleName}'.")
                path.add(field)
                if (i < names.size - 1) {
                    current = InMemoryRealmStore.linkedClass(field)
                        ?: throw IllegalArgumentException("Invalid query: field '$name' in class '${current.simpleName}' is not a link.")
                }
            }
            return path
        }

        fun checkSortable(fieldName: String, field: Field) {
            require(InMemoryRealmStore.linkedClass(field) == null && !RealmList::class.java.isAssignableFrom(field.type)) {
                "Invalid query: field '$fieldName' cannot be used for sorting."
            }
        }

        /** Stable sort on the value at [path]; null sorts first when ascending. */
        fun <T> sorted(objects: List<T>, path: List<Field>, order: Sort): List<T> {
            val comparator = Comparator<T> { a, b -> compareValues(valueAt(a, path), valueAt(b, path)) }
            return objects.sortedWith(if (order == Sort.ASCENDING) comparator else comparator.reversed())
        }

        private fun valueAt(obj: Any?, path: List<Field>): Comparable<Any>? {
            var current = obj
            for (field in path) {
                if (current == null) return null
                current = field.get(current)
            }
            @Suppress("UNCHECKED_CAST")
            return when (current) {
                null -> null
                is Long, is Int, is Short, is Byte -> (current as Number).toLong() as Comparable<Any>
                else -> current as Comparable<Any>
            }
        }
    }
}

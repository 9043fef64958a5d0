// Part of the stand-in for Realm Java (io.realm:realm-android-library), whose storage engine is native code that
// cannot run here. This is the store itself: one per configuration name for the life of the process, holding the
// managed model objects (instances of RealmObject subclasses) class by class. It works on the objects' own fields
// by reflection, copies objects in and out, keys them by their @PrimaryKey field, runs write transactions (rolled
// back when they fail) and tells the change listeners of RealmResults which classes a commit changed.
package io.realm

import android.os.Handler
import io.realm.annotations.Ignore
import io.realm.annotations.PrimaryKey
import java.lang.reflect.Field
import java.lang.reflect.Modifier
import java.lang.reflect.ParameterizedType
import java.util.IdentityHashMap
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.locks.ReentrantLock

internal class InMemoryRealmStore(val name: String) {

    /** Held for every read and for the whole of a write transaction. */
    val lock = ReentrantLock()

    /** -1 until the store is first opened. */
    var schemaVersion = -1L

    val schema = RealmSchema(this)

    private val tables = LinkedHashMap<Class<*>, MutableList<RealmObject>>()

    private var writeSnapshot: Snapshot? = null

    /** Results with change listeners, with the Handler of the thread that registered them. */
    private val observed = ArrayList<Pair<RealmResults<*>, Handler>>()

    val isInWriteTransaction: Boolean
        get() = lock.isHeldByCurrentThread && writeSnapshot != null

    fun <T> read(block: () -> T): T {
        lock.lock()
        try {
            return block()
        } finally {
            lock.unlock()
        }
    }

    fun table(clazz: Class<*>): MutableList<RealmObject> = tables.getOrPut(clazz) {
        require(RealmObject::class.java.isAssignableFrom(clazz)) { "${clazz.name} is not part of the schema for this Realm" }
        schema.register(clazz)
        ArrayList()
    }

    fun storedClasses(): Set<Class<*>> = tables.keys

    fun checkInWriteTransaction() {
        check(isInWriteTransaction) { "Cannot modify managed objects outside of a write transaction." }
    }

    // ---- transactions

    fun beginWrite() {
        lock.lock()
        if (writeSnapshot != null) {
            lock.unlock()
            throw IllegalStateException("The Realm is already in a write transaction in ${Thread.currentThread()}")
        }
        writeSnapshot = Snapshot()
    }

    fun commitWrite() {
        val snapshot = writeSnapshot ?: throw IllegalStateException("Changing Realm data can only be done from inside a transaction.")
        val changed = snapshot.changedClasses()
        writeSnapshot = null
        val toNotify = observed.filter { (results, _) -> results.dependsOnAny(changed) }
        lock.unlock()
        for ((results, handler) in toNotify) {
            handler.post { results.refreshAndNotify() }
        }
    }

    fun cancelWrite() {
        val snapshot = writeSnapshot ?: throw IllegalStateException("Changing Realm data can only be done from inside a transaction.")
        snapshot.restore()
        writeSnapshot = null
        lock.unlock()
    }

    // ---- listeners

    fun observe(results: RealmResults<*>, handler: Handler) = read {
        if (observed.none { it.first === results }) observed.add(results to handler)
    }

    fun unobserve(results: RealmResults<*>) = read {
        observed.removeAll { it.first === results }
    }

    fun unobserveAll(realm: Realm) = read {
        observed.removeAll { it.first.realm === realm }
    }

    // ---- copying in and out

    /**
     * Copies [obj] and the objects it links to into the store, returning the managed copy. Objects already managed
     * here are linked as they are. With [update] false a second object with a stored primary key is refused; with
     * [update] true the stored object takes the new field values.
     */
    fun copyIn(obj: RealmObject, update: Boolean, done: IdentityHashMap<Any, RealmObject> = IdentityHashMap()): RealmObject {
        if (obj.realmStore === this) return obj
        done[obj]?.let { return it }
        val clazz = obj.javaClass
        val table = table(clazz)
        val primaryKey = primaryKeyField(clazz)
        var target: RealmObject? = null
        if (primaryKey != null) {
            val key = primaryKey.get(obj)
            val existing = table.firstOrNull { sameValue(primaryKey.get(it), key) }
            if (existing != null) {
                if (!update) {
                    throw IllegalArgumentException(
                        "Primary key value already exists: $key . (${clazz.simpleName}.${primaryKey.name})"
                    )
                }
                target = existing
            }
        }
        val isNew = target == null
        val copy = target ?: newInstance(clazz)
        done[obj] = copy
        for (field in fieldsOf(clazz)) {
            field.set(copy, copyValueIn(field.get(obj), update, done))
        }
        if (isNew) {
            copy.realmStore = this
            table.add(copy)
        }
        return copy
    }

    private fun copyValueIn(value: Any?, update: Boolean, done: IdentityHashMap<Any, RealmObject>): Any? = when (value) {
        is RealmObject -> copyIn(value, update, done)
        is RealmList<*> -> RealmList<Any?>().also { list ->
            value.mapTo(list) { if (it is RealmObject) copyIn(it, update, done) else it }
        }
        else -> value
    }

    /** A detached deep copy of the managed [obj]; changing it changes nothing in the store. */
    fun copyOut(obj: RealmObject, done: IdentityHashMap<Any, RealmObject> = IdentityHashMap()): RealmObject {
        require(obj.realmStore === this) { "Only valid managed objects can be copied from Realm." }
        return detachedCopy(obj, done)
    }

    private fun detachedCopy(obj: RealmObject, done: IdentityHashMap<Any, RealmObject>): RealmObject {
        done[obj]?.let { return it }
        val copy = newInstance(obj.javaClass)
        done[obj] = copy
        for (field in fieldsOf(obj.javaClass)) {
            field.set(copy, copyValueOut(field.get(obj), done))
        }
        return copy
    }

    private fun copyValueOut(value: Any?, done: IdentityHashMap<Any, RealmObject>): Any? = when (value) {
        is RealmObject -> detachedCopy(value, done)
        is RealmList<*> -> RealmList<Any?>().also { list ->
            value.mapTo(list) { if (it is RealmObject) detachedCopy(it, done) else it }
        }
        else -> value
    }

    // ---- deleting

    fun delete(objects: Collection<RealmObject>) {
        if (objects.isEmpty()) return
        val gone = IdentityHashMap<RealmObject, Unit>()
        objects.forEach { gone[it] = Unit }
        for (table in tables.values) {
            table.removeAll { gone.containsKey(it) }
        }
        objects.forEach { it.realmStore = null }
        // As in Realm, links to a deleted object become null and lists lose it.
        for ((clazz, table) in tables) {
            val fields = fieldsOf(clazz)
            for (obj in table) {
                for (field in fields) {
                    when (val value = field.get(obj)) {
                        is RealmObject -> if (gone.containsKey(value)) field.set(obj, null)
                        is RealmList<*> -> value.removeAll { it is RealmObject && gone.containsKey(it) }
                    }
                }
            }
        }
    }

    fun deleteClass(clazz: Class<*>) {
        delete(ArrayList(table(clazz)))
    }

    // ---- one transaction's undo record

    private inner class Snapshot {
        private val tableContents = LinkedHashMap<Class<*>, List<RealmObject>>()
        private val values = IdentityHashMap<RealmObject, Array<Any?>>()

        init {
            for ((clazz, table) in tables) {
                tableContents[clazz] = ArrayList(table)
                val fields = fieldsOf(clazz)
                for (obj in table) {
                    values[obj] = Array(fields.size) { i ->
                        when (val value = fields[i].get(obj)) {
                            is RealmList<*> -> ListState(value, ArrayList(value))
                            else -> value
                        }
                    }
                }
            }
        }

        fun changedClasses(): Set<Class<*>> {
            val changed = HashSet<Class<*>>()
            for ((clazz, table) in tables) {
                val before = tableContents[clazz]
                if (before == null || !sameElements(before, table)) {
                    changed.add(clazz)
                    continue
                }
                val fields = fieldsOf(clazz)
                val modified = table.any { obj ->
                    val old = values.getValue(obj)
                    fields.indices.any { i -> !sameState(old[i], fields[i].get(obj)) }
                }
                if (modified) changed.add(clazz)
            }
            return changed
        }

        fun restore() {
            for ((clazz, table) in tables) {
                val before = tableContents[clazz] ?: emptyList()
                table.forEach { if (!values.containsKey(it)) it.realmStore = null }
                table.clear()
                table.addAll(before)
            }
            for ((obj, old) in values) {
                obj.realmStore = this@InMemoryRealmStore
                val fields = fieldsOf(obj.javaClass)
                for (i in fields.indices) {
                    when (val value = old[i]) {
                        is ListState -> {
                            @Suppress("UNCHECKED_CAST")
                            val list = value.list as MutableList<Any?>
                            list.clear()
                            list.addAll(value.contents)
                            fields[i].set(obj, list)
                        }
                        else -> fields[i].set(obj, value)
                    }
                }
            }
        }

        private fun sameState(old: Any?, now: Any?): Boolean = when (old) {
            is ListState -> old.list === now && sameElements(old.contents, old.list)
            is RealmObject -> old === now
            else -> sameValue(old, now)
        }
    }

    private class ListState(val list: RealmList<*>, val contents: List<Any?>)

    companion object {
        private val stores = HashMap<String, InMemoryRealmStore>()

        fun named(name: String): InMemoryRealmStore = synchronized(stores) { stores.getOrPut(name) { InMemoryRealmStore(name) } }

        private val fieldCache = ConcurrentHashMap<Class<*>, List<Field>>()

        /**
         * The persisted fields of a model class: its own and its superclasses' instance fields below RealmObject,
         * less transient and @Ignore fields.
         */
        fun fieldsOf(clazz: Class<*>): List<Field> = fieldCache.getOrPut(clazz) {
            val fields = ArrayList<Field>()
            var c: Class<*>? = clazz
            while (c != null && c != RealmObject::class.java && c != Any::class.java) {
                for (field in c.declaredFields) {
                    val modifiers = field.modifiers
                    if (Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers) || field.isSynthetic || '$' in field.name) continue
                    if (field.isAnnotationPresent(Ignore::class.java)) continue
                    field.isAccessible = true
                    fields.add(field)
                }
                c = c.superclass
            }
            fields
        }

        fun fieldOf(clazz: Class<*>, name: String): Field? = fieldsOf(clazz).firstOrNull { it.name == name }

        fun primaryKeyField(clazz: Class<*>): Field? = fieldsOf(clazz).firstOrNull { it.isAnnotationPresent(PrimaryKey::class.java) }

        /** The model classes a field links to: its own type, or the element type of a RealmList. */
        fun linkedClass(field: Field): Class<*>? {
            if (RealmObject::class.java.isAssignableFrom(field.type)) return field.type
            if (RealmList::class.java.isAssignableFrom(field.type)) {
                val element = (field.genericType as? ParameterizedType)?.actualTypeArguments?.firstOrNull() as? Class<*>
                if (element != null && RealmObject::class.java.isAssignableFrom(element)) return element
            }
            return null
        }

        private fun newInstance(clazz: Class<out RealmObject>): RealmObject {
            val constructor = clazz.getDeclaredConstructor()
            constructor.isAccessible = true
            return constructor.newInstance()
        }

        private fun sameElements(a: List<Any?>, b: List<Any?>): Boolean =
            a.size == b.size && a.indices.all { a[it] === b[it] || (a[it] !is RealmObject && a[it] == b[it]) }

        /** Equality of stored values: whole numbers compare by value whatever their boxed type. */
        fun sameValue(a: Any?, b: Any?): Boolean {
            if (a === b) return true
            if (a == null || b == null) return false
            if (isWholeNumber(a) && isWholeNumber(b)) return (a as Number).toLong() == (b as Number).toLong()
            return a == b
        }

        fun isWholeNumber(value: Any): Boolean = value is Long || value is Int || value is Short || value is Byte
    }
}

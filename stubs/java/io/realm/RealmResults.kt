// Stand-in for Realm Java's io.realm.RealmResults: the objects a RealmQuery found in the in-memory store (see
// io.realm.Realm), as a read-only List of managed objects. Results with change listeners are re-run and their
// listeners called, on the registering thread's Looper, after each committed transaction that changed a class
// they show or link to.
package io.realm

import android.os.Handler
import android.os.Looper
import java.lang.reflect.Field
import java.util.concurrent.CopyOnWriteArrayList

class RealmResults<E : RealmObject> internal constructor(
    private val query: RealmQuery<E>,
    loaded: Boolean,
    private val sortPath: List<Field>? = null,
    private val sortOrder: Sort = Sort.ASCENDING
) : AbstractList<E>() {

    internal val realm: Realm
        get() = query.realm

    private val listeners = CopyOnWriteArrayList<RealmChangeListener<RealmResults<E>>>()

    @Volatile
    private var rows: List<E> = if (loaded) run() else emptyList()

    override val size: Int
        get() = rows.size

    override fun get(index: Int): E = rows[index]

    /** Deletes every object in these results from the Realm; must run inside a write transaction. */
    fun deleteAllFromRealm(): Boolean {
        realm.checkOpen()
        val store = realm.store
        store.checkInWriteTransaction()
        val stored = rows.filter { it.realmStore === store }
        rows = emptyList()
        if (stored.isEmpty()) return false
        store.delete(stored)
        return true
    }

    fun sort(fieldName: String): RealmResults<E> = sort(fieldName, Sort.ASCENDING)

    fun sort(fieldName: String, sortOrder: Sort): RealmResults<E> {
        realm.checkOpen()
        val path = RealmQuery.resolvePath(query.clazz, fieldName)
        RealmQuery.checkSortable(fieldName, path.last())
        return RealmResults(query, loaded = true, sortPath = path, sortOrder = sortOrder)
    }

    fun addChangeListener(listener: RealmChangeListener<RealmResults<E>>) {
        realm.checkOpen()
        val looper = Looper.myLooper() ?: throw IllegalStateException(
            "Realm cannot be automatically updated on a thread without a looper."
        )
        listeners.addIfAbsent(listener)
        realm.store.observe(this, Handler(looper))
    }

    fun removeChangeListener(listener: RealmChangeListener<RealmResults<E>>) {
        listeners.remove(listener)
        if (listeners.isEmpty()) realm.store.unobserve(this)
    }

    internal fun dependsOnAny(classes: Set<Class<*>>): Boolean = query.dependencies().any { it in classes }

    /** Re-runs the query and calls the listeners; does nothing once the Realm is closed. */
    internal fun refreshAndNotify() {
        if (realm.isClosedHandle()) return
        rows = run()
        for (listener in listeners) listener.onChange(this)
    }

    private fun run(): List<E> = realm.store.read {
        val found = query.matches()
        if (sortPath == null) found else RealmQuery.sorted(found, sortPath, sortOrder)
    }
}

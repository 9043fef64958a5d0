// Stand-in for Realm Java's io.realm.Realm (io.realm:realm-android-library), whose storage engine is native code
// that cannot run here. Each instance is a handle on an in-memory store (InMemoryRealmStore) shared by every
// instance opened with the same configuration name in this process; the data lasts until the process ends.
// Queries return the managed (stored) objects, copyFromRealm detached copies of them; changes are made inside
// executeTransaction and are rolled back when the transaction throws.
package io.realm

import android.content.Context
import java.io.Closeable
import java.util.IdentityHashMap

class Realm private constructor(internal val store: InMemoryRealmStore) : Closeable {

    fun interface Transaction {
        fun execute(realm: Realm)
    }

    @Volatile
    private var closed = false

    /** Runs [transaction] as one write transaction: committed when it returns, rolled back when it throws. */
    fun executeTransaction(transaction: Transaction) {
        checkOpen()
        store.beginWrite()
        try {
            transaction.execute(this)
        } catch (e: Throwable) {
            if (store.isInWriteTransaction) store.cancelWrite()
            throw e
        }
        store.commitWrite()
    }

    fun <E : RealmObject> where(clazz: Class<E>): RealmQuery<E> {
        checkOpen()
        return RealmQuery(this, clazz)
    }

    /** Deletes every stored object of [clazz]. */
    fun delete(clazz: Class<out RealmObject>) {
        checkOpen()
        store.checkInWriteTransaction()
        store.deleteClass(clazz)
    }

    /**
     * Copies [obj], and the unmanaged objects it links to, into the store. Throws when an object with the same
     * primary key is already stored.
     */
    fun <E : RealmObject> copyToRealm(obj: E): E {
        checkOpen()
        store.checkInWriteTransaction()
        @Suppress("UNCHECKED_CAST")
        return store.copyIn(obj, update = false) as E
    }

    fun <E : RealmObject> copyToRealm(objects: Iterable<E>): List<E> {
        checkOpen()
        store.checkInWriteTransaction()
        val done = IdentityHashMap<Any, RealmObject>()
        @Suppress("UNCHECKED_CAST")
        return objects.map { store.copyIn(it, update = false, done = done) as E }
    }

    /**
     * Like copyToRealm, but a stored object with the same primary key takes the new values. The class must have a
     * @PrimaryKey field.
     */
    fun <E : RealmObject> copyToRealmOrUpdate(obj: E): E = copyToRealmOrUpdate(listOf(obj)).single()

    fun <E : RealmObject> copyToRealmOrUpdate(objects: Iterable<E>): List<E> {
        checkOpen()
        store.checkInWriteTransaction()
        val done = IdentityHashMap<Any, RealmObject>()
        @Suppress("UNCHECKED_CAST")
        return objects.map {
            require(InMemoryRealmStore.primaryKeyField(it.javaClass) != null) {
                "A RealmObject with no @PrimaryKey cannot be updated: ${it.javaClass}"
            }
            store.copyIn(it, update = true, done = done) as E
        }
    }

    /** A detached deep copy of a managed object. */
    fun <E : RealmObject> copyFromRealm(obj: E): E {
        checkOpen()
        @Suppress("UNCHECKED_CAST")
        return store.read { store.copyOut(obj) } as E
    }

    fun <E : RealmObject> copyFromRealm(objects: Iterable<E>): List<E> {
        checkOpen()
        return store.read {
            val done = IdentityHashMap<Any, RealmObject>()
            @Suppress("UNCHECKED_CAST")
            objects.map { store.copyOut(it, done) as E }
        }
    }

    /** Closes this handle (the stored data stays); its results stop receiving change notifications. */
    override fun close() {
        if (closed) return
        if (store.isInWriteTransaction) store.cancelWrite()
        store.unobserveAll(this)
        closed = true
    }

    internal fun isClosedHandle() = closed

    internal fun checkOpen() {
        check(!closed) { "This Realm instance has already been closed, making it unusable." }
    }

    companion object {
        @Volatile
        private var applicationContext: Context? = null

        @JvmStatic
        fun init(context: Context) {
            applicationContext = context.applicationContext ?: context
        }

        internal fun isInitialized() = applicationContext != null

        /**
         * Opens the store named by [configuration]. A store opened before with a lower schema version is first
         * upgraded by the configuration's migration.
         */
        @JvmStatic
        fun getInstance(configuration: RealmConfiguration): Realm {
            check(isInitialized()) { "Call `Realm.init(Context)` before calling this method." }
            // Keyed by the file the store would be, in the app's files folder: a new install starts empty.
            val store = InMemoryRealmStore.named(java.io.File(applicationContext!!.filesDir, configuration.realmFileName).path)
            store.read {
                val stored = store.schemaVersion
                val wanted = configuration.schemaVersion
                when {
                    stored < 0 -> store.schemaVersion = wanted
                    wanted < stored -> throw IllegalArgumentException(
                        "Provided schema version $wanted is less than last set version $stored."
                    )
                    wanted > stored -> {
                        val migration = configuration.migration ?: throw IllegalStateException(
                            "Migration is required due to the following errors:\n- Schema version changed from $stored to $wanted. (${configuration.realmFileName})"
                        )
                        store.beginWrite()
                        try {
                            migration.migrate(DynamicRealm(store), stored, wanted)
                        } catch (e: Throwable) {
                            store.cancelWrite()
                            throw e
                        }
                        store.schemaVersion = wanted
                        store.commitWrite()
                    }
                }
            }
            return Realm(store)
        }
    }
}

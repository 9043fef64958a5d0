// Stand-in for Realm Java's io.realm.RealmObject: the base class of the app's model classes. An instance is
// "managed" while it is stored in an in-memory Realm store (see io.realm.Realm); the link to that store is a
// transient field, so Gson and the store's own copying leave it out.
package io.realm

abstract class RealmObject {

    @Transient
    @JvmField
    internal var realmStore: InMemoryRealmStore? = null

    /** Deletes this managed object from its Realm; must run inside a write transaction. */
    fun deleteFromRealm() {
        val store = realmStore ?: throw IllegalStateException(
            "Object malformed: missing object in Realm. Make sure to instantiate RealmObjects with Realm.createObject()"
        )
        store.checkInWriteTransaction()
        store.delete(listOf(this))
    }
}

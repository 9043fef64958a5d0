// Stand-in for Realm Java's io.realm.DynamicRealm: the view of a store a RealmMigration works on while
// Realm.getInstance upgrades it (see RealmConfiguration); its schema is the store's recorded schema.
package io.realm

class DynamicRealm internal constructor(private val store: InMemoryRealmStore) {

    val schema: RealmSchema
        get() = store.schema
}

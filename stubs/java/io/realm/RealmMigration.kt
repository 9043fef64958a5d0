// Stand-in for Realm Java's io.realm.RealmMigration: run by Realm.getInstance when a store is opened with a higher
// schemaVersion than the one it was last opened with (see RealmConfiguration).
package io.realm

interface RealmMigration {
    fun migrate(realm: DynamicRealm, oldVersion: Long, newVersion: Long)
}

// Stand-in for Realm Java's io.realm.RealmConfiguration: which store Realm.getInstance opens (by name), at which
// schema version, and the migration that upgrades a store opened before with a lower version.
package io.realm

class RealmConfiguration private constructor(
    val realmFileName: String,
    val schemaVersion: Long,
    val migration: RealmMigration?
) {

    class Builder {
        private var name = DEFAULT_REALM_NAME
        private var schemaVersion = 0L
        private var migration: RealmMigration? = null

        init {
            // As in Realm, a configuration can only be built once Realm.init(Context) has run.
            check(Realm.isInitialized()) { "Call `Realm.init(Context)` before creating a RealmConfiguration" }
        }

        fun name(filename: String): Builder {
            require(filename.isNotEmpty()) { "A non-empty filename must be provided" }
            name = filename
            return this
        }

        fun schemaVersion(schemaVersion: Long): Builder {
            require(schemaVersion >= 0) { "Realm schema version numbers must be 0 (zero) or higher. Yours was: $schemaVersion" }
            this.schemaVersion = schemaVersion
            return this
        }

        fun migration(migration: RealmMigration): Builder {
            this.migration = migration
            return this
        }

        fun build(): RealmConfiguration = RealmConfiguration(name, schemaVersion, migration)
    }

    private companion object {
        const val DEFAULT_REALM_NAME = "default.realm"
    }
}

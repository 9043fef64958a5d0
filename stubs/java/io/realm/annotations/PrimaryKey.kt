// Stand-in for Realm Java's io.realm.annotations.PrimaryKey: marks the field that keys a model class. The
// in-memory store (io.realm.Realm) reads it by reflection: copyToRealm refuses a second object with the same key,
// copyToRealmOrUpdate overwrites the stored one.
package io.realm.annotations

@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class PrimaryKey

// Stand-in for Realm Java's io.realm.annotations.Ignore: marks a model field that is not stored. The in-memory
// store (io.realm.Realm) leaves such fields out when it copies objects in and out, so stored and detached copies
// hold the field's default value.
package io.realm.annotations

@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class Ignore

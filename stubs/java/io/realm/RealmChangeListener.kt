// Stand-in for Realm Java's io.realm.RealmChangeListener: called on the registering thread's Looper after a
// committed transaction changed the data a RealmResults shows (and once when a findAllAsync query has loaded).
package io.realm

fun interface RealmChangeListener<T> {
    fun onChange(t: T)
}

// Stand-in for Realm Java's io.realm.RealmList: the list type of to-many fields of model classes. Here it is a plain
// list; the in-memory store (io.realm.Realm) copies its elements in and out with the object that holds it.
package io.realm

open class RealmList<E> : ArrayList<E>()

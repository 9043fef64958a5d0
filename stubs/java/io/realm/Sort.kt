// Stand-in for Realm Java's io.realm.Sort: the order of RealmQuery.sort / RealmResults.sort.
package io.realm

enum class Sort {
    ASCENDING,
    DESCENDING
}

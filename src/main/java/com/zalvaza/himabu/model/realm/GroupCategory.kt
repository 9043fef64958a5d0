package com.zalvaza.himabu.model.realm

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class GroupCategory : RealmObject() {
    @PrimaryKey
    var id: Long = 0
    var name: String? = null
    var icon: String? = null
    /**
     * ARGB colour of the category label, or null for the default colour.
     */
    var color: Long? = null
    /**
     * Position in the server's list, 0 first.
     */
    var rank: Int = 0
}

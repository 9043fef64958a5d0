package com.zalvaza.himabu.model.realm

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class GifImage : RealmObject() {
    @PrimaryKey
    var id: Long = 0
    var url: String? = null
    var width: Int = 0
    var height: Int = 0
}

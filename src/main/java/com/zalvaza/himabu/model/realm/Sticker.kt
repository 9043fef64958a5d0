/*
 * Persists a sticker with its URL, size and owning pack id; isGif matches only the exact lowercase
 * extension "gif", so a null extension gives false.
 */
package com.zalvaza.himabu.model.realm

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class Sticker : RealmObject() {
    @PrimaryKey
    var id: Long = 0
    var url: String? = null
    var extension: String? = null
    var width: Int = 0
    var height: Int = 0
    var stickerPackId: Long = 0

    val isGif get() = extension == "gif"
}

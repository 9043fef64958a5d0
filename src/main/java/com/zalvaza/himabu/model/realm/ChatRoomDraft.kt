package com.zalvaza.himabu.model.realm

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

/**
 * The unsent text of a chat room's input, keyed by the room id.
 */
open class ChatRoomDraft : RealmObject() {
    @PrimaryKey
    var id: Long = 0
    var text: String? = null
}

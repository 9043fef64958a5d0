package com.zalvaza.himabu.model.realm

import io.realm.RealmObject

open class BanWord : RealmObject() {

    /**
     * Where a ban word applies; apiValue is the value the API and the stored type use.
     */
    enum class Type(val apiValue: String) {
        GENERAL("general"),
        USER("user"),
        GROUP("group")
    }

    var word: String? = null
    /**
     * Kept as the raw API string, like Message.messageType.
     */
    var type: String? = null
}

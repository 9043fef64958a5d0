/*
 * Persists a sticker pack whose stickers live in a RealmList, ordered by the order field.
 */
package com.zalvaza.himabu.model.realm

import com.zalvaza.himabu.AppPreferences
import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class StickerPack : RealmObject() {
    @PrimaryKey
    var id: Long = 0
    var name: String? = null
    var description: String? = null
    var cover: String? = null
    var stickers: RealmList<Sticker> = RealmList()
    var order: Int = 0

    /**
     * True only while the sticker share reward is unclaimed and this pack's id is in the promotion
     * list; after claiming, every pack returns false.
     */
    fun needToShareForDownloading(prefs: AppPreferences): Boolean {
        return !prefs.snsShareRewardClaimedForSticker && prefs.promotionStickerPackIdList.contains(id)
    }
}

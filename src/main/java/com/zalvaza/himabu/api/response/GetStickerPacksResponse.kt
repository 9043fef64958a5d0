package com.zalvaza.himabu.api.response

import com.zalvaza.himabu.model.realm.StickerPack

/**
 * Reply of HimabuApi.getStickerPacks, in display order.
 */
class GetStickerPacksResponse(
    val stickerPacks: List<StickerPack>
)

package com.zalvaza.himabu.api.response

import com.zalvaza.himabu.model.realm.GifImageCategory

/**
 * Reply of HimabuApi.getGifsData: the GIF categories with their images.
 */
class GetGifsDataResponse(
    val gifCategories: List<GifImageCategory>
)

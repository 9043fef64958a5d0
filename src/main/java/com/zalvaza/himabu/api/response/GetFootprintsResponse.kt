package com.zalvaza.himabu.api.response

import com.zalvaza.himabu.model.Footprint

/**
 * Reply of HimabuApi.getFootPrints: one page of profile visits, newest first.
 */
class GetFootprintsResponse(
    val footprints: List<Footprint>
)

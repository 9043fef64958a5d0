package com.zalvaza.himabu.api.response

import com.zalvaza.himabu.model.realm.BanWord

/**
 * Reply of HimabuApi.getBanWords: every banned word.
 */
class GetBanWordsResponse(
    val banWords: List<BanWord>
)

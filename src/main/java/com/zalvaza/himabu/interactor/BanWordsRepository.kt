/*
 * Downloads the ban word list, retrying failed requests, and on success hands the received words
 * to the Realm store's deleteBanWords.
 */
package com.zalvaza.himabu.interactor

import com.zalvaza.himabu.api.HimabuApi
import com.zalvaza.himabu.api.response.GetBanWordsResponse
import com.zalvaza.himabu.cache.RealmStore
import io.reactivex.Single
import io.realm.RealmObject

class BanWordsRepository(
    private val api: HimabuApi,
    private val dataStore: RealmStore<RealmObject>
) {

    fun fetchBanWords(): Single<GetBanWordsResponse> {
        // retry(10L) resubscribes up to ten times after an error, so at most eleven requests are
        // made before the error propagates.
        return api.getBanWords()
            .retry(10L)
            .doOnSuccess { response -> dataStore.deleteBanWords(response.banWords) }
    }

}

package com.zalvaza.himabu

import com.zalvaza.himabu.api.response.GetUserResponse
import io.reactivex.functions.Consumer

/**
 * Consumer that accepts a GetUserResponse and does nothing with it, dropping the result.
 */
object UserResponseIgnorer : Consumer<GetUserResponse> {
    override fun accept(response: GetUserResponse) {
        // ignore.
    }
}

/*
 * States of one video post attempt: started, uploaded, then success with the response, an upload
 * error, or a failure that keeps the uploaded file name.
 */
package com.zalvaza.himabu.interactor

import com.zalvaza.himabu.api.response.CreatePostResponse

sealed class PostVideoState {
    object Start : PostVideoState()

    object UploadedState : PostVideoState()

    class SuccessState(val response: CreatePostResponse) : PostVideoState()

    class ErrorState(val throwable: Throwable) : PostVideoState()

    class FailedState(val fileName: String, val throwable: Throwable) : PostVideoState()
}

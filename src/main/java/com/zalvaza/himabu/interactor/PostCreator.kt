/*
 * Sends a Post to one of several server calls chosen by its postType and, after any success,
 * records in preferences how often the same text was posted in a row. The generic, group-share and
 * video paths first fetch a server timestamp and sign the request with a key built from the api
 * key, device id, that timestamp and the shared key. Video posts upload the file, then create the
 * post with the returned URL. A map of ReplaySubjects, guarded by synchronized(this), keeps each
 * video post's latest PostVideoState, so a later call with the same post id can retry, reuse or
 * wait on the earlier attempt.
 */
package com.zalvaza.himabu.interactor

import app.imageloader.text.toMD5
import app.media.filePathToImageRequestBody
import com.zalvaza.himabu.AppPreferences
import com.zalvaza.himabu.DeviceInfo
import com.zalvaza.himabu.HimabuConfig
import com.zalvaza.himabu.api.HimabuApi
import com.zalvaza.himabu.api.response.CreatePostResponse
import com.zalvaza.himabu.model.Post
import io.reactivex.Maybe
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Function
import io.reactivex.subjects.ReplaySubject
import io.reactivex.subjects.Subject

class PostCreator(
    private val config: HimabuConfig,
    private val prefs: AppPreferences,
    private val api: HimabuApi,
    private val uploadVideoInteractor: VideoUploader,
    private val device: DeviceInfo
) {
    companion object {
        /**
         * Counter threshold for isRepeatedPostText: after a different text, posting "hi" four
         * times in a row moves the counter 0, 1, 2, 3, and only the fourth post reaches the limit.
         */
        private const val STARTED_TIMES_LIMIT = 3
    }

    /**
     * Keyed by post id; each subject replays only its latest state, and the map is read and
     * changed only inside synchronized(this).
     */
    private val videoStateSubjects = mutableMapOf<Long, ReplaySubject<PostVideoState>>()

    /**
     * Any postType not listed falls to the generic create path; rememberPostText runs only on
     * success, after the switch to the main thread.
     */
    fun createPost(requestPost: Post) = when (requestPost.postType) {
        "repost" -> {
            // A repost needs shareable.post to be non-null, otherwise a NullPointerException is
            // thrown before any request is made.
            api.createRepost(
                requestPost.shareable!!.post!!.id,
                requestPost.text,
                requestPost.groupId,
                requestPost.fontSize,
                requestPost.color
            )
        }

        "shareable_group" -> {
            // A group share needs shareable.group; only text and fontSize are forwarded, not color
            // or groupId.
            createGroupSharePost(
                requestPost.shareable!!.group!!.id,
                requestPost.text,
                requestPost.fontSize
            )
        }

        "video" -> {
            // Video posts go through the path that keeps state per requestPost.id.
            submitVideoPost(requestPost)
        }

        "call" -> {
            requestPost.run {
                // Call posts send no timestamp or signature; a null conferenceCall passes a null
                // call type.
                api.createConferenceCallPost(
                    text,
                    fontSize,
                    color,
                    groupId,
                    conferenceCall?.callType
                )
            }
        }

        else -> {
            // The signature depends on the timestamp the server returns, so the create request is
            // built only after it arrives.
            api.getTimestamp().flatMap { response ->

                val androidId = device.androidId
                val cacheKey = buildCacheKey(androidId, response.time)

                // Each of the nine thumbnail slots is converted from a file path only when
                // present; the video URL slot is null here.
                api.createPost(
                    requestPost.text,
                    requestPost.fontSize,
                    requestPost.color,
                    requestPost.inReplyTo,
                    requestPost.groupId,
                    requestPost.postType,
                    requestPost.mentions?.map { friend -> friend.id },
                    requestPost.survey?.choices?.map { choice -> choice.label },
                    requestPost.attachmentThumbnail?.filePathToImageRequestBody(),
                    requestPost.attachment_2Thumbnail?.filePathToImageRequestBody(),
                    requestPost.attachment_3Thumbnail?.filePathToImageRequestBody(),
                    requestPost.attachment_4Thumbnail?.filePathToImageRequestBody(),
                    requestPost.attachment_5Thumbnail?.filePathToImageRequestBody(),
                    requestPost.attachment_6Thumbnail?.filePathToImageRequestBody(),
                    requestPost.attachment_7Thumbnail?.filePathToImageRequestBody(),
                    requestPost.attachment_8Thumbnail?.filePathToImageRequestBody(),
                    requestPost.attachment_9Thumbnail?.filePathToImageRequestBody(),
                    null,
                    androidId,
                    config.apiKey,
                    response.time,
                    cacheKey
                )
            }.map(PostResponseMapper)
        }
    }.observeOn(AndroidSchedulers.mainThread()).doOnSuccess { rememberPostText(requestPost) }

    private fun submitVideoPost(requestPost: Post): Single<CreatePostResponse> {
        val postId = requestPost.id

        val result = synchronized(this) {

            val stateEmitter = videoStateSubjects[postId]

            // first() throws on an empty videos list, and the first video's URL must be non-null.
            val videoToUpload = requestPost.videos.first().videoUrl!!

            if (stateEmitter == null) {
                val emitter = createVideoStateSubject()

                // The map entry is written only when the returned Single is subscribed, and it is
                // removed on success or dispose, so a result that is never subscribed leaves no
                // entry.
                return@synchronized uploadVideo2(videoToUpload, emitter)
                    .flatMap { videoUrl ->
                        createVideoPost(requestPost, videoUrl, emitter)
                    }
                    .doOnSubscribe { synchronized(this) { videoStateSubjects[postId] = emitter } }
                    .doOnSuccess { removeVideoState(postId) }
                    .doOnDispose {
                        removeVideoState(postId)
                        emitter.onComplete()
                    }
            } else {
                // Resume, retry or reuse the earlier attempt depending on its last state
                when (val state = stateEmitter.value!!) {
                    is PostVideoState.ErrorState -> {
                        // The upload itself failed, so both upload and post creation are redone on
                        // a fresh subject that replaces the old one.
                        val emitter = createVideoStateSubject()

                        videoStateSubjects[postId] = emitter

                        return@synchronized uploadVideo2(videoToUpload, emitter)
                            .flatMap { videoUrl ->
                                createVideoPost(requestPost, videoUrl, emitter)
                            }
                            .doOnSuccess { removeVideoState(postId) }
                    }
                    is PostVideoState.FailedState -> {
                        // The upload succeeded but post creation failed, so only creation is
                        // retried, with the stored uploaded URL.
                        val emitter = createVideoStateSubject()

                        videoStateSubjects[postId] = emitter

                        return@synchronized createVideoPost(
                                requestPost,
                                state.fileName,
                                emitter
                            )
                            .doOnSuccess { removeVideoState(postId) }
                    }
                    is PostVideoState.SuccessState -> {
                        // A finished attempt whose entry is still in the map returns the cached
                        // response without any request.
                        return@synchronized Single.just(state.response)
                    }
                    PostVideoState.Start, PostVideoState.UploadedState -> {
                        // The attempt is still running, so this waits on its subject; it emits the
                        // success response when the subject completes, or fails with
                        // NoSuchElementException if the subject ended in an error or failed state.
                        return@synchronized stateEmitter
                            .filter { state -> state is PostVideoState.SuccessState }
                            .map { state -> (state as PostVideoState.SuccessState).response }
                            .lastOrError()
                    }
                }
            }
        }

        return result
    }

    private fun rememberPostText(requestPost: Post) {
        // A null text throws; empty text leaves the stored text and counter unchanged.
        val newText = requestPost.text!!

        if (newText.isEmpty()) return

        val lastText = prefs.lastPostText

        prefs.lastPostText = newText

        // Identical consecutive text increments the counter, and any different text resets it to
        // 0.
        if (newText == lastText) {
            prefs.samePostTextLimitCount = prefs.samePostTextLimitCount + 1
        } else {
            prefs.samePostTextLimitCount = 0
        }
    }

    /**
     * True only when postText equals the last stored text and the counter has reached
     * STARTED_TIMES_LIMIT.
     */
    fun isRepeatedPostText(postText: String): Boolean {
        val lastText = prefs.lastPostText

        if (lastText != postText) return false

        return prefs.samePostTextLimitCount >= STARTED_TIMES_LIMIT
    }

    private fun createGroupSharePost(
        groupId: Long,
        text: String?,
        fontSize: Int
    ): Single<CreatePostResponse> {
        // Shares the group with shareable type "Group", signed the same way as the generic path.
        return api.getTimestamp().flatMap { response ->
            val androidId = device.androidId
            api.createSharePost(
                shareableType = "Group",
                shareableId = groupId,
                text = text,
                fontSize = fontSize,
                uuid = androidId,
                apiKey = config.apiKey,
                timestamp = response.time,
                signedInfo = buildCacheKey(androidId, response.time)
            )
        }.map(PostResponseMapper)
    }

    private object PostResponseMapper : Function<Post, CreatePostResponse> {
        override fun apply(t: Post) = CreatePostResponse(post = t)
    }

    /**
     * Returns the removed subject, or null if there was no entry.
     */
    private fun removeVideoState(postId: Long): ReplaySubject<PostVideoState>? {
        return synchronized(this) {
            videoStateSubjects.remove(postId)
        }
    }

    private fun uploadVideo2(
        videoToUpload: String,
        emitter: Subject<PostVideoState>
    ): Single<String> {

        // Success pushes UploadedState; an error pushes ErrorState and completes the subject so
        // anyone waiting sees it end, while the error still reaches the caller.
        return uploadVideoInteractor
            .uploadVideo3(videoToUpload)
            .doOnSuccess { emitter.onNext(PostVideoState.UploadedState) }
            .doOnError { error ->
                emitter.onNext(PostVideoState.ErrorState(error))

                emitter.onComplete()
            }

    }

    private fun createVideoPost(
        requestPost: Post,
        videoUrl: String,
        emitter: Subject<PostVideoState>
    ): Single<CreatePostResponse> {
        // Sends no thumbnails and puts the uploaded URL in the video slot; the outcome is pushed
        // to the emitter as SuccessState, or as FailedState with that URL, and the emitter is then
        // completed.
        return api.getTimestamp().flatMap { response ->

            val androidId = device.androidId
            val cacheKey = buildCacheKey(androidId, response.time)

            api.createPost(
                requestPost.text,
                requestPost.fontSize,
                requestPost.color,
                requestPost.inReplyTo,
                requestPost.groupId,
                requestPost.postType,
                requestPost.mentions?.map { friend -> friend.id },
                null, null, null, null, null, null, null, null, null, null,
                videoUrl,
                androidId,
                config.apiKey,
                response.time,
                cacheKey
            )
        }
            .map(PostResponseMapper)
            .doOnSuccess {
                emitter.onNext(PostVideoState.SuccessState(it))

                emitter.onComplete()
            }
            .doOnError {
                emitter.onNext(PostVideoState.FailedState(videoUrl, it))

                emitter.onComplete()
            }
    }

    private fun createVideoStateSubject(): ReplaySubject<PostVideoState> {
        // With size 1, late subscribers and value see only the newest state; pushing Start means
        // value is never null.
        return ReplaySubject.createWithSize<PostVideoState>(1).also { it.onNext(PostVideoState.Start) }
    }

    private object PostSingleWrapper : Function<Post, Single<CreatePostResponse>> {
        override fun apply(t: Post) = Single.just(CreatePostResponse(post = t))
    }

    private object PostSingleMapper : Function<Post, Maybe<CreatePostResponse>> {
        override fun apply(t: Post) = Maybe.just(CreatePostResponse(post = t))
    }

    // Request signature: MD5 of api key, device id, server timestamp and shared key
    private fun buildCacheKey(androidId: String, userTimestamp: Long): String {
        // The timestamp is appended as its decimal text, between the device id and the shared key.
        return config.apiKey.plus(androidId).plus(userTimestamp).plus(config.sharedKey).toMD5()
    }
}

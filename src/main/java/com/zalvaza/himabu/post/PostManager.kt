/*
 * Tracks posts that are still being sent, creates each one through PostCreator, and reports every
 * step as a PostEvent on the events subject. sendPost queues the post, or flags a retry, then runs
 * the creation on the io scheduler and handles the result on the main thread. On success it copies
 * the server's values into the post, plays a sound, records the color and analytics, and removes
 * the post. On failure it flags the post and emits PostFailed.
 */
package com.zalvaza.himabu.post

import android.annotation.SuppressLint
import com.zalvaza.himabu.HimabuConfig
import com.zalvaza.himabu.AppPreferences
import com.zalvaza.himabu.analytic.AnalyticsManager
import com.zalvaza.himabu.interactor.PostCreator
import com.zalvaza.himabu.model.Post
import com.zalvaza.himabu.util.SoundPlayer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject

class PostManager(
    private val postInteractor: PostCreator,
    private val prefs: AppPreferences,
    private val effectSoundsManager: SoundPlayer,
    private val analytics: AnalyticsManager,
    config: HimabuConfig
) {

    private val posts = mutableListOf<Post>()
    /**
     * Hiding the same post twice has no extra effect, because this is a set and lookups use Post
     * equality.
     */
    private val hiddenPosts = mutableSetOf<Post>()
    /**
     * Subscribers receive only events emitted after they subscribe; earlier events are not
     * replayed.
     */
    val events: PublishSubject<PostEvent> = PublishSubject.create()

    /**
     * Each greeting is chosen once, at construction, from the configured server type.
     */
    val welcomeTextWithTag = when (config.serverType) {
        HimabuConfig.ServerType.JP -> "ひま部に入部しました。よろしくお願いします！\n#初めての投稿"
        HimabuConfig.ServerType.THAI -> "เข้าร่วม himabu แล้ว ยินดีที่ได้รู้จักนะ!\n#โพสต์แรก"
    }
    val firstPostTitle = when (config.serverType) {
        HimabuConfig.ServerType.JP -> "初めての投稿"
        HimabuConfig.ServerType.THAI -> "โพสต์แรก"
    }
    val welcomeText = when (config.serverType) {
        HimabuConfig.ServerType.JP -> "ひま部に入部しました。\nよろしくお願いします！"
        HimabuConfig.ServerType.THAI -> "เข้าร่วม himabu แล้ว\nยินดีที่ได้รู้จักนะ！"
    }

    /**
     * True only when reportedCount is at least 3 and the post is not hidden; for example,
     * reportedCount 2 gives false.
     */
    fun isReportedMessageVisible(post: Post) = post.reportedCount >= 3 && !hiddenPosts.contains(post)

    fun hidePost(post: Post) {
        hiddenPosts += post
    }

    fun removePost(requestPost: Post) {
        posts -= requestPost
        events.onNext(PostEvent.PostRemoved(requestPost))
    }

    /**
     * A null groupId matches only posts whose groupId is also null.
     */
    fun getPostsByGroup(groupId: Long?) = posts.filter { it.groupId == groupId }

    @SuppressLint("CheckResult")
    fun sendPost(requestPost: Post, isRetry: Boolean = false) {
        // A retry does not add the post again; it finds the queued copy by id and clears its
        // failure flag.
        if (isRetry) {
            val post = posts.firstOrNull { it.id == requestPost.id }
            post?.isFailToSend = false
            events.onNext(PostEvent.PostRetried(requestPost))
        } else {
            posts.add(0, requestPost)
            events.onNext(PostEvent.PostQueued(requestPost))
        }
        postInteractor.createPost(requestPost)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                // A response without a post is handled the same way as an error from the call.
                if (it.post == null) {
                    requestPost.isFailToSend = true
                    events.onNext(PostEvent.PostFailed(requestPost, IllegalStateException("post is null")))
                } else {
                    // The server's values are copied into the request object, so listeners to
                    // later events can read them.
                    requestPost.id = it.post.id
                    requestPost.conversationId = it.post.conversationId
                    requestPost.createdAt = it.post.createdAt

                    val soundEffect = when (requestPost.postType) {
                        "youtube" -> SoundPlayer.SoundEffect.PostYoutube
                        "repost" -> SoundPlayer.SoundEffect.PostRepost
                        "survey" -> SoundPlayer.SoundEffect.PostSurvey
                        else -> SoundPlayer.SoundEffect.SendPost
                    }
                    effectSoundsManager.play(soundEffect)
                    // Only a color index that falls within Post.TEXT_COLORS is saved as the last
                    // color used.
                    if (requestPost.color < Post.TEXT_COLORS.size) {
                        prefs.lastPostedTextColor = requestPost.color
                    }
                    analytics.trackPostCreated(requestPost)
                    // Subscribers see PostRemoved before PostSent for the same post.
                    removePost(requestPost)
                    events.onNext(PostEvent.PostSent(requestPost))
                }
            }, {
                requestPost.isFailToSend = true
                events.onNext(PostEvent.PostFailed(requestPost, it))
            })
    }

    sealed class PostEvent(val post: Post) {

        class PostQueued(post: Post) : PostEvent(post)

        class PostRemoved(post: Post) : PostEvent(post)

        class PostRetried(post: Post) : PostEvent(post)

        class PostFailed(post: Post, val throwable: Throwable) : PostEvent(post)

        class PostSent(post: Post) : PostEvent(post)

    }

}

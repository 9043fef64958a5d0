/*
 * Opens a post's conversation, its related posts, its reposts or a fixed set of posts, depending
 * on which extras the launching intent carries. The companion builds those intents, and onCreate
 * reads them back by the same keys. When a single Post is needed, onCreate fetches it through the
 * api on an io thread and hands it to showFragment on the main thread. showFragment is the one
 * place a fragment enters the container.
 */
package com.zalvaza.himabu.post.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.bralevio.himabuThai.R
import com.zalvaza.himabu.api.error.ServerError
import com.zalvaza.himabu.base2.BaseActivity
import com.zalvaza.himabu.model.Post
import com.zalvaza.himabu.post.fragment.PopularPostsFragment
import com.zalvaza.himabu.post.fragment.PostRelateFragment
import com.zalvaza.himabu.post.fragment.RepostListFragment
import com.zalvaza.himabu.post.timeline.TimelineFragment
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class ConversationActivity : BaseActivity() {
    companion object Launcher {
        /**
         * The two flags are stored independently; if both are true, showFragment picks the related
         * view.
         */
        fun buildIntent(
            context: Context,
            postId: Long,
            onlyRelated: Boolean = false,
            onlyRepost: Boolean = false
        ): Intent {
            return Intent(context, ConversationActivity::class.java)
                .putExtra("post_id", postId)
                .putExtra("only_related", onlyRelated)
                .putExtra("only_repost", onlyRepost)
        }

        fun start(context: Context, postId: Long, onlyRelated: Boolean = false, onlyRepost: Boolean = false) {
            context.startActivity(buildIntent(context, postId, onlyRelated, onlyRepost))
        }

        /**
         * group_id is written only when given, so onCreate reads it back as 0 and turns any value
         * not above 0 into null.
         */
        fun buildConversationIntent(context: Context, conversationId: Long, groupId: Long? = null): Intent {
            val intent = Intent(context, ConversationActivity::class.java)
                .putExtra("conversation_id", conversationId)
            if (groupId != null) {
                intent.putExtra("group_id", groupId)
            }
            return intent
        }

        /**
         * The ids are stored as a long array because an intent extra cannot hold a List<Long>. A
         * non-empty list overrides every other extra in onCreate.
         */
        fun buildPostsIntent(context: Context, postIds: List<Long>): Intent {
            return Intent(context, ConversationActivity::class.java)
                .putExtra("post_ids", postIds.toLongArray())
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_container)
        setTitle("")
        // A missing array and an empty one both fall through to the single-post path.
        val postIds = intent.getLongArrayExtra("post_ids")?.toList() ?: emptyList()
        if (postIds.isNotEmpty()) {
            showFragment(null, postIds, false, false)
        } else {
            // 0 marks an absent post_id and sends the flow to the conversation lookup. For
            // example, an intent from buildConversationIntent(ctx, 42) has no post_id, so
            // conversation 42 is fetched.
            val postId = intent.getLongExtra("post_id", 0)
            val onlyRelated = intent.getBooleanExtra("only_related", false)
            val onlyRepost = intent.getBooleanExtra("only_repost", false)
            // Without a post id the first post of the conversation is loaded
            val post = if (postId == 0L) {
                val conversationId = intent.getLongExtra("conversation_id", 0)
                val groupId = intent.getLongExtra("group_id", 0)
                api.getConversation(conversationId, if (groupId > 0) groupId else null)
                    .map { it.posts.first() }
            } else {
                api.getPost(postId)
                    .map { it.post }
            }
            addDisposable(post
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    showFragment(it, null, onlyRelated, onlyRepost)
                }, {
                    // A missing post still opens the chosen fragment, with a null post, instead of
                    // an error dialog; any other failure shows the dialog.
                    if (ServerError.getErrorType(it) == ServerError.NotFound) {
                        showFragment(null, null, onlyRelated, onlyRepost)
                    } else {
                        showErrorDialog(it)
                    }
                }))
        }
    }

    private fun showFragment(post: Post?, postIds: List<Long>?, onlyRelated: Boolean, onlyRepost: Boolean) {
        // The branch order sets precedence: post ids first, then related, then reposts, otherwise
        // the timeline.
        val fragment = when {
            postIds != null -> PopularPostsFragment.newInstance(postIds)
            onlyRelated -> PostRelateFragment.newInstance(post)
            onlyRepost -> RepostListFragment.newInstance(post)
            else -> TimelineFragment.newInstance(post, 3)
        }
        // Using replace rather than add keeps at most one fragment in the container.
        supportFragmentManager.beginTransaction()
            .replace(R.id.container, fragment, "fragment")
            .commit()
    }
}

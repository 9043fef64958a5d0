/*
 * Shows a popup under a tapped view describing the post that a given post replies to. With at most
 * one mention it shows a single user card with name, status, relative time and avatar. With more,
 * it shows a horizontal list of users and a summary line instead. Only one popup is held in a
 * field, so each call closes the previous one. Tapping the popup opens the conversation and closes
 * it. On Lollipop and later the content appears with a circular reveal.
 */
package com.zalvaza.himabu.post.viewholder

import android.content.Context
import android.os.Build
import android.view.View
import android.view.ViewAnimationUtils
import android.widget.ImageView
import android.widget.PopupWindow
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bralevio.himabuThai.R
import com.zalvaza.himabu.ViewIdResources
import com.zalvaza.himabu.account.AccountManager
import com.zalvaza.himabu.format.buildUserStatus
import com.zalvaza.himabu.format.nameAndBadge
import com.zalvaza.himabu.model.Post
import com.zalvaza.himabu.navigation.Navigator
import com.zalvaza.himabu.post.activity.ConversationActivity
import com.zalvaza.himabu.post.d.MentionUserHolder
import com.zalvaza.himabu.school.SchoolTypeConfig
import com.zalvaza.himabu.util.loadUserAvatar
import jp.bralevio.android.utils.view.BindingAdapter
import jp.bralevio.android.utils.view.screenSize
import app.qr.util.TimeFormat

class ReplyInfoPopup(
        private val navigator: Navigator,
        private val account: AccountManager,
        private val schoolSystem: SchoolTypeConfig,
        private val context: Context
) {
    /**
     * The popup last shown; null until the first successful show. It is kept so the next call or a
     * tap can dismiss it.
     */
    private var popupWindow: PopupWindow? = null

    fun showReplyPopup(parentPost: Post, fromView: View) {
        // Dismissing happens before the early returns, so an old popup closes even when no new one
        // is built.
        popupWindow?.dismiss()
        // No popup is built when the post is not a reply or the replied-to post has no user.
        val inReplyTo = parentPost.inReplyToPost ?: return
        val user = inReplyTo.user ?: return
        val popupView = View.inflate(context, R.layout.part_post_reply_info, null)
        val textView = popupView.findViewById<TextView>(ViewIdResources.textText)
        val mentions = parentPost.mentions
        val mentionAmount = mentions?.size ?: 0
        // Null mentions count as 0, so zero or one mention both take the single-card path.
        val multipleMentions = mentionAmount > 1
        popupView.findViewById<RelativeLayout>(ViewIdResources.viewUserInfo).visibility =
            if (multipleMentions) View.GONE else View.VISIBLE
        val mentionsRecycler = popupView.findViewById<RecyclerView>(ViewIdResources.recyclerMentions)
        mentionsRecycler.visibility = if (multipleMentions) View.VISIBLE else View.GONE
        if (multipleMentions) {
            mentionsRecycler.layoutManager = LinearLayoutManager(
                mentionsRecycler.context,
                LinearLayoutManager.HORIZONTAL,
                false
            )
            mentionsRecycler.setHasFixedSize(true)
            val adapter = BindingAdapter {
                MentionUserHolder({ user -> navigator.openUserProfile(user) }, RejectAllUsers)
            }
            adapter.setItems(
                listOf(user) + (parentPost.mentions ?: emptyList()).filterNot { it.id == user.id }
            )
            mentionsRecycler.adapter = adapter
        }
        // The summary text is always shown for multiple mentions; otherwise the reply text shows
        // only when it is not blank.
        val showText = multipleMentions || inReplyTo.text.orEmpty().isNotBlank()
        textView.visibility = if (showText) View.VISIBLE else View.GONE
        textView.text = if (multipleMentions) {
            textView.context.getString(
                R.string.post_talk_with_other_amount_people,
                user.nickname,
                mentionAmount - 1
            )
        } else {
            inReplyTo.text
        }
        // The card fields are filled only in single mode, since the card layout is hidden
        // otherwise.
        if (multipleMentions.not()) {
            popupView.findViewById<TextView>(ViewIdResources.textName).text = user.nameAndBadge(context)
            popupView.findViewById<TextView>(ViewIdResources.textStatus).text = buildUserStatus(
                context.resources,
                account.currentUser,
                schoolSystem,
                user.schoolType(),
                user.schoolGrade(),
                user.prefecture
            )
            popupView.findViewById<TextView>(ViewIdResources.textTime).text = TimeFormat.formatRelative(
                inReplyTo.createdAt
            )
            val profileImage = popupView.findViewById<ImageView>(ViewIdResources.imageProfileIcon)
            profileImage.loadUserAvatar(user)
            profileImage.setOnClickListener { navigator.openUserProfile(user) }
        }
        popupView.setOnClickListener {
            // A tap anywhere on the popup opens the conversation for the replying post, not the
            // replied-to one.
            ConversationActivity.start(context, parentPost.id, true)
            popupWindow?.dismiss()
        }
        // A new PopupWindow is created on each call rather than reusing the old instance.
        popupWindow = PopupWindow(context)
            .apply {
                isOutsideTouchable = true
                setBackgroundDrawable(null)
                contentView = popupView
            }
        // The popup is anchored directly below fromView.
        popupWindow?.showAsDropDown(fromView)
        // createCircularReveal exists only from API 21, so older devices show the popup without
        // animation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            animateReveal(popupView)
        }
    }

    /**
     * Runs the reveal at the target's first layout, when it has a size. The listener removes
     * itself so the animation plays once.
     */
    private fun animateReveal(target: View) {
        target.addOnLayoutChangeListener(
            object : View.OnLayoutChangeListener {
                override fun onLayoutChange(
                    v: View,
                    left: Int,
                    top: Int,
                    right: Int,
                    bottom: Int,
                    oldLeft: Int,
                    oldTop: Int,
                    oldRight: Int,
                    oldBottom: Int
                ) {
                    target.removeOnLayoutChangeListener(this)
                    target.visibility = View.INVISIBLE
                    // The circle grows from the view's top-left corner, radius 0 to the screen
                    // width, over 300 ms.
                    ViewAnimationUtils.createCircularReveal(target, 0, 0, 0f, context.screenSize.x.toFloat())
                        .apply {
                            duration = 300L
                            target.visibility = View.VISIBLE
                        }.start()
                }
            }
        )
    }
}

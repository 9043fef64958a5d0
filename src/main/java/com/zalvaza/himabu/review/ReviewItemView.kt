/*
 * A list item binding that renders one Review with a chosen user's nickname, avatar and school
 * status, the comment, and accept, reply and edit buttons. selectUser makes the choice for both
 * binding and click handling: the review's user when isMyReview is set, otherwise the reviewer.
 * onAttach registers the listeners once, and they read currentItem only when fired, so they act on
 * whatever review is bound at that moment. bindItem only sets content and visibility.
 */
package com.zalvaza.himabu.review

import android.view.View
import com.bralevio.himabuThai.R
import com.zalvaza.himabu.format.getColor
import com.zalvaza.himabu.format.buildUserStatus
import com.zalvaza.himabu.model.Review
import com.zalvaza.himabu.model.realm.User
import com.zalvaza.himabu.school.SchoolTypeConfig
import com.zalvaza.himabu.util.loadUserAvatar
import jp.bralevio.android.utils.view.ItemBinding
import kotlinx.android.synthetic.main.item_review.*
import app.imageloader.drawable.RoundedBackgroundDrawable as BorderDrawable

class ReviewItemView(
    private val schoolSystem: SchoolTypeConfig,
    private val user: User?,
    private val canApprove: Boolean,
    private val canLongPress: Boolean,
    private val showReply: Boolean,
    private val isMyReview: Boolean,
    private val onReviewApprove: (Review) -> Unit,
    private val onReviewDelete: (Review) -> Unit,
    private val onItemClick: (User) -> Unit,
    private val onReplyClick: (User) -> Unit,
    private val onEditClick: (Review) -> Unit
) : ItemBinding<Review>(R.layout.item_review) {

    override fun onAttach() {
        itemView.bindClick {
            selectUser(currentItem)?.let { onItemClick(it) }
        }
        buttonEdit.background = BorderDrawable(resources, R.color.transparent,
            R.color.border, strokeWidth = 1f, cornerRadius = 5f)
        buttonAccept.bindClick(onReviewApprove)
        buttonReply.bindClick {
            selectUser(currentItem)?.let { onReplyClick(it) }
        }
        buttonEdit.bindClick(onEditClick)

        // The long-press listener is registered only when canLongPress is true. It returns true
        // after requesting deletion of the current review, which consumes the event.
        if (canLongPress) {
            itemView.setOnLongClickListener {
                onReviewDelete(currentItem)
                true
            }
        }
    }

    /**
     * Returns null when the review is null or when the chosen side has no user.
     */
    private fun selectUser(review: Review?): User? {
        return if (isMyReview) {
            review?.user
        } else {
            review?.reviewer
        }
    }

    override fun bindItem(item: Review) {
        // With no user to show, the user views are cleared and reply is hidden before binding stops.
        val targetUser = selectUser(item)
        if (targetUser == null) {
            textNickname.text = null
            imageAvatar.setImageDrawable(null)
            textStatus.text = null
            textContent.text = item.comment
            buttonAccept.visibility = if (canApprove) View.VISIBLE else View.GONE
            buttonReply.visibility = View.GONE
            buttonEdit.visibility = if (isMyReview) View.VISIBLE else View.GONE
            return
        }
        textNickname.text = if (isMyReview) {
            context.getString(R.string.review_to, targetUser.nickname)
        } else {
            context.getString(R.string.review_from, targetUser.nickname)
        }
        imageAvatar.loadUserAvatar(targetUser)
        // The status is built from the viewing user, which may be null, and the target's school
        // type, grade and prefecture. Its text color comes from that school type.
        textStatus.text = buildUserStatus(resources, user, schoolSystem,
            targetUser.schoolType(), targetUser.schoolGrade(), targetUser.prefecture)
        textStatus.setTextColor(targetUser.schoolType().getColor(context))
        textContent.text = item.comment
        buttonAccept.visibility = if (canApprove) View.VISIBLE else View.GONE
        // Reply is shown only when showReply is true and the review is not mutual, so showReply
        // true with mutualReview true hides it.
        buttonReply.visibility = if (showReply && !item.mutualReview) View.VISIBLE else View.GONE
        buttonEdit.visibility = if (isMyReview) View.VISIBLE else View.GONE
    }

    override fun matches(item: Any) = item is Review
}

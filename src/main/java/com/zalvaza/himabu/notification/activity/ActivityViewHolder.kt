/*
 * Binds one Activity to a row built from R.layout.item_activity. bindItem sets the relative time,
 * resets the icon view, and lets createBackground and setTypeIcon style it by the activity type
 * string. It then picks up to five users to show as avatars, and buildMessage turns the type and a
 * count into the row text with a bold span. Row views are looked up by id on every bind, except
 * the five avatar slots, which are found once. Clicks go to the onItemClick lambda given at
 * construction.
 */
package com.zalvaza.himabu.notification.activity

import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.text.style.StyleSpan
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import app.imageloader.DefaultImageLoader
import app.imageloader.drawable.RoundedBackgroundDrawable
import app.imageloader.text.setTextSpan as applySpans
import app.qr.util.TimeFormat
import com.bralevio.himabuThai.R
import com.zalvaza.himabu.ViewIdResources
import com.zalvaza.himabu.model.Activity
import com.zalvaza.himabu.model.realm.User
import com.zalvaza.himabu.util.loadUserAvatar
import jp.bralevio.android.utils.view.ItemBinding
import jp.bralevio.android.utils.view.getTintedDrawable
import jp.bralevio.android.utils.view.lazyNone

/**
 * imageLoader is used here only to clear the icon view; onItemClick is handed to bindClick again
 * on every bind.
 */
class ActivityViewHolder(
    private val imageLoader: DefaultImageLoader,
    private val onItemClick: (Activity) -> Unit
) : ItemBinding<Activity>(R.layout.item_activity) {

    /**
     * The slot order matters: slot n shows the user at index n of the chosen users list.
     */
    private val imageViews: List<ImageView> by lazyNone {
        listOf<ImageView>(
            itemView.findViewById(ViewIdResources.imageView1),
            itemView.findViewById(ViewIdResources.imageView2),
            itemView.findViewById(ViewIdResources.imageView3),
            itemView.findViewById(ViewIdResources.imageView4),
            itemView.findViewById(ViewIdResources.imageView5)
        )
    }

    override fun matches(item: Any) = item is Activity

    override fun bindItem(item: Activity) {
        itemView.findViewById<TextView>(ViewIdResources.time).text = TimeFormat.formatRelative(item.createdAt)
        // The icon view is reused across bound items, so whatever the loader holds for it is
        // cleared before this item's background and icon are set.
        imageLoader.clear(itemView.findViewById(ViewIdResources.imageProfileIcon))
        itemView.findViewById<ImageView>(ViewIdResources.imageProfileIcon).background = createBackground(item)
        setTypeIcon(item)

        // Only follow and like carry a user list: follow uses followers, like uses the likers of
        // the target post. Any other type, or a null list or post, gives an empty list, which
        // hides every avatar slot.
        val users = when (item.type) {
            "follow" -> item.followers
            "like" -> item.toPost?.likers
            else -> null
        } ?: emptyList<User>()
        // today_news counts the referenced posts instead of the users
        val itemCount = if (item.type == "today_news") {
            // A null id list counts as 0, which buildMessage treats like a single item.
            item.fromPostIds?.size ?: 0
        } else {
            users.size
        }
        itemView.findViewById<TextView>(ViewIdResources.message).text = buildMessage(item, itemCount)

        // All five slots are visited so none keeps a previous item's avatar. With three likers,
        // slots 0 to 2 show avatars and slots 3 and 4 are GONE. With seven, all seven still count
        // in the message, but only the first five appear.
        imageViews.forEachIndexed { index, imageView ->
            val userAt = users.getOrNull(index)
            imageView.loadUserAvatar(userAt)
            imageView.visibility = if (userAt != null) View.VISIBLE else View.GONE
        }

        itemView.bindClick(onItemClick)
    }

    /**
     * The three id_check types get a single status colour. Every other type gets R.color.surface
     * with R.color.divider as a second colour.
     */
    private fun createBackground(activity: Activity): Drawable {
        return when (activity.type) {
            "id_check_failed" -> {
                RoundedBackgroundDrawable(resources, R.color.id_card_check_bg_status_failed_red)
            }

            "id_check_checking" -> {
                RoundedBackgroundDrawable(resources, R.color.id_card_check_bg_status_checking)
            }

            "id_check_success" -> {
                RoundedBackgroundDrawable(resources, R.color.id_card_check_bg_status_success)
            }
            else -> {
                RoundedBackgroundDrawable(resources, R.color.surface, R.color.divider)
            }
        }
    }

    private fun setTypeIcon(activity: Activity) {
        // Types not listed here fall to the blue group icon, including all group_* types and
        // unknown strings.
        when (activity.type) {
            "follow_request",
            "follow",
            "follow_accepted" -> {
                setProfileIcon(R.drawable.ic_user_star, R.color.ic_orange)
            }
            "conference_call_invite" -> {
                // The icon's video or voice choice reads the isVideo flag. buildMessage instead
                // compares callType, so the icon and the text are decided separately.
                val isVideo = activity.fromPost?.conferenceCall?.isVideo == true
                setProfileIcon(
                    if (isVideo) R.drawable.ic_video else R.drawable.ic_call,
                    if (isVideo) R.color.ic_blue else R.color.ic_green
                )
            }
            "id_check_failed",
            "id_check_checking",
            "id_check_success" -> {
                setProfileIcon(R.drawable.ic_id_card_check, R.color.ic_1_on_dark)
            }
            "popular_post" -> {
                setProfileIcon(R.drawable.ic_star, R.color.ic_yellow)
            }
            "today_news" -> {
                setProfileIcon(R.drawable.ic_megaphone2, R.color.ic_dark_purple)
            }
            "review_pending" -> {
                setProfileIcon(R.drawable.ic_mail, R.color.ic_light_green)
            }
            "profile_screenshot",
            "repost",
            "reply" -> {
                // These types show the acting user's avatar in the icon slot instead of a tinted
                // drawable.
                itemView.findViewById<ImageView>(ViewIdResources.imageProfileIcon).loadUserAvatar(activity.user)
            }

            "like" -> {
                setProfileIcon(R.drawable.ic_heart, R.color.ic_red)}
            else -> setProfileIcon(R.drawable.ic_group, R.color.ic_blue)
        }
    }

    private fun setProfileIcon(@DrawableRes iconRes: Int, @ColorRes tintRes: Int) {
        itemView.findViewById<ImageView>(ViewIdResources.imageProfileIcon)
            .setImageDrawable(getTintedDrawable(context, iconRes, tintRes))
    }

    /**
     * count chooses between singular and plural strings, and plural strings receive count minus
     * one. For example, follow with 3 followers gives isOnlyAnMember false and additionalMember 2,
     * so activity_follows is formatted with the nickname and 2. A count of 0 or 1 uses the
     * singular string.
     */
    private fun buildMessage(activity: Activity, count: Int): CharSequence {
        val isOnlyAnMember = count <= 1
        val additionalMember = count - 1
        val inGroup = activity.group != null
        val groupName = activity.group?.topic
        // A missing user or nickname leaves an empty name in the formatted string.
        val userName = activity.user?.nickname.orEmpty()
        // repost and reply switch wording only on whether a group is attached. An unrecognised
        // type yields an empty message, which is still passed on to be styled.
        val message = when (activity.type) {
            "follow" -> {
                if (isOnlyAnMember)
                    context.getString(R.string.activity_follow, userName)
                else
                    context.getString(R.string.activity_follows, userName, additionalMember)
            }
            "like" -> {
                if (isOnlyAnMember)
                    context.getString(R.string.activity_likepost, userName)
                else
                    context.getString(R.string.activity_likeposts, userName, additionalMember)
            }
            "repost" -> {
                if (inGroup)
                    context.getString(R.string.activity_group_repost, userName)
                else
                    context.getString(R.string.activity_repost, userName)
            }
            "reply" -> {
                if (inGroup)
                    context.getString(R.string.activity_group_reply, userName)
                else
                    context.getString(R.string.activity_reply, userName)
            }
            "profile_screenshot" -> {
                context.getString(R.string.activity_screenshot, userName)
            }
            "review_pending" -> {
                if (isOnlyAnMember)
                    context.getString(R.string.activity_review, userName)
                else
                    context.getString(R.string.activity_reviews, userName, additionalMember)
            }
            "id_check_failed" -> {
                context.getString(R.string.activity_id_card_check_failed)
            }
            "id_check_checking" -> {
                context.getString(R.string.activity_id_card_check_checking)
            }
            "id_check_success" -> {
                context.getString(R.string.activity_id_card_check_success)
            }
            "follow_request" -> {
                if (isOnlyAnMember)
                    context.getString(R.string.activity_follow_request, userName)
                else
                    context.getString(R.string.activity_follow_requests, userName, additionalMember)
            }
            "follow_accepted" -> {
                context.getString(R.string.activity_follow_accept, userName)
            }
            "conference_call_invite" -> {
                // A callType equal to "vdo" selects the video-call wording. Any other value, or a
                // missing post or call, selects the voice wording.
                val isVideoCall = activity.fromPost?.conferenceCall?.callType == "vdo"
                if (isVideoCall)
                    context.getString(R.string.activity_video_call_invite, userName)
                else
                    context.getString(R.string.activity_call_invite, userName)
            }
            "group_created" -> {
                context.getString(R.string.activity_group_created, userName, groupName)
            }
            "group_invite" -> {
                context.getString(R.string.activity_group_invited, userName, groupName)
            }
            "group_accepted" -> {
                context.getString(R.string.activity_group_accepted, groupName)
            }
            "group_promote" -> {
                context.getString(R.string.activity_group_promote, userName, groupName)
            }
            "group_request" -> {
                context.getString(R.string.activity_group_request, groupName)
            }
            "popular_post" -> {
                context.getString(R.string.activity_popular_post, userName)
            }
            "today_news" -> {
                // today_news reaches this branch with the count of fromPostIds, so a null or
                // single-entry list uses the singular string.
                if (isOnlyAnMember)
                    context.getString(R.string.activity_popular_post, userName)
                else
                    context.getString(R.string.activity_popular_posts, userName, additionalMember)
            }
            "group_ownership" -> {
                context.getString(R.string.activity_group_ownership, groupName)
            }
            else -> ""
        }
        // The built text, empty or not, is given a single bold StyleSpan through the aliased
        // setTextSpan helper.
        return message.applySpans(listOf(StyleSpan(Typeface.BOLD)))
    }
}

package com.zalvaza.himabu.group.viewholder

import android.graphics.drawable.GradientDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.DrawableRes
import app.imageloader.DefaultImageLoader
import app.imageloader.drawable.RoundedIconDrawable
import app.qr.util.TimeFormat
import com.bralevio.himabuThai.R
import com.zalvaza.himabu.base.BindableViewHolder
import com.zalvaza.himabu.format.GroupLimitationText
import com.zalvaza.himabu.model.Group
import com.zalvaza.himabu.model.realm.GroupCategory
import com.zalvaza.himabu.util.loadUserAvatar
import jp.bralevio.android.utils.view.ScalableImageTextView
import jp.bralevio.android.utils.view.dpToPx
import jp.bralevio.android.utils.view.getTintedDrawable
import jp.bralevio.android.utils.view.onThrottledClick as setOnThrottledClickListener

class GroupViewHolder(
    parent: ViewGroup,
    private val imageLoader: DefaultImageLoader,
    private var smallIcons: Boolean,
    private var categories: List<GroupCategory>,
    private val onProfileClick: (Group) -> Unit,
    private val onGroupClick: (Group) -> Unit,
    private val onPopupClick: (Group) -> Unit,
    private val onCleanUnreadClick: (Group) -> Unit,
) :
    BindableViewHolder<Group>(
        R.layout.item_group,
        parent
    ) {
    private val categoryColorDrawable = GradientDrawable()

    init {
        val postCountTextView =
            containerView.findViewById<TextView>(R.id.post_count)
        postCountTextView.applyIcon(R.drawable.ic_chat)

        val memberCountTextView =
            containerView.findViewById<TextView>(R.id.member_count)
        memberCountTextView.applyIcon(R.drawable.ic_user)
        val limitationTextView: TextView = containerView.findViewById(R.id.limitationText)
        val drawable = RoundedIconDrawable(
            context.getTintedDrawable(R.drawable.ic_lock, R.color.ic_blue),
            0.6f
        )
        limitationTextView.setCompoundDrawablesWithIntrinsicBounds(
            drawable,
            null,
            null,
            null
        )
        categoryColorDrawable.shape = GradientDrawable.OVAL
        categoryColorDrawable.setSize(
            resources.dpToPx(10F),
            resources.dpToPx(10F)
        )
        containerView.findViewById<TextView>(R.id.category_name)
            .setCompoundDrawablesWithIntrinsicBounds(
                categoryColorDrawable,
                null, null, null
            )
    }

    private fun TextView.applyIcon(@DrawableRes iconResId: Int) {
        val tintedDrawable = context.getTintedDrawable(iconResId, R.color.ic_2)
        this.setCompoundDrawablesWithIntrinsicBounds(
            RoundedIconDrawable(tintedDrawable, 0.5f),
            null,
            null,
            null
        )
    }

    override fun bindItem(item: Group) {
        itemView.findViewById<TextView>(R.id.name).text = item.topic
        if (item.description.isNullOrBlank()) {
            itemView.findViewById<TextView>(R.id.text).text =
                context.getString(R.string.group_no_description)
        } else {
            itemView.findViewById<TextView>(R.id.text).text =
                item.description
        }
        itemView.findViewById<TextView>(R.id.member_count).text =
            context.getString(R.string.group_amount_people, item.groupsUsersCount)
        itemView.findViewById<TextView>(R.id.post_count).text =
            context.getString(R.string.group_amount_count, item.postsCount)
        itemView.findViewById<TextView>(R.id.time).text = TimeFormat.formatRelative(item.updatedAt)

        val countUnread = itemView.findViewById<TextView>(R.id.unread)
        countUnread.visibility = if (item.unreadCounts == null || item.unreadCounts == 0) {
            View.INVISIBLE
        } else {
            View.VISIBLE
        }
        countUnread.text = item.unreadCounts.toString()

        val groupIconSize =
            context.resources.getDimensionPixelSize(if (smallIcons) R.dimen.group_icon_small_size else R.dimen.group_icon_size)
        itemView.findViewById<ImageView>(R.id.groupIcon).layoutParams.width = groupIconSize
        itemView.findViewById<ImageView>(R.id.groupIcon).layoutParams.height = groupIconSize
        itemView.findViewById<ImageView>(R.id.privateCover).layoutParams.width = groupIconSize
        itemView.findViewById<ImageView>(R.id.privateCover).layoutParams.height = groupIconSize
        val ownerIconSize =
            context.resources.getDimensionPixelSize(if (smallIcons) R.dimen.group_owner_icon_small_size else R.dimen.group_owner_icon_size)
        itemView.findViewById<ImageView>(R.id.ownerIcon).layoutParams.width = ownerIconSize
        itemView.findViewById<ImageView>(R.id.ownerIcon).layoutParams.height = ownerIconSize
        itemView.findViewById<ImageView>(R.id.privateCover).visibility =
            if (item.isPrivate) View.VISIBLE else View.INVISIBLE
        imageLoader.loadUrlRounded(
            itemView.findViewById<ImageView>(R.id.groupIcon),
            item.coverImageThumbnail,
            context.dpToPx(if (smallIcons) 10F else 15F),
            R.drawable.img_group_placeholder,
            width = groupIconSize,
            height = groupIconSize
        )
        itemView.findViewById<TextView>(R.id.limitationText).text =
            GroupLimitationText.buildLimitationText(
                context.resources,
                item.secret,
                item.place,
                item.schoolType(),
                item.gender()
            )
        val limitationText = itemView.findViewById<TextView>(R.id.limitationText)
        with(limitationText) {
            visibility = if (text.isNotEmpty()) View.VISIBLE else View.GONE
        }
        itemView.findViewById<ScalableImageTextView>(R.id.textOnlyForAgeVerified).visibility =
            if (item.onlyVerifiedAge) View.VISIBLE
            else View.GONE
        if (item.owner == null) {
            itemView.findViewById<ImageView>(R.id.ownerIcon).setImageDrawable(null)
            itemView.findViewById<ImageView>(R.id.ownerIcon).setOnClickListener(null)
        }
        item.owner?.let {
            itemView.findViewById<ImageView>(R.id.ownerIcon).loadUserAvatar(it)
            itemView.findViewById<ImageView>(R.id.ownerIcon)
                .setOnThrottledClickListener { onProfileClick(item) }
        }
        val categoryTextView =
            itemView.findViewById<TextView>(R.id.category_name)
        val category = categories.find { it.id == item.groupCategoryId }
        categoryTextView.visibility = if (category == null) View.GONE else View.VISIBLE
        categoryTextView.text = category?.name
        category?.color?.toInt()?.let { color ->
            categoryTextView.setTextColor(color)
            categoryColorDrawable.setColor(color)
        }
        itemView.setOnThrottledClickListener {
            onGroupClick(item)
            onCleanUnreadClick(item)
        }
        itemView.findViewById<ImageView>(R.id.action_button)
            .setOnThrottledClickListener { onPopupClick(item) }
    }
}

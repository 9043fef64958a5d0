/*
 * Styles a view as an action button whose text, colors, icon and background all come from a single
 * FollowState. The constructor fixes the padding, text size and throttled click handler, depending
 * on whether the button shows text. setState swaps the look. Icon and background drawables are
 * cached per state in two maps, so switching back to a state already shown reuses its drawables
 * instead of building new ones.
 */
package com.zalvaza.himabu.ui.viewholder

import android.graphics.drawable.Drawable
import android.util.TypedValue
import android.view.View
import android.widget.TextView
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import app.imageloader.drawable.RoundedBackgroundDrawable
import app.imageloader.drawable.RoundedIconDrawable
import com.bralevio.himabuThai.R
import com.zalvaza.himabu.ViewIdResources
import com.zalvaza.himabu.model.realm.User
import jp.bralevio.android.utils.view.dpToPx
import jp.bralevio.android.utils.view.color as getColor
import jp.bralevio.android.utils.view.getTintedDrawable
import jp.bralevio.android.utils.view.onThrottledClick as setOnClickAction
import kotlinx.android.extensions.LayoutContainer

class FollowButton(override val containerView: View, withText: Boolean, onClick: () -> Unit) :
        LayoutContainer {

    private val resources = containerView.resources
    /**
     * Filled lazily by setState and never cleared, so each map holds at most one entry per
     * FollowState, nine in total.
     */
    private val iconDrawables = LinkedHashMap<FollowState, Drawable>()
    private val backgroundDrawables = LinkedHashMap<FollowState, Drawable>()

    init {
        // With text: 11dp vertical padding, 16dp horizontal and 14sp text; without text: 7dp, 12dp
        // and 12sp.
        val paddingVertical = resources.dpToPx(if (withText) 11f else 7f)
        val paddingHorizontal = resources.dpToPx(if (withText) 16f else 12f)
        containerView.setPadding(paddingHorizontal, paddingVertical, paddingHorizontal, paddingVertical)
        // Set only once here; setState never changes it, so the same callback fires whichever
        // state is shown.
        containerView.setOnClickAction(onClick)
        containerView.findViewById<TextView>(ViewIdResources.textText).setTextSize(
            TypedValue.COMPLEX_UNIT_SP, if (withText) 14f else 12f)
    }

    fun setState(type: FollowState) {
        val textView = containerView.findViewById<TextView>(ViewIdResources.textText)
        textView.text = textView.resources.getString(type.textRes)
        textView.setTextColor(textView.getColor(type.textColor))

        // Built the first time each state is shown: the icon is tinted with iconColor and wrapped
        // with a factor of 0.8f.
        val iconDrawable = iconDrawables.getOrPut(type) {
            RoundedIconDrawable(textView.context.getTintedDrawable(
                type.iconRes, type.iconColor), 0.8f)
        }
        // Places the icon at the start of the text, at its intrinsic size.
        textView.setCompoundDrawablesWithIntrinsicBounds(iconDrawable, null, null, null)

        // The background fills with backgroundRes and draws a border in borderColor with stroke
        // width 1f; it is cached like the icon.
        containerView.background = backgroundDrawables.getOrPut(type) {
            RoundedBackgroundDrawable(containerView.resources,
                type.backgroundRes, type.borderColor, strokeWidth = 1f)
        }
    }

    /**
     * Each constant bundles six resource ids: label, text color, icon, icon tint, fill color and
     * border color. Block, Unblock and GroupMemberBanned share the same icon. Unblock and
     * GroupMemberBanned use the same color for fill and border.
     */
    enum class FollowState(@StringRes val textRes: Int, @ColorRes val textColor: Int,
                           @DrawableRes val iconRes: Int, @ColorRes val iconColor: Int,
                           @ColorRes val backgroundRes: Int, @ColorRes val borderColor: Int) {

        Follow(R.string.follow, R.color.text_blue, R.drawable.ic_plus, R.color.ic_blue,
                com.bralevio.webrtclib.R.color.transparent, R.color.button_border_blue),
        FollowPrivate(R.string.follow, R.color.text_blue, R.drawable.ic_lock, R.color.ic_blue,
                com.bralevio.webrtclib.R.color.transparent, R.color.button_border_blue),
        Following(R.string.follow_added, R.color.text_yellow, R.drawable.ic_check, R.color.ic_dark_yellow,
                R.color.button_bg_dark_yellow_transparent, R.color.button_border_yellow),
        FollowPending(R.string.follow_requesting, R.color.ic_2, R.drawable.ic_clock_circle, R.color.ic_2,
                R.color.button_bg_light_grey, R.color.button_border_grey),
        Block(R.string.common_block, R.color.text_red, R.drawable.ic_stop, R.color.ic_red,
                com.bralevio.webrtclib.R.color.transparent, R.color.button_border_red),
        Unblock(R.string.common_unblock, R.color.text_1_on_dark, R.drawable.ic_stop, R.color.ic_1_on_dark,
                R.color.button_bg_red, R.color.button_bg_red),
        RemoveFootprint(R.string.footprint_remove, R.color.text_red, R.drawable.ic_clean, R.color.ic_red,
                com.bralevio.webrtclib.R.color.transparent, R.color.button_border_red),
        Chat(R.string.common_chat, R.color.text_1_on_dark, R.drawable.ic_chat, R.color.ic_1_on_dark,
                R.color.button_bg_blue, R.color.button_border_blue),
        GroupMemberBanned(R.string.group_banned_member_banned, R.color.text_1_on_dark, R.drawable.ic_stop, R.color.ic_1_on_dark,
                R.color.button_bg_red, R.color.button_bg_red);

        companion object FollowStateCompanion {
            /**
             * Order decides ties: following beats pending, and pending beats private. For example,
             * a private user with a pending request maps to FollowPending, not FollowPrivate. Only
             * four states can come from here; the others have to be passed to setState directly.
             */
            fun fromUser(user: User): FollowState = when {
                user.following -> Following
                user.followPending -> FollowPending
                user.isPrivate -> FollowPrivate
                else -> Follow
            }
        }
    }
}

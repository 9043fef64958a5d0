/*
 * Shows a bordered card for a shared group, or an empty-state text when there is no group. The
 * init block inflates the layout and sets one border drawable on two views. setup only switches
 * visibility and fills in the title, member count and cover thumbnail.
 */
package com.zalvaza.himabu.post.customview

import android.content.Context
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import app.imageloader.drawable.RoundedBackgroundDrawable as BorderDrawable
import com.bralevio.himabuThai.R
import com.zalvaza.himabu.ViewIdResources
import com.zalvaza.himabu.model.Group
import com.zalvaza.himabu.util.loadImageFromUrl

class PostShareGroupView(context: Context) : FrameLayout(context) {
    init {
        inflate(context, R.layout.view_post_share_group, this)

        // Transparent fill with a 1-unit stroke and 8-unit corners; this one instance is set on
        // both the border view and the empty-state text.
        val background = BorderDrawable(
            resources,
            com.bralevio.webrtclib.R.color.transparent,
            R.color.border,
            strokeWidth = 1f,
            cornerRadius = 8f,
        )
        findViewById<View>(ViewIdResources.viewBorder).background = background
        findViewById<TextView>(ViewIdResources.shareGroupEmptyLayout).background = background
        // Lets children draw past this view's bounds and padding.
        clipChildren = false
        clipToPadding = false
    }

    fun setup(group: Group?) {
        // A null group shows only the empty text; a non-null group shows the card and border and
        // hides the text.
        findViewById<CardView>(ViewIdResources.shareGroupContentLayout).visibility = if (group == null) GONE else VISIBLE
        findViewById<View>(ViewIdResources.viewBorder).visibility = if (group == null) GONE else VISIBLE
        findViewById<TextView>(ViewIdResources.shareGroupEmptyLayout).visibility = if (group == null) VISIBLE else GONE

        if (group != null) {
            findViewById<TextView>(ViewIdResources.shareGroupTitle).text = group.topic
            // The member count is formatted into the joining string resource.
            findViewById<TextView>(ViewIdResources.shareGroupInfo).text =
                context.getString(R.string.post_share_group_amount_joining, group.groupsUsersCount)
            val iconView = findViewById<ImageView>(ViewIdResources.shareGroupIcon)
            // placeholder drawable resource
            iconView.loadImageFromUrl(group.coverImageThumbnail, placeholderId = 2131230850)
        }
    }
}

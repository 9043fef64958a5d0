package com.zalvaza.himabu.post.binding

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.bralevio.himabuThai.R
import com.zalvaza.himabu.model.Post
import com.zalvaza.himabu.util.loadUserAvatar
import jp.bralevio.android.utils.view.ItemBinding

/**
 * One call post in the horizontal call row above a timeline: the host's icon and nickname.
 * Tapping the row passes the post to onItemClick; onBind gets the row view after every bind, e.g.
 * to anchor a tooltip.
 */
class CallPostBinding(
    private val onItemClick: (Post) -> Unit,
    private val onBind: (View) -> Unit
) : ItemBinding<Post>(R.layout.item_banner_user) {

    override fun matches(item: Any): Boolean = item is Post

    override fun getItemId(item: Any): Long = (item as Post).id

    override fun onAttach() {
        containerView.bindClick(onItemClick)
        // The row opens the call list, so the per-user action button is never shown.
        containerView.findViewById<ImageView>(R.id.buttonAction).visibility = View.GONE
    }

    override fun bindItem(item: Post) {
        containerView.findViewById<ImageView>(R.id.imageProfileIcon).loadUserAvatar(item.user)
        containerView.findViewById<TextView>(R.id.textTitle).text = item.user?.nickname.orEmpty()
        onBind(containerView)
    }
}

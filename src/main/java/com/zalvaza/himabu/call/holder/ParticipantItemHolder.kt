/*
 * Binds a call Participant, which is an id with a possibly absent User, to a grid tile whose icon,
 * name and indicator CallItemAnimator also animates. Binding loads the icon over a dark
 * placeholder and shows a loading label until the user is known. It then fades the name in or out.
 */
package com.zalvaza.himabu.call.holder

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import app.imageloader.DefaultImageLoader
import com.bralevio.himabuThai.R
import com.zalvaza.himabu.ViewIdResources
import com.zalvaza.himabu.model.realm.User
import jp.bralevio.android.utils.view.ItemBinding

class ParticipantItemHolder(
    private val imageLoader: DefaultImageLoader,
    private val onItemClick: (Participant) -> Unit,
    private val isNameVisible: () -> Boolean
) : ItemBinding<ParticipantItemHolder.Participant>(R.layout.item_call_participant) {

    override fun matches(item: Any): Boolean = item is Participant

    override fun onAttach() {
        bindClick(containerView!!.findViewById<ImageView>(ViewIdResources.imageProfileIcon), onItemClick)
    }

    class Participant(val id: Long, val user: User?)

    /**
     * Cancels running animations on the three animated views before reuse, so a recycled tile does
     * not carry over a pulse or fade.
     */
    override fun onViewRecycled() {
        for (item in listOf<View>(
                containerView!!.findViewById(ViewIdResources.viewIndicator),
                containerView!!.findViewById(ViewIdResources.imageProfileIcon),
                containerView!!.findViewById(ViewIdResources.textName)
        )) item.animate().cancel()
    }

    /**
     * This id is what scaleItem passes to findViewHolderForItemId.
     */
    override fun getItemId(item: Any): Long = (item as Participant).id
    override fun bindItem(item: Participant) {
        containerView!!.findViewById<ImageView>(ViewIdResources.imageProfileIcon).apply {
            imageLoader.loadUrlCropped(this, item.user?.profileIconThumbnail, R.drawable.img_avatar_placeholder_dark)
        }.let {
            containerView!!.findViewById<TextView>(ViewIdResources.textName).apply {
                text = item.user?.nickname ?: this@ParticipantItemHolder.context.getString(R.string.common_loading)
                animate().apply {
                    startDelay = 0
                    duration = 500
                    // isNameVisible is asked on every bind, so each rebind fades the name to the
                    // current setting over 500 ms.
                    alpha(if (isNameVisible.invoke()) 1f else 0f)
                }
            }
        }
    }
}

/*
 * Shows reviews as selectable rows, each with the reviewer's details, the comment and a checkbox,
 * and toggles a review's id in a selection capped at MAX_SELECTED_COUNT when its row is tapped.
 * Reviews and selected ids are kept in separate lists, so replacing the reviews keeps chosen ids
 * until clearSelection runs. Every selection change passes the live id list to
 * onSelectedItemsChange. Callers must call notifyDataSetChanged after addItems or clearItems.
 */
package com.zalvaza.himabu.review.deletion

import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.bralevio.himabuThai.R
import com.zalvaza.himabu.base.BindableViewHolder
import com.zalvaza.himabu.feed.adapter.HeaderAdapter
import com.zalvaza.himabu.format.getColor
import com.zalvaza.himabu.format.buildUserStatus
import com.zalvaza.himabu.model.Review
import com.zalvaza.himabu.model.realm.User
import com.zalvaza.himabu.school.SchoolTypeConfig
import com.zalvaza.himabu.util.loadUserAvatar
import jp.bralevio.android.utils.view.onThrottledClick as setOnClickAction
import kotlinx.android.synthetic.main.item_review_select.view.*

class ReviewAdapter(private val schoolSystem: SchoolTypeConfig, private val user: User?, private val onSelectedItemsChange: (List<Long>) -> Unit)
    : HeaderAdapter() {
    private val items = mutableListOf<Review>()
    // Holds review ids, not positions, so a row's checked state follows its review through
    // rebinds. The same mutable list is handed to onSelectedItemsChange, so receivers should copy
    // it.
    private val selectedItemIds = mutableListOf<Long>()

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as? ReviewViewHolder)?.bind(getItem(position))
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return ReviewViewHolder(parent)
    }

    // An out-of-range position yields null instead of throwing.
    private fun getItem(position: Int) = items.getOrNull(position)

    private fun isSelected(review: Review) = selectedItemIds.contains(review.id)

    fun addItems(newItems: List<Review>) {
        items.addAll(newItems)
    }

    fun clearItems() {
        items.clear()
    }

    // Also reports the now empty list, so the owner's mirrored ids and menu reset.
    fun clearSelection() {
        selectedItemIds.clear()
        onSelectedItemsChange(selectedItemIds)
    }

    inner class ReviewViewHolder(parent: ViewGroup) : BindableViewHolder<Review>(R.layout.item_review_select, parent) {

        override fun bindItem(item: Review) {
            item.reviewer?.let { reviewer ->
                containerView.nickname.text = context.getString(R.string.review_from, reviewer.nickname)

                containerView.icon.loadUserAvatar(reviewer)
                containerView.textStatus.text = buildUserStatus(resources, user, schoolSystem,
                        reviewer.schoolType(), reviewer.schoolGrade(), reviewer.prefecture)

                containerView.textStatus.setTextColor(reviewer.schoolType().getColor(context))
            }
            containerView.text.text = item.comment
            // Detaching any listener first means setting isChecked on a recycled row notifies
            // nothing. Selection is driven only by the row click below.
            containerView.checkBox.setOnCheckedChangeListener(null)
            containerView.checkBox.isChecked = isSelected(item)
            containerView.clickableView.setOnClickAction {
                if (!containerView.checkBox.isChecked) {
                    // With 25 ids already selected, tapping a 26th unchecked row adds nothing and
                    // shows the over-select dialog instead.
                    if (selectedItemIds.size < MAX_SELECTED_COUNT) {
                        selectedItemIds.add(item.id)
                        containerView.checkBox.isChecked = true
                        onSelectedItemsChange(selectedItemIds)
                    } else {
                        AlertDialog.Builder(context)
                                .setMessage(R.string.review_deletion_over_select)
                                .setPositiveButton(R.string.common_got_it, null)
                                .show()
                    }
                } else {
                    selectedItemIds.remove(item.id)
                    containerView.checkBox.isChecked = false
                    onSelectedItemsChange(selectedItemIds)
                }
            }
        }
    }

    companion object {
        // Upper limit of reviews that can be selected at once
        private const val MAX_SELECTED_COUNT = 25
    }
}

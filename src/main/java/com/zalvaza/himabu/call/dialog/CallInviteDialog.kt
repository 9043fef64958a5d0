/*
 * Hosts a search view above a child `CallInviteFragment` that lists people to invite to a
 * conference. `onCreate` builds the exclusion list from the current user's id plus any ids passed
 * in arguments. `onViewCreated` loads the unfiltered list, and afterwards each new submitted
 * query, or clearing the field, rebuilds the child with the conference, group, exclusions,
 * selection and query.
 */
package com.zalvaza.himabu.call.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.SearchView
import com.bralevio.himabuThai.R
import com.zalvaza.himabu.ViewIdResources
import com.zalvaza.himabu.base.fragment.BaseFragment
import com.zalvaza.himabu.call.fragment.CallInviteFragment

class CallInviteDialog : BaseFragment(), SearchView.OnQueryTextListener {

    companion object {
        /**
         * When `excludeIds` is null, the "exclude_ids" key is left out entirely and `onCreate`
         * skips it.
         */
        fun newInstance(
            conferenceId: Long,
            groupId: Long,
            excludeIds: List<Long>?,
        ): CallInviteDialog {
            return CallInviteDialog().apply {
                arguments = Bundle().apply {
                    putLong("conference_id", conferenceId)
                    putLong("group_id", groupId)
                    if (excludeIds != null) {
                        putLongArray("exclude_ids", excludeIds.toLongArray())
                    }
                }
            }
        }
    }

    private var conferenceId = 0L
    private var groupId = 0L
    private var excludeIds: LongArray? = null
    /**
     * Read only when the child fragment is next built, so a change takes effect on the next query
     * replacement.
     */
    private var selectedIds: LongArray? = null
    /**
     * Starts as "-" rather than empty, so the first clearing of the field still differs and
     * triggers a reload.
     */
    private var searchQuery: String = "-"

    fun setSelectedIds(selectedIds: LongArray?) {
        this.selectedIds = selectedIds
    }

    override fun onQueryTextChange(newText: String): Boolean {
        // Typed text is ignored until submit; only clearing the field reloads. Example: after
        // submitting "ann", clearing it rebuilds the child with an empty query.
        return when (newText) {
            "" -> {
                if (searchQuery == newText) {
                    false
                } else {
                    searchQuery = newText
                    replaceFragment(newText)
                    true
                }
            }
            else -> false
        }
    }

    override fun onQueryTextSubmit(query: String): Boolean {
        // Resubmitting the current query returns false and keeps the existing child fragment.
        return when (searchQuery) {
            query -> {
                false
            }
            else -> {
                searchQuery = query
                replaceFragment(query)
                true
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // exclude me
        account.currentUser?.apply {
            excludeIds = longArrayOf(this.id)
        }
        arguments?.let {
            conferenceId = it.getLong("conference_id")
            groupId = it.getLong("group_id")
            // exclude others
            it.getLongArray("exclude_ids")
                ?.let { _excludeIds ->
                    excludeIds = excludeIds?.plus(_excludeIds) ?: _excludeIds
                }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        return inflater.inflate(R.layout.dialog_call_invite, container)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Null-safe, so nothing happens when the fragment has no dialog window.
        dialog?.window?.setBackgroundDrawableResource(R.drawable.bg_dialog_dark)
        requireView()
            .findViewById<SearchView>(ViewIdResources.searchView)
            .setOnQueryTextListener(this)
        // The initial load passes a null query.
        replaceFragment()
    }

    private fun replaceFragment(query: String? = null) {
        val fragment: CallInviteFragment =
            CallInviteFragment.newInstance(conferenceId, groupId, excludeIds, selectedIds, query)
        childFragmentManager.beginTransaction()
            .apply {
                // The fixed tag and `replace` keep at most one child in the container; `commit`
                // applies it asynchronously.
                replace(R.id.fragmentLayout, fragment, "fragment")
                commit()
            }
    }
}

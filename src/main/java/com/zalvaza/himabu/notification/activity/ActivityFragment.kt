/*
 * Shows a paged list of the user's activities, either the important set or the other set, chosen
 * by a boolean argument. Page requests go to a lazily built presenter, and the injected pager it
 * uses is configured with the same flag. Results come back through showActivities, which mixes ads
 * into the items before handing the sections to the adapter. onStart arms a flag so that the next
 * resume refreshes exactly once. A manual refresh only runs the ID card check.
 */
package com.zalvaza.himabu.notification.activity

import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import app.core.ui.list.section.SectionBinding
import com.bralevio.himabuThai.R
import com.zalvaza.himabu.ads.AdManager
import com.zalvaza.himabu.ads.views.AdSlotViewHolder
import com.zalvaza.himabu.base2.BaseActivity
import com.zalvaza.himabu.base.fragment.BaseListFragment
import com.zalvaza.himabu.group.dialog.GroupJoinRequestDialog
import com.zalvaza.himabu.idcardcheck.IdCardCheckManager
import com.zalvaza.himabu.interactor.GroupInteractor
import com.zalvaza.himabu.model.Activity
import com.zalvaza.himabu.model.Group
import com.zalvaza.himabu.items.ActionHeaderDelegate
import com.zalvaza.himabu.util.withAds
import jp.bralevio.android.utils.view.BindingAdapter
import jp.bralevio.android.utils.view.GridSpacingDecoration
import jp.bralevio.android.utils.view.lazyNone
import org.koin.android.ext.android.get
import org.koin.android.ext.android.inject
import org.koin.core.parameter.parametersOf

class ActivityFragment : BaseListFragment(), ActivityView {

    companion object {
        /**
         * The flag is stored under "is_important", which isImportant reads back. A fragment
         * created without this factory has null arguments, so the first read of isImportant
         * throws.
         */
        fun newInstance(important: Boolean): ActivityFragment {
            val f = ActivityFragment()
            f.arguments = Bundle().apply {
                putBoolean("is_important", important)
            }
            return f
        }
    }

    /**
     * Built once, so every read of itemDecorations returns the same instances.
     */
    override val itemDecorations: List<RecyclerView.ItemDecoration> =
        listOf(GridSpacingDecoration(R.color.divider, 1f, 16f, 16f))

    private val isImportant by lazyNone { arguments!!.getBoolean("is_important") }

    private val adsManager by inject<AdManager>()

    override val emptyTitle: String get() = getString(R.string.activity_empty_title)

    /**
     * When isImportant is true, the empty state shows the reply description and the important
     * image. Otherwise it shows the notice description and the others image.
     */
    override val emptyMessage: String get() = getString(
        if (isImportant) {
            R.string.activity_empty_reply_description
        } else {
            R.string.activity_empty_notice_description
        }
    )

    override val emptyIconRes: Int get() = if (isImportant) {
        R.drawable.img_empty_notification_important
    } else {
        R.drawable.img_empty_notification_others
    }

    private var shouldLoad = false

    private val idCardCheckNavigator by inject<IdCardCheckManager>()
    private val groupInteractor by inject<GroupInteractor>()
    /**
     * The pager and the presenter both read the same lazy isImportant value, so they always agree
     * on which activity set is paged.
     */
    private val getUserActivitiesSource by inject<ActivityPager> { parametersOf(isImportant) }
    private val presenter by lazyNone {
        NotificationListPresenter(
            this, navigator, isImportant,
            get(), getUserActivitiesSource, prefs, account, get()
        )
    }

    // Refreshes only once after each onStart.
    override val alwaysRefreshOnResume: Boolean get() {
        // Example: onStart sets shouldLoad to true. The first read returns true and clears it, and
        // any later read returns false until the next onStart.
        return if (shouldLoad) {
            shouldLoad = false
            true
        } else {
            false
        }
    }

    override fun onStart() {
        super.onStart()
        // Arms the one-shot reload that alwaysRefreshOnResume consumes on the next resume.
        shouldLoad = true
    }

    override fun refresh() {
        idCardCheckNavigator.checkIdCard(requireActivity())
    }

    override fun showActivities(headerItems: List<Any>, items: List<com.zalvaza.himabu.model.Activity>) {
        // Only the activity items get ads mixed in. The header items pass through unchanged, and
        // the third section is always empty.
        adapter.setItems(SectionBinding(headerItems, items.withAds(adsManager), emptyList()))
    }

    override fun openGroup(group: Group) {
        GroupJoinRequestDialog(activity as BaseActivity, groupInteractor, group, NoOpGroupClickHandler).show()
    }

    override fun showGroupInvite(group: Group) {
        AlertDialog.Builder(requireContext()).run {
            setMessage(getString(R.string.group_tag_can_not_join, group.topic))
            setPositiveButton(R.string.common_got_it, null)
            show()
        }
    }

    override fun loadPage(page: Int) {
        presenter.loadActivities(page)
    }

    /**
     * Passed to the join dialog as a callback that ignores the group it receives.
     */
    private object NoOpGroupClickHandler : (Group) -> Unit {
        override fun invoke(group: Group) {
        }
    }

    /**
     * Activity clicks go through debouncer.runUnlessThrottled before reaching the presenter. Ad
     * slots open the VIP screen through the navigator.
     */
    override val adapter: BindingAdapter = BindingAdapter(
        { ActivityViewHolder(imageLoader) { debouncer.runUnlessThrottled { presenter.onActivityClick(it) } } },
        ::ActionHeaderDelegate,
        { AdSlotViewHolder(adItemLoader, false, navigator::openVip) }
    )
}

/*
 * Shows the footprint list and hands loading and clicks to a presenter that is built from the
 * fragment's Args. The base list fragment calls loadPage, and the presenter answers through
 * showItems, which binds the header items and the footprints after they go through withAds. The
 * adapter also holds ad slot holders. The presenter can ask for a removal confirmation or a
 * VIP-required alert through this view.
 */
package com.zalvaza.himabu.notification.footprint

import app.core.ui.list.section.SectionBinding
import android.os.Parcelable
import androidx.recyclerview.widget.RecyclerView
import com.bralevio.himabuThai.R
import com.zalvaza.himabu.ads.AdManager
import com.zalvaza.himabu.ads.views.AdSlotViewHolder
import com.zalvaza.himabu.base.fragment.BaseListFragment
import com.zalvaza.himabu.items.ActionHeaderDelegate
import com.zalvaza.himabu.items.GuideHeaderDelegate
import com.zalvaza.himabu.model.Footprint
import com.zalvaza.himabu.util.getArgs
import com.zalvaza.himabu.util.withAds as toItems
import io.reactivex.Single
import jp.bralevio.android.utils.view.BindingAdapter
import jp.bralevio.android.utils.view.GridSpacingDecoration
import jp.bralevio.android.utils.view.RxAlertDialog
import jp.bralevio.android.utils.view.lazyNone as unsafeLazy
import kotlinx.android.parcel.Parcelize
import org.koin.android.ext.android.get

class FootprintFragment : BaseListFragment(), FootprintView {
    /**
     * This flag is set in showItems, so alwaysRefreshOnResume stays false until the first result
     * has been shown.
     */
    private var loaded = false

    private val adsManager: AdManager by lazy { get<AdManager>() }

    /**
     * The presenter is built on first access, so the arguments must be set and must hold Args, or
     * the !! throws.
     */
    private val presenter: FootprintPresenterImpl by unsafeLazy {
        val args = arguments!!.getArgs<Args>()

        FootprintPresenterImpl(this,
                args.enabled,
                navigator, get(), get(),
                get(), get())
    }

    override val itemDecorations: List<RecyclerView.ItemDecoration> = listOf(
            GridSpacingDecoration(R.color.divider, 1f, 16f, 16f)
    )

    /**
     * Each lambda makes one kind of holder, and the footprint rows send the action type, user
     * clicks and footprint clicks to the presenter.
     */
    override val adapter = BindingAdapter(
            {
                FootprintViewHolder(get(), get(),
                        presenter::getActionType,
                        presenter::onUserClick,
                        presenter::onFootprintClick)
            },
            { ActionHeaderDelegate() },
            { GuideHeaderDelegate() },
            {
                AdSlotViewHolder(adItemLoader, false, navigator::openVip)
            }
    )

    override val emptyIconRes = R.drawable.img_empty_footprint

    override val emptyTitle: String get() {
        return getString(R.string.footprint_empty_title)
    }

    override val emptyMessage: String get() {
        // The presenter picks the string resource id, and this fragment resolves it.
        return getString(presenter.getEmptyMessage())
    }

    override val alwaysRefreshOnResume
        get() = loaded

    override fun observeVipConfirm(): Single<Boolean> {
        // Asks the user to confirm removal and emits the yes or no answer as a Boolean.
        return RxAlertDialog(
                requireContext(),
                R.string.footprint_alert_remove,
                0,
                R.string.common_yes,
                R.string.common_no
        )
                .toSingle()
    }


    override fun showVipRequired() {
        dialogs.showVipAlert(
                R.string.vip_alert_feature_description_remove_footprints,
                navigator)
    }

    override fun loadPage(page: Int) {
        presenter.loadFootprints(page)
    }

    override fun showItems(headerItems: List<Any>, items: List<Footprint>) {
        loaded = true
        // The footprints are converted with the AdManager before binding, and the last section is
        // always empty.
        adapter.setItems(
                SectionBinding(headerItems, items.toItems(adsManager), emptyList())
        )
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Holds the fragment's arguments; enabled is passed to the presenter unchanged.
     */
    @Parcelize
    class Args(
            val enabled: Boolean
    ) : Parcelable
}

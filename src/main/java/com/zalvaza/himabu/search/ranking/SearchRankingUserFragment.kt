/*
 * Shows the user ranking for one period mode as a guide header followed by users numbered from 1,
 * in the order the API returns them. newInstance stores the mode in the arguments, and onCreate
 * reads it back before any page loads. loadPage fetches the whole ranking once; later calls find
 * items present and only call invoke(). Two item decorations split the divider styling between the
 * header at position 0 and the user rows after it.
 */
package com.zalvaza.himabu.search.ranking

import android.os.Bundle
import android.widget.Toast
import androidx.annotation.ColorRes
import androidx.recyclerview.widget.RecyclerView
import com.bralevio.himabuThai.R
import com.zalvaza.himabu.base.fragment.BaseListFragment
import com.zalvaza.himabu.items.GuideHeaderDelegate
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import jp.bralevio.android.utils.view.BindingAdapter
import jp.bralevio.android.utils.view.GridSpacingDecoration
import org.koin.android.ext.android.get

class SearchRankingUserFragment : BaseListFragment() {
    companion object Factory {
        fun newInstance(mode: Mode) = SearchRankingUserFragment().apply {
            arguments = Bundle().apply {
                putSerializable("mode", mode)
            }
        }
    }

    /**
     * ランキング日付モード
     */
    enum class Mode(val value: String) {
        // 月間
        ROOKIE("one_month"),
        // 期間
        MIDDLE("six_months"),
        // 累計
        ALL_TIME("all_time")
    }

    class FirstItemDivider(@ColorRes color: Int,
                           spacing: Float,
                           startSpacing: Float,
                           endSpacing: Float) : GridSpacingDecoration(color, spacing, startSpacing, endSpacing) {
        /**
         * Returns true only for position 0, the guide header, and only when the base decoration
         * also returns true.
         */
        override fun hasNextItem(position: Int): Boolean = position == 0 && super.hasNextItem(position)
    }

    class OtherItemsDivider(@ColorRes color: Int,
                            spacing: Float,
                            startSpacing: Float,
                            endSpacing: Float) : GridSpacingDecoration(color, spacing, startSpacing, endSpacing) {
        /**
         * Covers every row after the header, again only where the base decoration returns true.
         */
        override fun hasNextItem(position: Int): Boolean = position > 0 && super.hasNextItem(position)
    }

    private val delegatedAdapter = BindingAdapter(
            ::GuideHeaderDelegate,
            { RankingUserViewHolder(get(), account.currentUser, this::onItemClick) }
    )

    override val adapter get() = delegatedAdapter

    override val alwaysRefreshOnResume get() = loaded

    private val dividers: List<RecyclerView.ItemDecoration> = listOf(
            FirstItemDivider(R.color.divider, 1f, 0f, 0f),
            OtherItemsDivider(R.color.divider, 1f, 62f, 0f))

    override val itemDecorations get() = dividers

    private var loaded = false

    private var mode = Mode.ALL_TIME

    private fun buildGuide(mode: Mode): GuideHeaderDelegate.GuideHeaderItem {
        val text = when (mode) {
            Mode.ROOKIE -> R.string.search_tab_ranking_rookie_guide
            Mode.MIDDLE -> R.string.search_tab_ranking_middle_guide
            Mode.ALL_TIME -> R.string.search_tab_ranking_all_time_guide
        }

        return GuideHeaderDelegate.GuideHeaderItem(resources.getString(text), true)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The fragment must be built through newInstance: without arguments the !! throws, and a
        // missing or other value fails the cast.
        mode = arguments!!.getSerializable("mode") as Mode
    }

    override fun loadPage(page: Int) {
        // The ranking arrives in one response whatever the page, so a request for page 2 does not
        // fetch again.
        if (adapter.items.isNotEmpty()) {
            invoke()
            return
        }

        addDisposable(api
                .getRankingUsers(mode.value)
                .map { res ->
                    val users = res.users.mapIndexed { index, user -> RankingUser(user, index + 1) }
                    // The header is prepended so that it sits at position 0, the position
                    // FirstItemDivider handles.
                    listOf(buildGuide(mode)) + users
                }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .doFinally { invoke() }
                .subscribe(
                        { items -> adapter.items = items },
                        { e -> context?.let { Toast.makeText(it, e.localizedMessage ?: e.toString(), Toast.LENGTH_SHORT).show() } }
                )
        )
    }

    private fun onItemClick(item: RankingUser) {
        navigator.openUserProfile(item.user)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}

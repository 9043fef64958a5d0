/*
 * Shows a search screen whose label summarizes the saved search criteria and whose container hosts
 * a tabbed list of recommended users. `SearchPresenter` calls back through the `SearchView2`
 * methods, and loading and user results are forwarded only to the selected tab when that tab is a
 * `SearchRecommendedUserFragment`. `updateSearchLabel` reads `SearchProfileStore`, builds the
 * label, and creates the tab fragment on its first call or refreshes it afterwards. Reporting runs
 * in order: `openReport` remembers the user, an OK result sets a flag, and `onResume` then shows
 * the block dialog. The stored search profile is cleared only when the activity is finishing.
 */
package com.zalvaza.himabu.search

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.Menu
import android.view.View
import com.bralevio.himabuThai.R
import com.zalvaza.himabu.api.HimabuApi
import com.zalvaza.himabu.format.buildUserStatus
import com.zalvaza.himabu.format.toJson
import com.zalvaza.himabu.model.SchoolGrade
import com.zalvaza.himabu.model.SchoolType
import com.zalvaza.himabu.model.realm.User
import com.zalvaza.himabu.navigation.RequestCode
import com.zalvaza.himabu.base2.BaseActivity
import com.zalvaza.himabu.report.ReportActivity
import com.zalvaza.himabu.school.SchoolTypeConfig
import com.zalvaza.himabu.util.addMenuItem
import jp.bralevio.android.utils.view.getTintedDrawable
import jp.bralevio.android.utils.view.onThrottledClick as setOnThrottledClickListener
import kotlinx.android.synthetic.main.activity_search.*
import org.koin.android.ext.android.get
import org.koin.android.ext.android.inject

class SearchActivity :
    BaseActivity(),
    SearchView2 {

    /**
     * Holds the search criteria read by `updateSearchLabel` and cleared in `onPause` once
     * finishing.
     */
    private val search: SearchProfileStore by inject()
    private val schoolSystem: SchoolTypeConfig by inject()

    /**
     * The user last passed to `openReport`, read again after the report screen returns.
     */
    private var currentUser: User? = null
    /**
     * Set by `onActivityResult` and consumed in `onResume`, so the block dialog is deferred until
     * the activity is resumed.
     */
    private var reportPending = false
    /**
     * Null until the first `updateSearchLabel` call commits it, and reset to null in `onDestroy`.
     */
    private var searchTabFragment: SearchTabFragment? = null
    /**
     * Built during construction with this activity as its view, so it exists before `onCreate`
     * runs.
     */
    val presenter: SearchPresenter = SearchPresenter(this, prefs, get<HimabuApi>())

    private fun getSearchTab(): SearchRecommendedUserFragment? {
        // Yields null when no tab fragment exists yet or the selected page is another fragment
        // type, so presenter callbacks are then silently dropped.
        val selectedIndex = searchTabFragment?.getCurrentPosition() ?: return null
        return searchTabFragment?.getFragmentAt(selectedIndex) as? SearchRecommendedUserFragment
    }

    override fun showLoading() {
        getSearchTab()?.invoke()
    }

    override fun showUsers(users: List<User>) {
        getSearchTab()?.updateRecommendedUsers(users)
    }

    override fun onFollowCompleted() {
        // Hides the follow-all button before confirming that the follow finished.
        setFollowAllVisible(false)
        dialogs.showFollowAllAlert()
    }

    fun updateSearchLabel() {
        val bio = search.getBio()
        val schoolName = search.getSelectedSchoolName()
        val schoolType = search.getSelectedSchoolType() ?: SchoolType.NONE
        val schoolGrade = search.getSelectedGrade() ?: SchoolGrade.NONE
        val status = buildUserStatus(
            resources = resources,
            user = account.currentUser,
            schoolSystem = schoolSystem,
            schoolType = schoolType,
            schoolGrade = schoolGrade,
            prefecture = schoolName,
            forceAutoPrefecture = true
        )
        // A status equal to the "no select" string means no school criteria were chosen.
        val isStatusSelected = status != getString(R.string.common_no_select)
        val name: String
        // Example: with no status and an empty bio the default title is shown; status "S" with bio
        // "b" gives trimmed "S" plus the formatted nickname; no status with bio "b" gives "b";
        // status with an empty bio gives "S" alone.
        name =
            if (!isStatusSelected && bio.isEmpty()) {
                getString(R.string.search_button_title)
            } else {
                val nickname =
                    if (bio.isEmpty()) {
                        ""
                    } else if (isStatusSelected) {
                        getString(R.string.search_button_title_with_status_nickname, bio)
                    } else {
                        bio
                    }
                "${(if (isStatusSelected) status else "").trim()}$nickname"
            }
        // Starts with END truncation, then switches to a marquee after the post, and selects the
        // view because a marquee scrolls only while its view is selected.
        textSearch.ellipsize = TextUtils.TruncateAt.END
        textSearch.text = name
        textSearch.post {
            textSearch.ellipsize = TextUtils.TruncateAt.MARQUEE
            textSearch.isSelected = true
        }
        val existingTab = searchTabFragment
        // The first call creates and commits the tab fragment, while later calls only refresh its
        // user list.
        if (existingTab == null) {
            searchTabFragment = SearchTabFragment.newInstance().also { tab ->
                supportFragmentManager.beginTransaction().apply {
                    replace(R.id.container, tab)
                    commit()
                }
            }
        } else {
            existingTab.refreshUserList()
        }
    }

    private fun reloadAfterReport() {
        // The flag is cleared first so that a later resume does not show the dialog a second time.
        reportPending = false
        currentUser?.let { reportedUser ->
            showBlockDialog(reportedUser.id) {}
        }
    }

    fun openReport(user: User) {
        currentUser = user
        val intent = Intent(this, ReportActivity::class.java)
        intent.putExtra("type", 111)
        // The reported user travels to `ReportActivity` as JSON in the intent extras.
        intent.putExtra("user", user.toJson())
        startActivityForResult(intent, RequestCode.DEFAULT.code)
    }

    fun setFollowAllVisible(visible: Boolean) {
        if (visible) {
            buttonFollowAll.visibility = View.VISIBLE
            // The button starts one button-height below its place and slides up over 200 ms, and
            // hiding reverses this before setting it INVISIBLE so it keeps its layout space.
            buttonFollowAll.translationY = buttonFollowAll.height.toFloat()
            buttonFollowAll.animate()
                .setDuration(200)
                .translationY(0f)
        } else {
            buttonFollowAll.animate()
                .setDuration(200)
                .translationY(buttonFollowAll.height.toFloat())
                .withEndAction { buttonFollowAll.visibility = View.INVISIBLE }
        }
    }

    fun setSearchButtonVisible(visible: Boolean) {
        if (visible) {
            textSearch.visibility = View.VISIBLE
            // Showing resets the translation and scales back to full size, and hiding shrinks the
            // view to zero before making it INVISIBLE.
            textSearch.translationY = 0f
            textSearch.animate()
                .setDuration(200)
                .scaleX(1f)
                .scaleY(1f)
        } else {
            textSearch
                .animate()
                .setDuration(200)
                .scaleX(0f)
                .scaleY(0f)
                .withEndAction { textSearch.visibility = View.INVISIBLE }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only an OK result for the DEFAULT request code marks a report as pending, and it is
        // handled later in `onResume`.
        if (requestCode == RequestCode.DEFAULT.code && resultCode == Activity.RESULT_OK) {
            reportPending = true
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search)
        setUpToolbar(elevation = 0f)
        setTitle(R.string.common_search)

        buttonFollowAll.setOnThrottledClickListener {
            presenter.followSelectedUsers()
        }

        textSearch.setOnThrottledClickListener {
            val dialog = SearchDialog()
            dialog.show(supportFragmentManager, "search_dialog")
        }

        // Builds the initial label and creates the tab fragment.
        updateSearchLabel()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Adds a QR item with a tinted icon that opens the navigator's QR screen.
        menu.addMenuItem(
            getString(R.string.qr),
            2,
            navigator::openQr
        ).icon = getTintedDrawable(R.drawable.ic_qr, R.color.ic_1)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Drops the fragment reference so that it is not reused after destruction.
        searchTabFragment = null
    }

    override fun onPause() {
        super.onPause()
        // `isFinishing` is false on configuration changes and when the app goes to the background,
        // so the criteria survive those cases.
        if (isFinishing) {
            search.clearProfile()
        }
    }

    override fun onResume() {
        super.onResume()
        if (reportPending) {
            reloadAfterReport()
        }
    }
}

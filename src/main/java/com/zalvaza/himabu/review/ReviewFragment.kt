/*
 * Shows a list of reviews in one of three modes: a profile user's reviews (ALL), the signed-in
 * user's pending reviews (PENDING), or the signed-in user's own reviews (SELF). Factory.create
 * packs the mode, options and JSON-encoded user and review into a Parcelable Args in the fragment
 * arguments. onCreate parses them back. loadPage fetches pages keyed by lastPageKey, drops
 * incomplete reviews and hands them to setReviews, which adds the header and optional ads before
 * submitting sections. Row callbacks approve, reject, edit or reply; approving or rejecting
 * removes the row, and replying first passes the account access checks.
 */
package com.zalvaza.himabu.review

import app.core.ui.list.section.SectionBinding
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import android.view.Menu
import android.view.MenuInflater
import com.bralevio.himabuThai.R
import com.zalvaza.himabu.ads.AdManager
import com.zalvaza.himabu.ads.views.AdSlotViewHolder as AdViewBinder
import com.zalvaza.himabu.base.fragment.BaseListFragment
import com.zalvaza.himabu.base.ErrorHandler
import com.zalvaza.himabu.format.toJson
import com.zalvaza.himabu.idcardcheck.IdCardCheckManager
import com.zalvaza.himabu.interactor.AccountRepository
import com.zalvaza.himabu.model.Review
import com.zalvaza.himabu.model.realm.User
import com.zalvaza.himabu.navigation.RequestCode
import com.zalvaza.himabu.review.activity.ReviewManagementActivity
import com.zalvaza.himabu.school.SchoolTypeConfig
import com.zalvaza.himabu.util.JsonParser
import com.zalvaza.himabu.util.LoadingTransformers
import com.zalvaza.himabu.util.addMenuItem
import com.zalvaza.himabu.util.getArgs as get
import com.zalvaza.himabu.util.putArgs as put
import com.zalvaza.himabu.util.withAds
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import jp.bralevio.android.utils.view.RxAlertDialog
import jp.bralevio.android.utils.view.SectionedAdapter
import org.koin.android.ext.android.get
import org.koin.android.ext.android.inject

class ReviewFragment : BaseListFragment() {

    private val userInteractor: AccountRepository by inject()
    private val idCardCheckNavigator: IdCardCheckManager by inject()
    private val adsManager: AdManager by inject()

    /**
     * Lazy, so the Bundle is read on first use after the fragment is attached; a fragment built
     * without arguments fails on the !! here.
     */
    private val args: Args by lazy {
        arguments!!.get<Args>()
    }
    private var user: User? = null
    /**
     * When set, this single review is shown by itself and loadPage never makes a request.
     */
    private var review: Review? = null

    /**
     * The last loaded list without ads, kept so a later page is appended to real reviews rather
     * than to adapter rows that include ads.
     */
    private var reviews: List<Review> = emptyList()

    /**
     * Three row factories in order: ad slots, the header with the unapproved-reviews button, and
     * review rows.
     */
    override val adapter = SectionedAdapter(
        { AdViewBinder(adItemLoader, false, navigator::openVip) },
        { ReviewHeaderView(::onUnapprovedReviewsButtonClick) },
        {
            val currentUser = account.currentUser
            // True only when both users are known and their ids match.
            val isMyProfile = user != null && currentUser != null && user!!.id == currentUser.id
            // Trace of the four flags: PENDING gives true, true, false, false; ALL on one's own
            // profile gives false, true, true, false; SELF gives false, false, false, true.
            ReviewItemView(
                get<SchoolTypeConfig>(),
                currentUser,
                args.type == ReviewType.PENDING,
                // show menu only for pending reviews or user's profile reviews
                (args.type == ReviewType.PENDING || isMyProfile) && args.type != ReviewType.SELF,
                isMyProfile && args.type != ReviewType.SELF,
                args.type == ReviewType.SELF,
                { approveReview(it, true) },
                ::onReviewDelete,
                { navigator.openUserProfile(it) },
                ::onReplyClick,
                ::onEditClick
            )
        }
    )

    private fun onReviewDelete(review: Review) {
        val context = requireContext()
        // The dialog emits a Boolean and filter passes only a yes, so a no leaves the review
        // untouched; dialog errors are swallowed.
        addDisposable(RxAlertDialog(context, 0, R.string.review_alert_delete_user_review, R.string.common_yes, R.string.common_no)
            .toSingle()
            .filter { it }
            .subscribe({
                approveReview(review, false)
            }, {}))
    }

    private fun onEditClick(review: Review) {
        // A review with no user cannot be edited, and the click is ignored.
        val replyTo = review.user ?: return
        navigator.openReviewCreate(replyTo, review.comment)
    }

    private fun approveReview(review: Review, approve: Boolean) {
        val action = if (approve) "approve" else "reject"
        // The single review id goes in a one-element list with the action string "approve" or
        // "reject".
        addDisposable(api.updateReviews(action, listOf(review.id))
            .compose(userInteractor.applyAccount())
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                // Only the acted-on row is removed from the adapter; nothing is reloaded.
                adapter.items = adapter.items - review
                if (approve) {
                    analytics.trackEvent("user_letter_request_accepted")
                } else {
                    // is_bulk is always reported as no because one review is handled at a time.
                    analytics.trackEvent("user_letter_request_denied", mapOf("is_bulk" to analytics.toYesNo(false)))
                }
            }, { showErrorDialog(it) }))
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // && binds tighter than ||, so REVIEW_DELETE refetches for any result code, while
        // REVIEW_CREATE refetches only on RESULT_OK.
        if (requestCode == RequestCode.REVIEW_DELETE.code || requestCode == RequestCode.REVIEW_CREATE.code && resultCode == Activity.RESULT_OK) {
            fetch()
        } else super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        user = args.userJson?.let { JsonParser.fromJson(it, User::class.java) }
        review = args.reviewJson?.let { JsonParser.fromJson(it, Review::class.java) }
        // The deletion menu appears only for ALL when hosted in ReviewManagementActivity.
        if (args.type == ReviewType.ALL && activity is ReviewManagementActivity) setHasOptionsMenu(true)
        review?.let { adapter.items = adapter.items + it }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        // The deletion screen reports back through onActivityResult with REVIEW_DELETE, which
        // triggers fetch().
        menu.addMenuItem(getString(R.string.review_deletion_edit), 2) {
            navigator.openReviewDeletion(RequestCode.REVIEW_DELETE)
        }
    }

    override val emptyMessage get() = getString(if (args.type == ReviewType.SELF) R.string.review_empty_self_description else R.string.review_empty_description)

    override val emptyIconRes get() = R.drawable.img_empty_review

    override val emptyTitle get() = getString(if (args.type == ReviewType.SELF) R.string.review_empty_self_title else R.string.review_empty_title)

    override fun loadPage(page: Int) {
        // SELF and PENDING load for the signed-in user; ALL loads for the profile user from the
        // arguments.
        val user = when (args.type) {
            ReviewType.SELF, ReviewType.PENDING -> account.currentUser
            else -> this.user
        }
        // With no user there is nothing to request, so loading just stops; so does a later page
        // when paging is off.
        if (user == null || page > 0 && !args.pagingEnabled) {
            invoke()
            return
        }
        // A fixed review was already placed in the adapter in onCreate, so loading stops here and
        // keeps it.
        if (review != null) {
            invoke()
            return
        }
        // SELF calls getMyReviews without a user id; the other modes call getUserReviews with a
        // pending flag.
        addDisposable((if (args.type == ReviewType.SELF) api.getMyReviews(lastPageKey) else api.getUserReviews(user.id, lastPageKey, args.type == ReviewType.PENDING))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnTerminate { invoke() }
            .subscribe({
                // The cursor is the id of the last raw review in the page, e.g. ids 10, 11, 12
                // give 12; an empty page keeps the previous key. Incomplete reviews still move the
                // cursor because filtering happens afterwards.
                lastPageKey = it.reviews.lastOrNull()?.id ?: lastPageKey
                // Page 0 replaces the list; later pages append to the stored reviews.
                setReviews((if (page == 0) emptyList() else reviews) + it.reviews.filterComplete())
            }, { showErrorDialog(it) }))
    }

    private fun List<Review>.filterComplete(): List<Review> {
        // Drops any review that lacks either its reviewer or its user.
        return filterNot { it.reviewer == null || it.user == null }
    }

    private fun setReviews(reviews: List<Review>) {
        val currentUser = account.currentUser
        // With no signed-in user the count is 0, so no header row is built.
        val unapprovedCount = currentUser?.unapprovedReviewsCount ?: 0
        val header: List<Any> = if (args.showUnapprovedCount && unapprovedCount > 0) {
            listOf(ReviewHeaderView.UnapprovedCountItem(unapprovedCount))
        } else emptyList()

        // Ads are mixed only into the displayed list, never into the stored reviews.
        val visibleReviews = if (args.showAds) reviews.withAds(adsManager) else reviews

        this.reviews = reviews
        adapter.submitSections(SectionBinding(header, visibleReviews, emptyList()))
    }

    class Args(
        val type: ReviewType,
        val userJson: String?,
        val reviewJson: String?,
        val pagingEnabled: Boolean,
        val showUnapprovedCount: Boolean,
        val showAds: Boolean
    ) : Parcelable {

        override fun describeContents() = 0

        /**
         * Write order must match the read order in createFromParcel: type name, two strings, then
         * three ints for the booleans.
         */
        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeString(type.name)
            dest.writeString(userJson)
            dest.writeString(reviewJson)
            dest.writeInt(if (pagingEnabled) 1 else 0)
            dest.writeInt(if (showUnapprovedCount) 1 else 0)
            dest.writeInt(if (showAds) 1 else 0)
        }

        companion object CREATOR : Parcelable.Creator<Args> {
            override fun createFromParcel(parcel: Parcel) =
                Args(ReviewType.valueOf(parcel.readString()!!), parcel.readString(), parcel.readString(), parcel.readInt() != 0, parcel.readInt() != 0, parcel.readInt() != 0)

            override fun newArray(size: Int) = arrayOfNulls<Args>(size)
        }
    }

    private fun onUnapprovedReviewsButtonClick() {
        navigator.openReviews()
    }

    enum class ReviewType {
        ALL, PENDING, SELF
    }

    private fun onReplyClick(user: User) {
        // checkAccessState answers through one of four callbacks; only onProceed opens review
        // creation, with an empty comment.
        userInteractor.checkAccessState(user, object : AccountRepository.AccountCallback {
            override fun onPhoneNumberCheckRequired() {
                dialogs.showVerifyPhoneAlert {
                    navigator.openPhoneNumberCheck(RequestCode.PHONE_NUMBER_CHECK)
                }
            }

            override fun onIdCardCheckRequired() {
                dialogs.showVerifyAgeAlert {
                    idCardCheckNavigator.checkIdCard(requireActivity())
                }
            }

            override fun onBirthDateRequired() {
                dialogs.showGenerationGapAlert()
            }

            override fun onProceed() {
                navigator.openReviewCreate(user, "")
            }
        })
    }

    companion object Factory {

        /**
         * By default paging is on, and both the unapproved header and ads are off.
         */
        fun create(type: ReviewType, user: User?, review: Review? = null, pagingEnabled: Boolean = true, showUnapprovedCount: Boolean = false, showAds: Boolean = false): ReviewFragment {
            val fragment = ReviewFragment()
            val arguments = Bundle()
            // The user and review are stored as JSON and parsed back in onCreate.
            arguments.put(Args(type, user?.toJson(), review?.toJson(), pagingEnabled, showUnapprovedCount, showAds))
            fragment.arguments = arguments
            return fragment
        }
    }

}

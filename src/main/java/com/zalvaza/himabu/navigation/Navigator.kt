/*
 * Gathers the app's screen launches into one class: each open method builds an Intent for a target
 * activity and attaches its arguments as extras or an Args object. It then either starts the
 * activity from the resolved context or hands the Intent to launchForResult. A Navigator is built
 * through forActivity or forFragment, and init resolves the host to a Context once. Result
 * launches go through whichever of fragment or activity was given, so the result returns to that
 * host. Every launch except openPostEditor runs inside the block of the single throttle this class
 * holds, and getResultImages reads back what openSelectedImages returns.
 */
package com.zalvaza.himabu.navigation

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.fragment.app.Fragment
import app.qr.util.Throttle
import com.bralevio.himabuThai.R
import com.zalvaza.himabu.account.activity.AccountInputActivity
import com.zalvaza.himabu.account.activity.DataTakeoverActivity
import com.zalvaza.himabu.account.activity.LoginActivity
import com.zalvaza.himabu.call.activity.CallActivity
import com.zalvaza.himabu.call.activity.TwilioVideoCallActivity
import com.zalvaza.himabu.call.activity.VideoCallActivity
import com.zalvaza.himabu.follow.activity.FollowActivity
import com.zalvaza.himabu.follow.activity.FollowRequestActivity
import com.zalvaza.himabu.format.toJson
import com.zalvaza.himabu.group.activity.GroupActivity
import com.zalvaza.himabu.group.activity.GroupInfoActivity
import com.zalvaza.himabu.group.activity.GroupInviteActivity
import com.zalvaza.himabu.group.activity.GroupMemberActivity
import com.zalvaza.himabu.group.activity.GroupModeratorSelectActivity
import com.zalvaza.himabu.group.activity.GroupShareActivity
import com.zalvaza.himabu.group.activity.GroupTransferOwnerActivity
import com.zalvaza.himabu.group.bannedmember.GroupBannedMembersActivity
import com.zalvaza.himabu.group.bannedmember.GroupBannedMembersFragment
import com.zalvaza.himabu.groupnotificationsetting.GroupNotificationSettingsActivity
import com.zalvaza.himabu.idcardcheck.IdCardCheckSupportActivity
import com.zalvaza.himabu.imagesearch.ImageSearchActivity
import com.zalvaza.himabu.media.ImageViewerActivity
import com.zalvaza.himabu.model.Group
import com.zalvaza.himabu.model.Post
import com.zalvaza.himabu.model.realm.User
import com.zalvaza.himabu.phonenumbercheck.PhoneNumberCheckActivity
import com.zalvaza.himabu.phonenumbercheck.PhoneNumberCheckStatusActivity
import com.zalvaza.himabu.phonenumbercheck.PhoneNumberCheckSubmitActivity
import com.zalvaza.himabu.post.activity.CallTimelineActivity
import com.zalvaza.himabu.post.activity.ConversationActivity
import com.zalvaza.himabu.post.activity.PostLikeActivity
import com.zalvaza.himabu.post.create.CreatePostActivity
import com.zalvaza.himabu.post.create.ImageViewModel
import com.zalvaza.himabu.post.create.ShowSelectedImagesActivity
import com.zalvaza.himabu.profile.activity.ProfileActivity
import com.zalvaza.himabu.qr.QrActivity
import com.zalvaza.himabu.report.ReportActivity
import com.zalvaza.himabu.review.activity.ReviewActivity
import com.zalvaza.himabu.review.activity.ReviewCreateActivity
import com.zalvaza.himabu.review.deletion.ReviewDeletionActivity
import com.zalvaza.himabu.search.SearchActivity
import com.zalvaza.himabu.setting.activity.AnalysisSettingActivity
import com.zalvaza.himabu.setting.activity.LanguageSettingActivity
import com.zalvaza.himabu.setting.activity.NotificationSettingActivity
import com.zalvaza.himabu.setting.activity.PrivacySettingActivity
import com.zalvaza.himabu.util.putArgs as attachFragmentArgs
import com.zalvaza.himabu.video.VideoPlayerActivity
import com.zalvaza.himabu.vip.VipActivity
import com.zalvaza.himabu.web.WebActivity
import jp.bralevio.android.utils.view.IntentUtils

/**
 * 関連するアクティビティの呼び出し（起動）処理をまとめたクラス
 *
 * アクティビティの起動処理が必要なら基本的にこのクラスにメソッドを追加すること。
 */
class Navigator private constructor(private val activity: Activity?, private val fragment: Fragment?) {

    /**
     * One Throttle per Navigator, shared by every throttled open method below, so whatever limit
     * runUnlessThrottled applies spans launches of different screens from the same Navigator. A
     * second Navigator built for the same host gets its own separate instance.
     */
    private val throttle = Throttle()

    /**
     * アクティビティ、あるいはフラグメントのうちnullでないほうのコンテキスト
     */
    private val context: Context

    /**
     * コンストラクタはprivateとする。ファクトリメソッド経由で生成する
     */
    init {
        // The fragment takes precedence: forFragment(f) resolves to f's host activity, and
        // forActivity(a) resolves to a itself. requireActivity throws IllegalStateException while
        // the fragment is unattached, so forFragment must be called after attachment, not from a
        // fragment field initializer. The factories always pass a non-null value, so the
        // NullPointerException branch is not reached through them. The context is fixed here and
        // stays the activity present at construction.
        context = fragment?.requireActivity() ?: activity ?: throw NullPointerException()
    }

    /**
     * fromCall is passed straight into ProfileActivity's intent. Callers that omit it get false,
     * and openUserProfile forwards its own default the same way.
     */
    fun openProfile(userId: Long, fromCall: Boolean = false) = throttle.runUnlessThrottled {
        context.startActivity(ProfileActivity.createIntent(context, userId, fromCall))
    }
    /**
     * This method is not throttled itself; the throttle is applied once, inside openWeb. Title and
     * URL are read from string resources through the context.
     */
    fun openModeratorHelp() {
        val title = context.getString(R.string.group_info_help)
        val url = context.getString(R.string.url_group_moderator)
        openWeb(url, title)
    }
    /**
     * Passes Args(true) and starts the activity directly. openIdCardCheckForResult launches the
     * same activity with Args(false) through launchForResult.
     */
    fun openIdCardCheck() = throttle.runUnlessThrottled {
        context.startActivity(
            Intent(context, IdCardCheckSupportActivity::class.java)
                .attachFragmentArgs(IdCardCheckSupportActivity.Args(true))
        )
    }
    fun openLanguageSettings() = throttle.runUnlessThrottled {
        context.startActivity(Intent(context, LanguageSettingActivity::class.java))
    }
    fun openPostLikes(postId: Long) = throttle.runUnlessThrottled {
        context.startActivity(PostLikeActivity.buildIntent(context, postId))
    }
    /**
     * Launching is delegated to IntentUtils with the context, so no Intent is built here;
     * openPermissionSettings follows the same pattern.
     */
    fun openAppInfoSettings() = throttle.runUnlessThrottled {
        IntentUtils.openAppInfoSettings(context)
    }
    /**
     * Follows the same pattern as openModeratorHelp and openTerms: resource strings go to openWeb,
     * which holds the throttle.
     */
    fun openPrivacyPolicy() {
        val title = context.getString(R.string.privacy_policy)
        val url = context.getString(R.string.url_privacy)
        openWeb(url, title)
    }
    fun openPrivacySettings() = throttle.runUnlessThrottled {
        context.startActivity(Intent(context, PrivacySettingActivity::class.java))
    }
    /**
     * Opens the in-app push settings screen, which itself asks for the system permission when
     * notifications are off.
     */
    fun openNotificationSettings() = throttle.runUnlessThrottled {
        context.startActivity(Intent(context, NotificationSettingActivity::class.java))
    }
    fun openQr() = throttle.runUnlessThrottled {
        context.startActivity(Intent(context, QrActivity::class.java))
    }
    fun openReviews() = throttle.runUnlessThrottled {
        context.startActivity(ReviewActivity.createIntent(context))
    }
    fun openTerms() {
        val title = context.getString(R.string.terms_title)
        val url = context.getString(R.string.url_terms)
        openWeb(url, title)
    }
    fun openSearch() = throttle.runUnlessThrottled {
        context.startActivity(Intent(context, SearchActivity::class.java))
    }
    fun openVideoCall() = throttle.runUnlessThrottled {
        context.startActivity(Intent(context, VideoCallActivity::class.java))
    }

    /**
     * This is written as a block body, so unlike the expression-bodied openers it returns Unit
     * whatever runUnlessThrottled returns. openPhoneNumberCheck has the same shape.
     */
    fun openVip() {
        throttle.runUnlessThrottled {
            context.startActivity(Intent(context, VipActivity::class.java))
        }
    }
    fun openPermissionSettings() = throttle.runUnlessThrottled {
        IntentUtils.openPermissionSettings(context)
    }
    fun openCall() = throttle.runUnlessThrottled {
        context.startActivity(Intent(context, CallActivity::class.java))
    }
    fun openCallTimeline(postId: Int) = throttle.runUnlessThrottled {
        context.startActivity(
            Intent(context, CallTimelineActivity::class.java)
                .attachFragmentArgs(CallTimelineActivity.Args(postId))
        )
    }
    fun openGroupInfo(groupId: Long) = throttle.runUnlessThrottled {
        context.startActivity(GroupInfoActivity.newIntent(context, groupId))
    }
    /**
     * The receiving activity must read the Long under the literal key "group_id". openGroupInvite
     * uses the same key, filled from group.id.
     */
    fun openGroupTransferOwner(groupId: Long) = throttle.runUnlessThrottled {
        context.startActivity(
            Intent(context, GroupTransferOwnerActivity::class.java)
                .putExtra("group_id", groupId)
        )
    }
    fun openLogin() = throttle.runUnlessThrottled {
        context.startActivity(Intent(context, LoginActivity::class.java))
    }

    /**
     * A convenience over openProfile that uses only user.id, so the throttle is applied there,
     * once.
     */
    fun openUserProfile(user: User, fromCall: Boolean = false) {
        openProfile(user.id, fromCall)
    }

    /**
     * When post.user is null the block does nothing: no screen opens and no result arrives for
     * this request code. Otherwise the intent carries both the post and its non-null user.
     */
    fun openReport(post: Post, activityRequest: RequestCode) = throttle.runUnlessThrottled {
        post.user?.let { user ->
            val intent = ReportActivity.createIntent(context, post, user)
            launchForResult(intent, activityRequest.code)
        }
    }
    fun openFollowRequests() = throttle.runUnlessThrottled {
        context.startActivity(FollowRequestActivity.createIntent(context))
    }
    /**
     * Unlike openCreatePost, this launches directly without passing through throttle.
     */
    fun openPostEditor(post: Post, activityRequest: RequestCode) {
        // createEditIntent rather than createIntent selects the edit entry of CreatePostActivity.
        // The result returns to the host through launchForResult under the caller's code.
        val intent = CreatePostActivity.createEditIntent(context, post)
        launchForResult(intent, activityRequest.code)
    }
    fun openVideoPlayerById(videoId: String, position: Long) = throttle.runUnlessThrottled {
        context.startActivity(
            VideoPlayerActivity.newIntentForVideoId(context, videoId, position)
        )
    }
    /**
     * Starting is delegated to ConversationActivity.start with the context, so no Intent is built
     * here. openGroup and the group video-call opener follow the same pattern.
     */
    fun openConversation(postId: Long) = throttle.runUnlessThrottled {
        ConversationActivity.start(context, postId)
    }
    fun openGroup(groupId: Long) = throttle.runUnlessThrottled {
        GroupActivity.start(context, groupId)
    }
    fun openReviewDeletion(activityRequest: RequestCode) = throttle.runUnlessThrottled {
        val intent = Intent(context, ReviewDeletionActivity::class.java)
        launchForResult(intent, activityRequest.code)
    }
    /**
     * Every web page opened through this class passes through here, including the resource-based
     * help, privacy and terms pages.
     */
    fun openWeb(url: String, title: String = "") = throttle.runUnlessThrottled {
        context.startActivity(WebActivity.newIntent(context, url, title))
    }
    /**
     * Unlike the other result launches, this one uses the fixed RequestCode.REVIEW_CREATE instead
     * of a caller-supplied code, so the host's result handling must match that code. The user is
     * serialized with toJson into Args. openReviewCreate builds the same intent but expects no
     * result.
     */
    fun openReviewCreateForResult(user: User, reviewText: String) = throttle.runUnlessThrottled {
        val intent = Intent(context, ReviewCreateActivity::class.java)
            .attachFragmentArgs(ReviewCreateActivity.Args(user.toJson(), reviewText))
        launchForResult(intent, RequestCode.REVIEW_CREATE.code)
    }
    /**
     * The Args here are GroupBannedMembersFragment's type, not the target activity's, unlike the
     * other Args launches in this class.
     */
    fun openBannedMembers(userId: Long) = throttle.runUnlessThrottled {
        context.startActivity(
            Intent(context, GroupBannedMembersActivity::class.java)
                .attachFragmentArgs(GroupBannedMembersFragment.Args(userId))
        )
    }
    fun openPhoneNumberCheck(activityRequest: RequestCode) {
        throttle.runUnlessThrottled {
            val intent = Intent(context, PhoneNumberCheckActivity::class.java)
            launchForResult(intent, activityRequest.code)
        }
    }
    fun openGroupShare(group: Group) = throttle.runUnlessThrottled {
        context.startActivity(
            Intent(context, GroupShareActivity::class.java)
                .attachFragmentArgs(GroupShareActivity.Args(group.toJson()))
        )
    }
    /**
     * conferenceId may be null, and it is forwarded as is to the activity's start helper.
     */
    fun openTwilioVideoCall(groupId: Long, conferenceId: Long?) = throttle.runUnlessThrottled {
        TwilioVideoCallActivity.start(context, groupId, conferenceId)
    }
    fun openPhoneNumberStatus(phoneNumber: String) = throttle.runUnlessThrottled {
        context.startActivity(
            Intent(context, PhoneNumberCheckStatusActivity::class.java)
                .attachFragmentArgs(PhoneNumberCheckStatusActivity.Args(phoneNumber))
        )
    }
    fun openCreatePost(post: Post, activityRequest: RequestCode) = throttle.runUnlessThrottled {
        val intent = CreatePostActivity.createIntent(context, post)
        launchForResult(intent, activityRequest.code)
    }
    /**
     * countryCode travels inside Args, and the outcome returns to the host under
     * activityRequest.code.
     */
    fun openPhoneNumberSubmit(countryCode: String, activityRequest: RequestCode) = throttle.runUnlessThrottled {
        val intent = Intent(context, PhoneNumberCheckSubmitActivity::class.java)
            .attachFragmentArgs(PhoneNumberCheckSubmitActivity.Args(countryCode))
        launchForResult(intent, activityRequest.code)
    }
    fun openConversationList(postIds: List<Long>) = throttle.runUnlessThrottled {
        context.startActivity(ConversationActivity.buildPostsIntent(context, postIds))
    }
    /**
     * The group travels as a JSON string under the key "group", while openGroupShare puts the same
     * JSON into Args. Each receiver must read its own form.
     */
    fun openGroupModeratorSelect(group: Group) = throttle.runUnlessThrottled {
        context.startActivity(
            Intent(context, GroupModeratorSelectActivity::class.java)
                .putExtra("group", group.toJson()))
    }
    fun openAnalysisSettings() = throttle.runUnlessThrottled {
        context.startActivity(
            AnalysisSettingActivity.newIntent(context)
        )
    }
    fun openDataTakeover(takeover: Boolean) = throttle.runUnlessThrottled {
        context.startActivity(
            DataTakeoverActivity.createIntent(context, takeover)
        )
    }
    fun openAccountInput(mode: Int) = throttle.runUnlessThrottled {
        context.startActivity(
            AccountInputActivity.createIntent(context, mode)
        )
    }
    /**
     * Defaults are startIndex 0, messageId 0 and secure false. For example,
     * openImageViewer(listOf(a, b, c), 2) builds Args(listOf(a, b, c), 2, 0, false).
     */
    fun openImageViewer(
        imageUrls: List<String>,
        startIndex: Int = 0,
        messageId: Long = 0,
        secure: Boolean = false
    ) = throttle.runUnlessThrottled {
        context.startActivity(
          Intent(context, ImageViewerActivity::class.java)
                .attachFragmentArgs(ImageViewerActivity.Args(imageUrls, startIndex, messageId, secure))
        )
    }

    /**
     * The search term travels under the literal key "keyword", and the result comes back to the
     * host's result callback under activityRequest.code.
     */
    fun openImageSearch(keyword: String, activityRequest: RequestCode) = throttle.runUnlessThrottled {
        val intent = Intent(context, ImageSearchActivity::class.java)
            .putExtra("keyword", keyword)
        launchForResult(intent, activityRequest.code)
    }

    /**
     * The host reads the selection back by passing the returned Intent to getResultImages.
     */
    fun openSelectedImages(images: List<ImageViewModel>, activityRequest: RequestCode) = throttle.runUnlessThrottled {
        launchForResult(
            ShowSelectedImagesActivity.createIntent(context, images),
            activityRequest.code,
        )
    }

    /**
     * This does not use context or throttle. The intent must carry EXTRA_RESULT_IMAGES: a missing
     * extra gives null from the platform call, and returning that as a non-null List throws
     * NullPointerException.
     */
    fun getResultImages(intent: Intent): List<ImageViewModel> {
        // Reads the list stored under the key that ShowSelectedImagesActivity defines, so it pairs
        // with the Intent that activity returns after openSelectedImages.
        return intent.getParcelableArrayListExtra(ShowSelectedImagesActivity.EXTRA_RESULT_IMAGES)
    }
    fun openVideoPlayerByUrl(videoUrl: String, position: Long) = throttle.runUnlessThrottled {
        context.startActivity(
            VideoPlayerActivity.newIntentForUrl(context, videoUrl, position)
        )
    }
    fun openIdCardCheckForResult(activityRequest: RequestCode) = throttle.runUnlessThrottled {
        launchForResult(
            Intent(context, IdCardCheckSupportActivity::class.java)
                .attachFragmentArgs(IdCardCheckSupportActivity.Args(false)),
            activityRequest.code
        )
    }

    fun openFollowList(owner: Boolean, showMenu: Boolean) = throttle.runUnlessThrottled {
        context.startActivity(
            Intent(context, FollowActivity::class.java)
                .attachFragmentArgs(FollowActivity.Args(owner, showMenu))
        )
    }

    fun openGroupNotificationSettings(groupId: Long, showDuty: Boolean) = throttle.runUnlessThrottled {
        context.startActivity(
            Intent(context, GroupNotificationSettingsActivity::class.java)
                .attachFragmentArgs(
                    GroupNotificationSettingsActivity.Args(
                        groupId,
                        showDuty,
                    )
                )
        )
    }

    /**
     * This is an implicit ACTION_VIEW intent. Uri.parse does not validate the string, and when no
     * installed app handles it, startActivity throws ActivityNotFoundException. Because context is
     * always an Activity, no FLAG_ACTIVITY_NEW_TASK is needed.
     */
    fun openUrl(url: String) = throttle.runUnlessThrottled {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }

    fun openReviewCreate(user: User, reviewText: String) = throttle.runUnlessThrottled {
        context.startActivity(
            Intent(context, ReviewCreateActivity::class.java)
                .attachFragmentArgs(ReviewCreateActivity.Args(user.toJson(), reviewText))
        )
    }

    /**
     * Builds the same intent as openGroupInfo, but routes it through launchForResult so the
     * caller's host receives the result.
     */
    fun openGroupInfoForResult(groupId: Long, activityRequest: RequestCode) = throttle.runUnlessThrottled {
        launchForResult(
            GroupInfoActivity.newIntent(context, groupId),
            activityRequest.code
        )
    }

    fun openGroupInvite(group: Group) = throttle.runUnlessThrottled {
        context.startActivity(
            Intent(context, GroupInviteActivity::class.java)
                .putExtra("group_id", group.id)
        )
    }

    /**
     * Passes group.id rather than the serialized group, with showPending as the second Args value.
     */
    fun openGroupMembers(group: Group, showPending: Boolean) = throttle.runUnlessThrottled {
        context.startActivity(
            Intent(context, GroupMemberActivity::class.java)
                .attachFragmentArgs(GroupMemberActivity.Args(group.id, showPending))
        )
    }

    // フラグメントがあればフラグメントから、なければアクティビティからforResult付きで起動する
    private fun launchForResult(intent: Intent, requestCode: Int) {
        // Starting from the fragment makes the result arrive in that fragment's onActivityResult.
        // The fragment must still be attached at this point.
        if (fragment != null) {
            fragment.startActivityForResult(intent, requestCode)
        } else {
            // fragment is null only for forActivity Navigators, and those always receive an
            // activity, so this route belongs to them.
            activity!!.startActivityForResult(intent, requestCode)
        }
    }

    /**
     * These two functions are the only way to build a Navigator, and each call makes a new
     * instance with its own throttle.
     */
    companion object Factory {
        fun forActivity(activity: Activity): Navigator {
            return Navigator(activity, null)
        }

        fun forFragment(fragment: Fragment): Navigator {
            return Navigator(null, fragment)
        }
    }
}

/*
 * Decides whether the signed-in user may enter a chat with another user, then either shows a
 * dialog explaining why not or fetches or creates the room and opens it. openChatRoom runs
 * checkChatRestriction, which tests mutual follow, then school-level closeness, then a birth date,
 * and returns the first failure. A failure leads to showRestrictionDialog; success leads to the
 * room request. The banner and prompt checks read config flags, preferences and the current
 * account. shouldShowVerificationBanner also reads the phone-number state that
 * loadVerificationState stores, so it stays false until that Completable has succeeded.
 */
package com.zalvaza.himabu.chataccess

import android.content.Context
import app.imageloader.ignoreResult
import app.qr.util.Throttle
import com.bralevio.himabuThai.R
import com.zalvaza.himabu.AppPreferences
import com.zalvaza.himabu.HimabuConfig
import com.zalvaza.himabu.account.AccountManager
import com.zalvaza.himabu.base.ErrorHandler
import com.zalvaza.himabu.chat.activity.ChatActivity
import com.zalvaza.himabu.navigation.Navigator
import com.zalvaza.himabu.common.dialog.SimpleAlertDialog
import com.zalvaza.himabu.idcardcheck.IdCardCheckManager
import com.zalvaza.himabu.interactor.AccountRepository
import com.zalvaza.himabu.interactor.ChatRoomRepository
import com.zalvaza.himabu.model.realm.ChatRoom
import com.zalvaza.himabu.model.realm.StickerPack
import com.zalvaza.himabu.model.realm.User
import com.zalvaza.himabu.util.ProgressDialogManager
import io.reactivex.Completable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/**
 * トークルームに関わる責務
 * トークルームへのエントリー、作成ができる
 */
class ChatEntryManager(
    private val config: HimabuConfig,
    private val account: AccountManager,
    private val chatInteractor: ChatRoomRepository,
    private val userInteractor: AccountRepository,
    private val prefs: AppPreferences
) {
    /**
     * Result of checkChatRestriction; without a messageId, only OK lets openChatRoom go on to the
     * room request.
     */
    enum class ChatEntryRestriction {
        OK,
        /** 相互フォローでないと入れない */
        NEED_MUTUAL_FOLLOW,
        /** 同級生のフレンドでなければ入れない */
        GENERATION_GAP_NOT_ALLOWED,
        /** 身分証による年齢確認が必要 */
        NEED_ID_CARD_VERIFIED,
    }

    /**
     * One instance is shared by every openChatRoom call, and each call's whole body runs inside
     * runUnlessThrottled.
     */
    private val runner = Throttle()

    /** 電話番号認証状況 */
    private var verificationState: AccountRepository.PhoneNumberCheckResult? = null

    /**
     * True only when both flags are set; for example, following without followedBy gives false.
     */
    private fun isMutualFollow(user: User): Boolean {
        return user.following && user.followedBy
    }

    /**
     * Throws if no user is signed in. A present birth date counts as passing the ID-card
     * restriction in checkChatRestriction.
     */
    private fun hasBirthDate(): Boolean {
        val me = account.currentUser!!
        return me.birthDate != null
    }

    private fun showRestrictionDialog(context: Context, reason: ChatEntryRestriction, navigator: Navigator) {
        // Only the generation-gap reason gets two buttons, and its first button opens the
        // chat-rules page. Every other reason gets a single got-it button and 0 for the second
        // button text.
        val isGenerationGap = reason == ChatEntryRestriction.GENERATION_GAP_NOT_ALLOWED
        // OK has no message of its own and maps to 0 through the else branch.
        val description = when (reason) {
            ChatEntryRestriction.NEED_MUTUAL_FOLLOW -> R.string.error_mutual_follow_only
            ChatEntryRestriction.GENERATION_GAP_NOT_ALLOWED -> R.string.error_chat_generation_gap_not_allowed
            ChatEntryRestriction.NEED_ID_CARD_VERIFIED -> R.string.error_chat_required_id_check
            else -> 0
        }
        val first = if (isGenerationGap) R.string.chat_rules else R.string.common_got_it
        val second = if (isGenerationGap) R.string.common_not_now else 0

        SimpleAlertDialog(
            context,
            title = R.string.chat_alert_generation_gap_title,
            description = description,
            firstActionButtonText = first,
            // drawable resource
            firstButtonBackground = 2131231392,
            secondActionButtonText = second,
            onFirstActionButtonClick = {
                if (isGenerationGap) {
                    val title = context.getString(R.string.chat_rules)
                    navigator.openWeb(context.getString(R.string.url_chat_ability), title)
                }
                true
            }
        ).show()
    }

    /**
     * @param user チャット相手
     */
    fun openChatRoom(context: Context, navigator: Navigator, user: User, messageId: Long? = null) {
        // The restriction check and the room request both happen inside the throttle.
        runner.runUnlessThrottled {
            val restrict = checkChatRestriction(user)
            // A non-null messageId skips the restriction, so opening from a specific message
            // proceeds even when entry would otherwise be refused.
            if (messageId == null && restrict != ChatEntryRestriction.OK) {
                showRestrictionDialog(context, restrict, navigator)
                return@runUnlessThrottled
            }

            // The loading dialog is dismissed in doFinally, so it closes on success and on error
            // alike.
            ProgressDialogManager(context).also { progress ->
                progress.showMessageRes(R.string.common_loading)

                // ChatActivity starts only if the response carries a chat; a null chat just closes
                // the dialog.
                chatInteractor.getOrCreateChatRoom(user, messageId)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.io())
                    .doFinally { progress.dismissDialog() }
                    .subscribe({ res ->
                        res.chat?.let { ChatActivity.start(context, it.id) }
                    }, {
                        // Errors are shown only when the context implements ErrorHandler;
                        // otherwise nothing is displayed.
                        if (context is ErrorHandler) {
                            context.showErrorDialog(it)
                        }
                    })
                    .ignoreResult()
            }
        }
    }

    /**
     * 指定のスタンプパックが、まだアプリ内報酬を受け取っていないか
     */
    fun isStickerPackRestricted(stickerPack: StickerPack): Boolean {
        // For example, if the reward is unclaimed and the pack id is in the promotion list, the
        // result is true. Once the reward is claimed, every pack gives false.
        val enabled = !prefs.snsShareRewardClaimedForSticker
        return enabled && prefs.promotionStickerPackIdList.contains(stickerPack.id)
    }

    /**
     * The checks run in a fixed order and the first failing one wins. A user who needs mutual
     * follow and is also far in school level yields NEED_MUTUAL_FOLLOW. Throws if no user is
     * signed in.
     */
    fun checkChatRestriction(user: User): ChatEntryRestriction {
        val me = account.currentUser!!

        val checkMutualFollow = user.mutualChat
        // Skipped when either side is admin or official.
        val checkGenerationGap =
            config.isGenerationGapCheckEnabled && !user.isAdminOrOfficial() && !me.isAdminOrOfficial()

        val checkIdCard = config.isIdCardCheckEnabled && user.chatRequiredIdCheck
        return when {
            checkMutualFollow && !isMutualFollow(user) -> ChatEntryRestriction.NEED_MUTUAL_FOLLOW
            checkGenerationGap && !userInteractor.isSchoolLevelClose(user) ->
                ChatEntryRestriction.GENERATION_GAP_NOT_ALLOWED
            checkIdCard && !hasBirthDate() -> ChatEntryRestriction.NEED_ID_CARD_VERIFIED
            else -> ChatEntryRestriction.OK
        }
    }

    /**
     * Stores the result on the main thread for shouldShowVerificationBanner; the returned
     * Completable drops the emitted value itself.
     */
    fun loadVerificationState(): Completable {
        return userInteractor.getPhoneNumberCheckStatus()
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSuccess {
                verificationState = it
            }
            .ignoreElement()
    }

    /**
     * 電話番号で認証していない、かつ電話番号認証が必須の場合はtrue
     */
    fun shouldShowVerificationBanner(room: ChatRoom): Boolean {
        // The config switch and the preference must both be on before any account check runs.
        if (!config.isPhoneNumberCheckEnabled) {
            return false
        }
        if (!prefs.phoneNumberCheckRequiredBlockerViewEnabled) {
            return false
        }

        val me = account.currentUser

        val ver = verificationState
        return when  {
            me == null -> false
            me.isAdminOrOfficial() -> false
            // For one-to-one rooms, friend must be non-null here or the !! throws.
            !room.isGroup() && room.friend!!.isAdminOrOfficial() -> false
            // While verificationState is still null, this branch fails and the result is false.
            ver != null && ver.isRequired && !ver.isChecked -> true
            else -> false
        }
    }

    fun shouldPromptIdCardCheck(room: ChatRoom, idCardCheckNavigator: IdCardCheckManager): Boolean {
        if (!config.isIdCardCheckEnabled) {
            return false
        }
        if (!prefs.idCardCheckRequiredBlockerViewEnabled) {
            return false
        }

        val me = account.currentUser
        return when  {
            me == null -> false
            me.isAdminOrOfficial() -> false
            !room.isGroup() && room.friend!!.isAdminOrOfficial() -> false
            // Exactly one submission with a check still in progress suppresses the prompt; with
            // two or more submissions, the prompt can still show.
            prefs.idCardCheckSubmittedCount == 1L && idCardCheckNavigator.isChecking -> false
            // A missing birth date is the same signal hasBirthDate uses for the chat restriction.
            me.birthDate == null && prefs.idCardCheckRequired -> true
            else -> false
        }
    }
}

/*
 * Maps failures from server calls to a fixed set of error kinds, and maps those kinds to string
 * resource ids for display. For a Throwable, errorResponse copies the HTTP error body without
 * consuming it and parses it as ErrorResponse. getErrorType then prefers that body's error_code
 * and otherwise classifies by exception type. getErrorTitleIdAndMessageId turns the kind and the
 * failed ErrorAction into an optional title and message, and shouldSuggestVip decides which quota
 * message variant is requested.
 */
package com.zalvaza.himabu.api.error

import com.bralevio.himabuThai.R
import com.zalvaza.himabu.util.JsonParser
import retrofit2.HttpException
import retrofit2.Response
import java.io.IOException

/**
 * Negative codes and 401 to 500 are matched only against the body's error_code, never against the
 * HTTP status. Codes from 99990 up are assigned locally from exception types.
 */
enum class ServerError(val code: Int) {
    Unknown(0),
    InvalidParameter(-1),
    RegisteredUser(-2),
    AccessTokenExpired(-3),
    ScreenNameAlreadyBeenTaken(-4),
    UserNotFound(-5),
    PostNotFound(-6),
    ChatRoomNotFound(-7),
    ChatMessageNotFound(-8),
    UserNotFoundAtChatRoom(-9),
    UserMustBeOverTwoAtChatRoom(-10),
    IncorrectPassword(-11),
    UserBlocked(-12),
    PrivateUser(-13),

    ApplicationNotFound(-14),
    BadSNSCredentials(-15),
    SNSAlreadyConnected(-16),

    CannotDisconnectSNS(-17),
    AccessTokenInvalid(-18),
    SpotNotFound(-19),
    UserBanned(-20),
    UserTemporaryBanned(-21),

    SchoolInfoChange(-22),
    CannotDeleteNewUser(-26),

    GroupIsFull(-100),
    BannedFromGroup(-103),
    InvalidCurrentPassword(-201),
    InvalidPassword(-202),
    ExitEmail(-203),
    GroupOwnerBlockedYou(-312),
    TalkWithMutualFollowsOnly(-313),
    NotAVipUser(-326),
    BlockingLimitExceeded(-331),
    VerificationCodeWrong(-332),
    VerificationCodeExpired(-333),
    GenerationGapNotAllowedForChat(-338),
    GroupOwnerOrGroupModeratorOnly(-339),
    SnsShareRewardAlreadyBeenClaimed(-342),
    QuotaLimitExceeded(-343),
    ChatRequiredIdCheck(-346),
    OnlyAgeVerifiedUserCanJoinGroup(-347),
    RequirePhoneVerificationToChat(-348),
    InvalidAppVersion(-800),
    WrongRefreshToken(401),
    AccessForbidden(403),
    NotFound(404),

    InternalServerError(500),

    /**
     * Unable to connect to the internet.
     */
    Offline(99990),

    /**
     * These errors are produced locally.
     */
    FeatureMaintenance(99991),
    Custom(99992)
    ;

    /**
     * Returns nullable resource ids, where null means this method has no specific text for the
     * pair. A title is set only for QuotaLimitExceeded with one of five actions, and for
     * FeatureMaintenance. For example, QuotaLimitExceeded with Like and suggestVip true gives the
     * like quota title and the vip_suggest message, while with Default both ids are null.
     */
    fun getErrorTitleIdAndMessageId(
        action: ErrorAction,
        suggestVip: Boolean
    ): Pair<Int?, Int?> {
        val titleId = when (this) {
            // Actions other than these five get no title, the same set that shouldSuggestVip
            // accepts.
            QuotaLimitExceeded -> when (action) {
                ErrorAction.Follow -> R.string.error_follow_quota_exceeded_title
                ErrorAction.Unfollow -> R.string.error_unfollow_quota_exceeded_title
                ErrorAction.Review -> R.string.error_review_quota_exceeded_title
                ErrorAction.Like -> R.string.error_like_quota_exceeded_title
                ErrorAction.Repost -> R.string.error_repost_quota_exceeded_title
                else -> null
            }
            FeatureMaintenance -> R.string.error_feature_maintenance_title
            else -> null
        }

        val messageId = when (this) {
            Unknown -> null
            Offline -> R.string.error_offline
            ScreenNameAlreadyBeenTaken -> R.string.error_id_been_taken
            UserNotFound -> R.string.common_user_not_found
            UserBlocked -> R.string.error_user_blocked
            TalkWithMutualFollowsOnly -> R.string.error_mutual_follow_only
            ChatRequiredIdCheck -> R.string.error_chat_required_id_check
            GroupIsFull -> R.string.group_join_full
            BannedFromGroup -> R.string.group_join_unable
            BlockingLimitExceeded -> R.string.error_over_block
            VerificationCodeWrong -> R.string.phone_number_check_alert_wrong_code
            VerificationCodeExpired -> R.string.phone_number_check_alert_expired_code
            InvalidPassword, InvalidCurrentPassword -> R.string.error_wrong_password_or_email
            ExitEmail -> R.string.error_email_been_taken
            SNSAlreadyConnected -> R.string.error_sns_been_taken
            GenerationGapNotAllowedForChat -> R.string.error_chat_generation_gap_not_allowed
            GroupOwnerOrGroupModeratorOnly -> R.string.error_group_owner_or_group_moderator_only
            SnsShareRewardAlreadyBeenClaimed -> R.string.error_sns_share_reward_been_taken
            CannotDeleteNewUser -> R.string.error_cannot_delete_new_user
            // suggestVip only chooses between the two message variants; the title is the same
            // either way.
            QuotaLimitExceeded -> if (suggestVip) {
                when (action) {
                    ErrorAction.Follow -> R.string.error_follow_quota_exceeded_message_vip_suggest
                    ErrorAction.Unfollow -> R.string.error_unfollow_quota_exceeded_message_vip_suggest
                    ErrorAction.Review -> R.string.error_review_quota_exceeded_message_vip_suggest
                    ErrorAction.Like -> R.string.error_like_quota_exceeded_message_vip_suggest
                    ErrorAction.Repost -> R.string.error_repost_quota_exceeded_message_vip_suggest
                    else -> null
                }
            } else {
                when (action) {
                    ErrorAction.Follow -> R.string.error_follow_quota_exceeded_message
                    ErrorAction.Unfollow -> R.string.error_unfollow_quota_exceeded_message
                    ErrorAction.Review -> R.string.error_review_quota_exceeded_message
                    ErrorAction.Like -> R.string.error_like_quota_exceeded_message
                    ErrorAction.Repost -> R.string.error_repost_quota_exceeded_message
                    else -> null
                }
            }
            // AccessForbidden gets a message only when the action was a group ban or a moderator
            // promotion; for any other action both ids are null.
            AccessForbidden -> when (action) {
                ErrorAction.BanFromGroup,
                ErrorAction.AddToGroupModerator -> {
                    R.string.error_group_member_left
                }
                else -> null
            }
            FeatureMaintenance -> R.string.error_feature_maintenance_message
            else -> null
        }
        return titleId to messageId
    }

    companion object {

        /**
         * Clones an error response's body as a [String]. Returns `null`
         * when the response has no error body.
         */
        private fun cloneErrorBody(response: Response<*>): String? {
            // Reading the body directly would consume it. Requesting Long.MAX_VALUE buffers the
            // whole body, and reading from a clone of the buffer leaves the original bytes in
            // place for later reads.
            val body = response.errorBody() ?: return null
            val source = body.source()
            source.request(Long.MAX_VALUE)
            return source.buffer.clone().readUtf8()
        }

        /**
         * Receives the current exception and returns the [ErrorResponse]
         * provided by the server. Returns `null` if the throwable is not an
         * [HttpException] or its error body is missing or cannot be parsed.
         */
        fun errorResponse(throwable: Throwable): ErrorResponse? {
            // Any exception thrown while reading or parsing is swallowed and reported as null, so
            // getErrorType falls back to classifying by exception type.
            try {
                val response = (throwable as? HttpException)?.response()
                    ?: return null
                val responseString = cloneErrorBody(response) ?: return null
                return JsonParser.fromJson(responseString, ErrorResponse::class.java)

            } catch (e: Exception) {
            }
            return null
        }

        /**
         * Tries to get the server's [ServerError] code as [ServerError]
         * enum. If such error cannot be found return [ServerError.Unknown].
         */
        fun fromCode(code: Int): ServerError =
            values().find { it.code == code } ?: Unknown

        /**
         * Finds the error type of the provided [throwable].
         */
        fun getErrorType(throwable: Throwable): ServerError {
            // Parses the body once here and passes the result on, so the two-argument overload
            // never reads the response itself.
            val errorResponse = errorResponse(throwable)
            return getErrorType(throwable, errorResponse)
        }

        /**
         * Will determine whether we should suggest the user
         * to buy VIP by
         *
         *  1. Checking if the user is not a VIP.
         *  2. Making sure the error code meets the codes that suggest VIP (only
         *     [QuotaLimitExceeded]).
         *  3. Making sure the [ErrorAction] meets its requirement (only
         *     [ErrorAction.Like], [ErrorAction.Follow],
         *     [ErrorAction.Unfollow], [ErrorAction.Review],
         *     and [ErrorAction.Repost]).
         */
        fun shouldSuggestVip(isVip: Boolean, error: ServerError, action: ErrorAction): Boolean =
            !isVip && error == QuotaLimitExceeded &&
                (action == ErrorAction.Like || action == ErrorAction.Follow
                    || action == ErrorAction.Unfollow
                    || action == ErrorAction.Review || action == ErrorAction.Repost)

        /**
         * A parsed body wins over the exception type. A body with error_code -343 gives
         * QuotaLimitExceeded, and a body with an unlisted code such as -999 gives Unknown rather
         * than any type-based result.
         */
        fun getErrorType(throwable: Throwable, response: ErrorResponse?): ServerError =
            when {
                response != null -> fromCode(response.errorCode)

                throwable is FeatureMaintenanceException -> FeatureMaintenance

                throwable is CustomException -> Custom

                // Any other I/O failure, such as a timeout or a dropped connection, is reported as
                // Offline.
                throwable is IOException -> Offline

                else -> Unknown
            }
    }
}

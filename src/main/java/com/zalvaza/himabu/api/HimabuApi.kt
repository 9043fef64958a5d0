/*
 * Declares the client's HTTP endpoints as a Retrofit service interface. Verb and path annotations
 * choose each request, and @Path, @Query, @Part and @Body place each argument in the URL, query
 * string, multipart form or serialized body. Calls whose response is read return an RxJava Single
 * of the decoded type, and calls where only success or failure matters return Completable. Most
 * paths resolve against the base URL of the Retrofit instance, while the config and WebRTC calls
 * use absolute hosts from the companion constants. Kotlin default arguments are filled in at the
 * call site, and a null optional argument leaves its parameter or part out.
 */
package com.zalvaza.himabu.api

import com.zalvaza.himabu.api.request.GroupChatRequest
import com.zalvaza.himabu.api.request.GroupInviteRequest
import com.zalvaza.himabu.api.request.LoginEmailUserRequest
import com.zalvaza.himabu.api.request.LoginSnsUserRequest
import com.zalvaza.himabu.api.request.ReadAttachmentRequest
import com.zalvaza.himabu.api.request.SearchUsersRequest
import com.zalvaza.himabu.api.request.WebRtcFeedbackRequest
import com.zalvaza.himabu.api.request.WebRtcJoinRequest
import com.zalvaza.himabu.api.request.WebRtcReportRequest
import com.zalvaza.himabu.api.response.CreateChatRoomResponse
import com.zalvaza.himabu.api.response.CreateGroupResponse
import com.zalvaza.himabu.api.response.CreatePostResponse
import com.zalvaza.himabu.api.response.CreateUserResponse
import com.zalvaza.himabu.api.response.GetApplicationConfigResponse
import com.zalvaza.himabu.api.response.GetBanWordsResponse
import com.zalvaza.himabu.api.response.GetBlockedUserIdsResponse
import com.zalvaza.himabu.api.response.GetBlockedUsersResponse
import com.zalvaza.himabu.api.response.GetChatRoomResponse
import com.zalvaza.himabu.api.response.GetChatRoomsResponse
import com.zalvaza.himabu.api.response.GetFollowRequestUsersResponse
import com.zalvaza.himabu.api.response.GetFollowUsersResponse
import com.zalvaza.himabu.api.response.GetFootprintsResponse
import com.zalvaza.himabu.api.response.GetGifsDataResponse
import com.zalvaza.himabu.api.response.GetGroupCategoriesResponse
import com.zalvaza.himabu.api.response.GetGroupResponse
import com.zalvaza.himabu.api.response.GetGroupUserResponse
import com.zalvaza.himabu.api.response.GetGroupsResponse
import com.zalvaza.himabu.api.response.GetHimaUsersResponse
import com.zalvaza.himabu.api.response.GetMessagesResponse
import com.zalvaza.himabu.api.response.GetPhoneStatusResponse
import com.zalvaza.himabu.api.response.GetPostLikersResponse
import com.zalvaza.himabu.api.response.GetPostResponse
import com.zalvaza.himabu.api.response.GetPostTagsResponse
import com.zalvaza.himabu.api.response.GetPostsResponse
import com.zalvaza.himabu.api.response.GetPresignedUrlResponse
import com.zalvaza.himabu.api.response.GetRecommendedUserIdsResponse
import com.zalvaza.himabu.api.response.GetSocialShareUsersResponse
import com.zalvaza.himabu.api.response.GetStickerPacksResponse
import com.zalvaza.himabu.api.response.GetTwilioTokenResponse
import com.zalvaza.himabu.api.response.GetUnreadStatusResponse
import com.zalvaza.himabu.api.response.GetUserActivitiesResponse
import com.zalvaza.himabu.api.response.GetUserResponse
import com.zalvaza.himabu.api.response.GetUserReviewsResponse
import com.zalvaza.himabu.api.response.GetUserTimestampResponse
import com.zalvaza.himabu.api.response.GetUsersResponse
import com.zalvaza.himabu.api.response.IdCardCheckRequestResponse
import com.zalvaza.himabu.api.response.JoinWebRTCRoomResponse
import com.zalvaza.himabu.api.response.LikePostsResponse
import com.zalvaza.himabu.api.response.NotificationSettingsResponse
import com.zalvaza.himabu.api.response.PhoneNumberCheckRequestsResponse
import com.zalvaza.himabu.api.response.ReportInAppResponse
import com.zalvaza.himabu.api.response.SendMessageResponse
import com.zalvaza.himabu.api.response.VoteSurveyResponse
import com.zalvaza.himabu.model.Post
import io.reactivex.Single
import io.reactivex.Completable
import okhttp3.RequestBody
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query

interface HimabuApi {
    // ============================================
    // CONFIG API
    // ============================================

    @GET("$SETTINGS_API/apps/{app}")
    fun getAppConfig(@Path("app") appName: String): Single<GetApplicationConfigResponse>

    /**
     * The URL is absolute, built from SETTINGS_API, so it ignores the Retrofit base URL. Its v2
     * segment belongs to the settings path, not to the v1/v2 split used by the relative endpoints.
     */
    @GET("$SETTINGS_API/v2/banned_words")
    fun getBanWords(): Single<GetBanWordsResponse>

    // ============================================
    // WEBRTC API
    // ============================================

    @POST("$WEBRTC_API/{app_key}/rooms/{room_id}/room_users")
    fun joinWebRTC(
        @Path("app_key") appKey: String,
        @Path("room_id") roomId: String,
        @Body request: WebRtcJoinRequest
    ): Single<JoinWebRTCRoomResponse>

    /**
     * Counterpart of joinWebRTC. The same app_key and room_id, plus the user id, address the
     * room_users entry to delete, and Completable is used since nothing is read back.
     */
    @DELETE("$WEBRTC_API/{app_key}/rooms/{room_id}/room_users/{user_id}")
    fun leaveWebRTC(
        @Path("app_key") appKey: String,
        @Path("room_id") roomId: String,
        @Path("user_id") userId: String
    ): Completable

    @POST("$WEBRTC_API/{app_key}/rooms/{room_id}/room_users/{user_id}/feedback")
    fun sendWebRTCFeedback(
        @Path("app_key") appKey: String,
        @Path("room_id") roomId: String,
        @Path("user_id") userId: String,
        @Body request: WebRtcFeedbackRequest
    ): Completable

    /**
     * Same addressing as sendWebRTCFeedback. Only the last segment (report) and the body type
     * differ, so errors are filed per user inside a room.
     */
    @POST("$WEBRTC_API/{app_key}/rooms/{room_id}/room_users/{user_id}/report")
    fun reportWebRTCError(
        @Path("app_key") appKey: String,
        @Path("room_id") roomId: String,
        @Path("user_id") userId: String,
        @Body request: WebRtcReportRequest
    ): Completable

    // ============================================
    // CHAT ROOM API (v1/chat_rooms, v2/chat_rooms)
    // ============================================

    @GET("v2/chat_rooms")
    fun getAllChatRooms(
        @Query("from_timestamp") fromTimestamp: Long? = null,
    ): Single<GetChatRoomsResponse>

    /**
     * Uses the query key from_time, while getAllChatRooms uses from_timestamp. Passing null drops
     * the query parameter entirely rather than sending an empty value.
     */
    @GET("v2/chat_rooms/update")
    fun refreshChatRooms(
        @Query("from_time") fromTime: Long? = null,
    ): Single<GetChatRoomsResponse>

    /**
     * The id is percent-encoded into the path. The default of 0 is supplied by Kotlin at the call
     * site, so Retrofit always receives a value.
     */
    @GET("v2/chat_rooms/{id}")
    fun getChatRoom(
        @Path("id") chatRoomId: Long = 0,
    ): Single<GetChatRoomResponse>

    /**
     * from_message_id and to_message_id bound the message window. Each is sent only when non-null,
     * so passing neither requests the messages with no bound in the query.
     */
    @GET("v2/chat_rooms/{id}/messages")
    fun getMessages(
        @Path("id") chatRoomId: Long,
        @Query("from_message_id") fromMessageId: Long? = null,
        @Query("to_message_id") toMessageId: Long? = null,
    ): Single<GetMessagesResponse>

    /**
     * Shares GetUnreadStatusResponse and the from_time cursor with checkGroupUnreadStatus.
     */
    @GET("v1/chat_rooms/unread_status")
    fun checkChatUnreadStatus(
        @Query("from_time") fromTime: Long? = null,
    ): Single<GetUnreadStatusResponse>

    @Multipart
    @POST("v1/chat_rooms/new")
    fun createChatRoom(
        @Part("with_user_id") peerId: Long,
        @Part("matching_id") matchingId: Long? = null,
        @Part("hima_chat") isHimaChat: Boolean = false
    ): Single<CreateChatRoomResponse>

    /**
     * with_user_ids[] expands to one part per list element, e.g. [7, 9] yields two parts both
     * named with_user_ids[]. The icon part name embeds a closing quote, so the Content-Disposition
     * header reads name="icon"; filename="icon.jpg" and the icon travels as a file upload. A null
     * icon sends no file part.
     */
    @Multipart
    @POST("v2/chat_rooms/new")
    fun createGroupChatRoom(
        @Part("name") name: String,
        @Part("with_user_ids[]") peerIds: List<Long>,
        @Part("icon\"; filename=\"icon.jpg") icon: RequestBody? = null
    ): Single<CreateChatRoomResponse>

    /**
     * A null name leaves the name as it is. icon and background go as icon.jpg and bg.jpg file
     * parts only when non-null. A null part is just omitted, which is why clearing the background
     * has its own DELETE in deleteChatRoomBackground.
     */
    @Multipart
    @POST("v2/chat_rooms/{id}/edit")
    fun editChatRoom(
        @Path("id") chatRoomId: Long,
        @Part("name") name: String?,
        @Part("icon\"; filename=\"icon.jpg") icon: RequestBody? = null,
        @Part("background\"; filename=\"bg.jpg") bg: RequestBody? = null
    ): Completable

    /**
     * A DELETE with only the id in the path; no body or form is sent.
     */
    @DELETE("v2/chat_rooms/{id}/background")
    fun deleteChatRoomBackground(
        @Path("id") chatRoomId: Long
    ): Completable

    /**
     * Each id becomes its own chat_room_ids[] part. An empty list produces a multipart body with
     * no parts, which OkHttp refuses to build, so at least one id is required.
     */
    @Multipart
    @POST("v1/chat_rooms/mass_destroy")
    fun removeChatRoom(
        @Part("chat_room_ids[]") chatRoomIds: List<Long>
    ): Completable

    /**
     * Unlike the multipart calls, the invitee data travels as a serialized GroupChatRequest body.
     * kickUsersFromChatRoom posts the same body type to a different action segment.
     */
    @POST("v2/chat_rooms/{id}/invite")
    fun inviteToGroupChatRoom(
        @Path("id") chatRoomId: Long,
        @Body data: GroupChatRequest
    ): Completable

    /**
     * Mirror of inviteToGroupChatRoom: same id path and GroupChatRequest body, with kick instead
     * of invite.
     */
    @POST("v2/chat_rooms/{id}/kick")
    fun kickUsersFromChatRoom(
        @Path("id") chatRoomId: Long,
        @Body data: GroupChatRequest
    ): Completable

    /**
     * Both ids go into the path, so a message is marked read by room id and message id together.
     * No body is sent.
     */
    @POST("v2/chat_rooms/{id}/messages/{message_id}/read")
    fun readMessage(
        @Path("id") chatRoomId: Long,
        @Path("message_id") messageId: Long
    ): Completable

    /**
     * A POST without a body; the chat room id in the path is the only data sent.
     */
    @POST("v1/chat_rooms/{id}/screen_captured")
    fun sendChatMediaScreenshotNotification(
        @Path("id") chatRoomId: Long,
    ): Completable

    /**
     * Read state is reported through a ReadAttachmentRequest body, not through path ids as
     * readMessage does.
     */
    @POST("v1/chat_rooms/{id}/attachments_read")
    fun readAttachment(
        @Path("id") chatRoomId: Long,
        @Body data: ReadAttachmentRequest
    ): Completable

    /**
     * message_type and text are always sent. font_size, gif_image_id, attachment, sticker_pack_id
     * and sticker_id become parts only when non-null, so a plain text message passes just the room
     * id, type and text. A non-null attachment is uploaded as a file part named attachment with
     * the file name image.jpg.
     */
    @Multipart
    @POST("v1/chat_rooms/{id}/messages/new")
    fun sendMessage(
        @Path("id") chatRoomId: Long,
        @Part("message_type") messageType: String,
        @Part("text") text: String,
        @Part("font_size") fontSize: Int? = null,
        @Part("gif_image_id") gifId: Long? = null,
        @Part("attachment\"; filename=\"image.jpg") attachment: RequestBody? = null,
        @Part("sticker_pack_id") stickerPackId: Long? = null,
        @Part("sticker_id") stickerId: Long? = null
    ): Single<SendMessageResponse>

    /**
     * Reads the per-room setting; setChatRoomNotificationSettings writes to the same path with
     * POST.
     */
    @GET("v2/notification_settings/chat_rooms/{id}")
    fun getChatRoomNotificationSettings(
        @Path("id") chatRoomId: Long
    ): Single<NotificationSettingsResponse>

    /**
     * The switch travels as an Int in the notification_chat part, not as a Boolean.
     */
    @Multipart
    @POST("v2/notification_settings/chat_rooms/{id}")
    fun setChatRoomNotificationSettings(
        @Path("id") chatRoomId: Long,
        @Part("notification_chat") onOff: Int
    ): Completable

    /**
     * All three parts are non-null and always sent. reportGroup and reportPost use the same three
     * part names under their own v2 paths.
     */
    @Multipart
    @POST("v2/chat_rooms/{chat_room_id}/report")
    fun reportChatRoom(
        @Path("chat_room_id") chatRoomId: Long,
        @Part("category_id") categoryId: Long,
        @Part("reason") reason: String,
        @Part("opponent_id") opponentId: Long
    ): Single<ReportInAppResponse>

    // ============================================
    // GROUP API (v1/groups, v2/groups)
    // ============================================

    @GET("v2/groups")
    fun getGroups(
        @Query("page") page: Int = 0,
        @Query("from_timestamp") fromTimestamp: Long? = null
    ): Single<GetGroupsResponse>

    /**
     * Same paging pair as getGroups: page defaults to 0, and from_timestamp is dropped when null.
     */
    @GET("v2/groups/mine")
    fun getMyGroups(
        @Query("page") page: Int = 0,
        @Query("from_timestamp") fromTimestamp: Long? = null
    ): Single<GetGroupsResponse>

    /**
     * Shares the v2/groups path with getGroups and getGroupsInCategory; only the added keyword
     * query makes this a search. keyword is non-null, so it is always in the query string.
     */
    @GET("v2/groups")
    fun searchGroup(
        @Query("page") page: Int = 0,
        @Query("keyword") keyword: String,
        @Query("from_timestamp") fromTimestamp: Long? = null
    ): Single<GetGroupsResponse>

    /**
     * mode is required and is sent as given, apart from URL encoding.
     */
    @GET("v2/groups/popular")
    fun getPopularGroups(
        @Query("page") page: Int = 0,
        @Query("mode") mode: String,
        @Query("from_timestamp") fromTimestamp: Long? = null
    ): Single<GetGroupsResponse>

    /**
     * number is optional and omitted when null; page defaults to 0.
     */
    @GET("v1/groups/categories")
    fun getGroupCategories(
        @Query("page") page: Int = 0,
        @Query("number") number: Int? = null
    ): Single<GetGroupCategoriesResponse>

    /**
     * Third variant of v2/groups, selected by group_category_id. For example, page 2 in category 5
     * requests v2/groups?page=2&group_category_id=5, with from_timestamp left off.
     */
    @GET("v2/groups")
    fun getGroupsInCategory(
        @Query("page") page: Int = 0,
        @Query("group_category_id") groupCategoryId: Long,
        @Query("from_timestamp") fromTimestamp: Long? = null
    ): Single<GetGroupsResponse>

    /**
     * A v1 read of a single group. joinGroup and updateGroup return the same GetGroupResponse
     * type.
     */
    @GET("v1/groups/{id}")
    fun getGroup(
        @Path("id") groupId: Long
    ): Single<GetGroupResponse>

    /**
     * Nullable parts (topic, description and place included) are dropped from the body when null.
     * A null coverImage is simply omitted, so removing a cover goes through removeGroupCover.
     */
    @Multipart
    @POST("v2/groups/{id}/update")
    fun updateGroup(
        @Path("id") groupId: Long,
        @Part("topic") topic: String?,
        @Part("description") description: String?,
        @Part("is_private") isPrivate: Boolean?,
        @Part("secret") secret: Boolean?,
        @Part("only_verified_age") onlyVerifiedAge: Boolean?,
        @Part("place") place: String?,
        @Part("school_type") schoolType: Int?,
        @Part("gender") gender: Int?,
        @Part("group_category_id") categoryId: Long?,
        @Part("cover_image\"; filename=\"group_image.jpg") coverImage: RequestBody? = null,
        @Part("uuid") uuid: String,
        @Part("api_key") apiKey: String,
        @Part("timestamp") timestamp: Long,
        @Part("signed_info") signedInfo: String
    ): Single<GetGroupResponse>

    /**
     * Only topic is mandatory among the group fields. Each nullable field, and the cover_image
     * file part, is left out when null. The four trailing parts (uuid, api_key, timestamp,
     * signed_info) are required and passed through unchanged, so signed_info must be computed
     * before this call.
     */
    @Multipart
    @POST("v2/groups/new")
    fun createGroup(
        @Part("topic") topic: String,
        @Part("description") description: String?,
        @Part("secret") secret: Boolean?,
        @Part("is_private") isPrivate: Boolean?,
        @Part("only_verified_age") onlyVerifiedAge: Boolean?,
        @Part("place") place: String?,
        @Part("school_type") schoolType: Int?,
        @Part("gender") gender: Int?,
        @Part("group_category_id") categoryId: Long?,
        @Part("cover_image\"; filename=\"group_image.jpg") coverImage: RequestBody? = null,
        @Part("uuid") uuid: String,
        @Part("api_key") apiKey: String,
        @Part("timestamp") timestamp: Long,
        @Part("signed_info") signedInfo: String
    ): Single<CreateGroupResponse>

    /**
     * Returns the group after joining, so the response can refresh the group without a separate
     * getGroup call.
     */
    @POST("v1/groups/{id}/join")
    fun joinGroup(
        @Path("id") id: Long
    ): Single<GetGroupResponse>

    /**
     * A DELETE on the leave path; nothing is read back.
     */
    @DELETE("v1/groups/{id}/leave")
    fun leaveGroup(
        @Path("id") id: Long
    ): Completable

    /**
     * The {userId} path placeholder is filled from toUserId. Accept, decline, ban and unban all
     * use this group-then-user path shape.
     */
    @POST("v1/groups/{id}/accept/{userId}")
    fun acceptUserRequestGroup(
        @Path("id") id: Long,
        @Path("userId") toUserId: Long
    ): Completable

    /**
     * Same shape as acceptUserRequestGroup, with decline as the action segment.
     */
    @POST("v1/groups/{id}/decline/{userId}")
    fun declineUserRequestGroup(
        @Path("id") id: Long,
        @Path("userId") toUserId: Long
    ): Completable

    /**
     * Takes the same two ids as unbanUserFromGroup, which reverses the ban; getBannedGroupMembers
     * lists the banned users.
     */
    @POST("v1/groups/{id}/ban/{userId}")
    fun banUserFromGroup(
        @Path("id") id: Long,
        @Path("userId") toUserId: Long
    ): Completable

    /**
     * Reverse of banUserFromGroup, with the same path shape.
     */
    @POST("v1/groups/{id}/unban/{userId}")
    fun unbanUserFromGroup(
        @Path("id") id: Long,
        @Path("userId") userId: Long
    ): Completable

    /**
     * Pages by page number starting from 0, unlike the v2 member calls, which page by from_id.
     */
    @GET("v1/groups/{id}/ban_list")
    fun getBannedGroupMembers(
        @Path("id") groupId: Long,
        @Query("page") page: Int = 0
    ): Single<GetUsersResponse>

    /**
     * Removes one moderator per call, while addGroupModerators adds many in one form.
     */
    @POST("v1/groups/{group_id}/fire/{user_id}")
    fun removeGroupModerator(
        @Path("group_id") id: Long,
        @Path("user_id") userId: Long
    ): Completable

    /**
     * user_ids[] expands to one form part per id. An empty list leaves the multipart body without
     * parts, so the request cannot be built.
     */
    @Multipart
    @POST("v1/groups/{group_id}/deputize/mass")
    fun addGroupModerators(
        @Path("group_id") id: Long,
        @Part("user_ids[]") userIds: List<Long>
    ): Completable

    /**
     * Lists the groups of the given user. page defaults to 0, but user_id is required.
     */
    @GET("v1/groups/user_group_list")
    fun getUserGroups(
        @Query("page") page: Int = 0,
        @Query("user_id") userId: Long
    ): Single<GetGroupsResponse>

    /**
     * Group invitations go as a GroupInviteRequest body, whereas chat room invitations use
     * GroupChatRequest.
     */
    @POST("v1/groups/{id}/invite")
    fun inviteToGroup(
        @Path("id") id: Long,
        @Body data: GroupInviteRequest
    ): Completable

    /**
     * A v1 member list paged by page number. searchGroupMembers and getGroupModerators page the v2
     * list by from_id instead.
     */
    @GET("v1/groups/{id}/members")
    fun getGroupMembers(
        @Path("id") groupId: Long,
        @Query("page") page: Int = 0
    ): Single<GetUsersResponse>

    /**
     * Takes no paging parameters; only the group id is sent.
     */
    @GET("v1/groups/{id}/top_members")
    fun getGroupTopMembers(
        @Path("id") groupId: Long
    ): Single<GetUsersResponse>

    /**
     * Both query values are optional. With keyword and fromId both null, the request is just
     * v2/groups/{id}/members.
     */
    @GET("v2/groups/{id}/members")
    fun searchGroupMembers(
        @Path("id") groupId: Long,
        @Query("from_id") fromId: Long?,
        @Query("keyword") keyword: String?
    ): Single<GetGroupUserResponse>

    /**
     * Same path as searchGroupMembers. The required mode query selects this listing, and from_id
     * pages through it.
     */
    @GET("v2/groups/{id}/members")
    fun getGroupModerators(
        @Path("id") groupId: Long,
        @Query("from_id") fromId: Long?,
        @Query("mode") mode: String
    ): Single<GetGroupUserResponse>

    /**
     * pending=true is fixed in the path string, and Retrofit appends from_id after it when
     * non-null, e.g. v1/groups/4/members?pending=true&from_id=120.
     */
    @GET("v1/groups/{id}/members?pending=true")
    fun getPendingGroupMembers(
        @Path("id") groupId: Long,
        @Query("from_id") fromId: Long? = null
    ): Single<GetUsersResponse>

    /**
     * Hands the group to user_id. Like the other signed calls, it carries uuid, api_key, timestamp
     * and signed_info as required parts.
     */
    @Multipart
    @POST("v2/groups/{id}/transfer")
    fun transferGroupOwnership(
        @Path("id") groupId: Long,
        @Part("user_id") userId: Long,
        @Part("uuid") uuid: String,
        @Part("api_key") apiKey: String,
        @Part("timestamp") timestamp: Long,
        @Part("signed_info") signedInfo: String
    ): Completable

    /**
     * A POST with only the group id; no target user is sent, unlike transferGroupOwnership.
     */
    @POST("v1/groups/{id}/take_over")
    fun takeoverGroupOwner(
        @Path("id") id: Long
    ): Completable

    /**
     * A POST with no body; the group id in the path is all the server receives.
     */
    @POST("v1/groups/{id}/remove_cover")
    fun removeGroupCover(
        @Path("id") id: Long
    ): Completable

    /**
     * sns_name is sent as a query parameter even though this is a POST, and the request has no
     * body.
     */
    @POST("v2/groups/{group_id}/social_shared")
    fun postGroupSocialShared(
        @Path("group_id") groupId: Long,
        @Query("sns_name") snsName: String
    ): Completable

    /**
     * number and from_id page the list and drop out when null; sns_name is always sent.
     */
    @GET("v2/groups/{group_id}/social_shared_users")
    fun getGroupSocialSharedUsers(
        @Path("group_id") groupId: Long,
        @Query("sns_name") snsName: String,
        @Query("number") number: Int?,
        @Query("from_id") fromId: Long?
    ): Single<GetSocialShareUsersResponse>

    /**
     * Same response type and from_time cursor as checkChatUnreadStatus, scoped to groups.
     */
    @GET("v1/groups/unread_status")
    fun checkGroupUnreadStatus(
        @Query("from_time") fromTime: Long? = null,
    ): Single<GetUnreadStatusResponse>

    /**
     * Reads the group settings; setGroupNotificationSettings posts to the same path.
     */
    @GET("v2/notification_settings/groups/{id}")
    fun getGroupNotificationSettings(
        @Path("id") groupId: Long
    ): Single<NotificationSettingsResponse>

    /**
     * Each of the three Int switches is sent only when non-null, so one setting can be changed
     * alone. At least one must be non-null, because an all-null call builds a multipart body with
     * no parts, which OkHttp rejects. The updated settings come back in the response.
     */
    @Multipart
    @POST("v2/notification_settings/groups/{id}")
    fun setGroupNotificationSettings(
        @Path("id") groupId: Long,
        @Part("notification_group_post") onReceive: Int?,
        @Part("notification_group_join") onJoin: Int?,
        @Part("notification_group_request") onRequest: Int?
    ): Single<NotificationSettingsResponse>

    /**
     * Same three report parts as reportChatRoom and reportPost, under the group path.
     */
    @Multipart
    @POST("v2/groups/{group_id}/report")
    fun reportGroup(
        @Path("group_id") groupId: Long,
        @Part("category_id") categoryId: Long,
        @Part("reason") reason: String,
        @Part("opponent_id") opponentId: Long
    ): Single<ReportInAppResponse>

    // ============================================
    // POST API
    // ============================================

    @GET("v2/posts/timeline")
    fun getTimeline(
        @Query("from_post_id") fromPostId: Long? = null,
        @Query("for_vip") isVip: Boolean
    ): Single<GetPostsResponse>

    /**
     * Takes only the from_post_id cursor; there is no for_vip flag, unlike getTimeline and
     * getNoReplyTimeline.
     */
    @GET("v2/posts/following_timeline")
    fun getFollowingTimeline(
        @Query("from_post_id") fromPostId: Long? = null
    ): Single<GetPostsResponse>

    /**
     * for_vip is a required Boolean, so it is always in the query string; from_post_id drops out
     * when null.
     */
    @GET("v2/posts/noreply_timeline")
    fun getNoReplyTimeline(
        @Query("from_post_id") fromPostId: Long? = null,
        @Query("for_vip") isVip: Boolean
    ): Single<GetPostsResponse>

    /**
     * The Kotlin parameter named from is sent as the number query, so it sets a count rather than
     * a start position; fromPostId is the cursor.
     */
    @GET("v1/posts/call_timeline")
    fun getCallTimeline(
        @Query("from_post_id") fromPostId: Long? = null,
        @Query("number") from: Int? = null,
        @Query("for_vip") isVip: Boolean
    ): Single<GetPostsResponse>

    /**
     * As in getCallTimeline, the argument named from fills the number query.
     */
    @GET("v1/posts/call_followers_timeline")
    fun getFollowingCallTimeline(
        @Query("from_post_id") fromPostId: Long? = null,
        @Query("number") from: Int? = null
    ): Single<GetPostsResponse>

    /**
     * reverse is nullable with a default of false. The default sends reverse=false, while an
     * explicit null removes the parameter from the query.
     */
    @GET("v2/posts/group_timeline")
    fun getTimelineForGroup(
        @Query("group_id") groupId: Long,
        @Query("from_post_id") fromPostId: Long? = null,
        @Query("reverse") reverse: Boolean? = false
    ): Single<GetPostsResponse>

    /**
     * user_id is required, and paging works through from_post_id like the other post timelines.
     */
    @GET("v2/posts/user_timeline")
    fun getTimelineForUser(
        @Query("user_id") userId: Long,
        @Query("from_post_id") fromPostId: Long? = null
    ): Single<GetPostsResponse>

    /**
     * The post id is in the path, and group_id and from_post_id are optional. reverse is always
     * sent because it is a non-null Boolean defaulting to false.
     */
    @GET("v2/conversations/{id}")
    fun getConversation(
        @Path("id") postId: Long,
        @Query("group_id") groupId: Long? = null,
        @Query("from_post_id") fromPostId: Long? = null,
        @Query("reverse") reverse: Boolean = false
    ): Single<GetPostsResponse>

    /**
     * A bare call sends number=50 and include_group_post=true. Passing null for includeGroupPost
     * drops that query parameter.
     */
    @GET("v2/posts/mine")
    fun getMyPosts(
        @Query("from_post_id") fromPostId: Long? = null,
        @Query("number") from: Int = 50,
        @Query("include_group_post") includeGroupPost: Boolean? = true
    ): Single<GetPostsResponse>

    /**
     * A batch fetch in which the list becomes a repeated query key, e.g. [3, 5] gives
     * post_ids[]=3&post_ids[]=5 before URL encoding.
     */
    @GET("v2/posts/multiple")
    fun getPosts(
        @Query("post_ids[]") ids: List<Long>
    ): Single<GetPostsResponse>

    /**
     * Reads a single post into GetPostResponse, not into the list wrapper used by the timeline
     * calls.
     */
    @GET("v2/posts/{id}")
    fun getPost(
        @Path("id") postId: Long
    ): Single<GetPostResponse>

    /**
     * from_id pages the likers and is omitted when null.
     */
    @GET("v1/posts/{id}/likers")
    fun getPostLikers(
        @Path("id") postId: Long,
        @Query("from_id") fromId: Long? = null
    ): Single<GetPostLikersResponse>

    /**
     * Reposts come back in the same GetPostsResponse shape as timelines, paged by from_post_id.
     */
    @GET("v2/posts/{id}/reposts")
    fun getPostReposts(
        @Path("id") postId: Long,
        @Query("from_post_id") fromPostId: Long? = null
    ): Single<GetPostsResponse>

    /**
     * The tag is a path segment, so Retrofit percent-encodes it, slashes included, and it cannot
     * add extra segments.
     */
    @GET("v2/posts/tags/{tag}")
    fun getHashtagTimeline(
        @Path("tag") tag: String,
        @Query("from_post_id") fromPostId: Long? = null,
        @Query("number") number: Int? = null
    ): Single<GetPostsResponse>

    /**
     * Takes no arguments and sends no body; the request names no posts.
     */
    @POST("v1/posts/delete_all_post")
    fun deleteAllPost(): Completable

    /**
     * Each id becomes one posts_ids[] part. An empty list leaves no parts, so the multipart body
     * cannot be built.
     */
    @Multipart
    @POST("v2/posts/mass_destroy")
    fun removePosts(
        @Part("posts_ids[]") postsIds: List<Long>
    ): Completable

    /**
     * A lookup sent as a POST form: the keyword goes in the tag part.
     */
    @Multipart
    @POST("v1/posts/recommended_tag")
    fun getRecommendedPostTags(
        @Part("tag") keyword: String
    ): Single<GetPostTagsResponse>

    /**
     * Several posts can be liked in one call through repeated post_ids[] parts, while unlikePost
     * removes one like at a time by path id.
     */
    @Multipart
    @POST("v2/posts/like")
    fun likePosts(
        @Part("post_ids[]") postIds: List<Long>
    ): Single<LikePostsResponse>

    /**
     * Single-post counterpart to likePosts, with the id in the path and no body.
     */
    @POST("v1/posts/{id}/unlike")
    fun unlikePost(
        @Path("id") id: Long
    ): Completable

    /**
     * Only the post id is sent, in the path; no group id accompanies it.
     */
    @POST("v1/posts/{id}/read")
    fun readGroupPost(
        @Path("id") id: Long
    ): Completable

    /**
     * Same report form as reportChatRoom and reportGroup, addressed by post id.
     */
    @Multipart
    @POST("v2/posts/{post_id}/report")
    fun reportPost(
        @Path("post_id") postId: Long,
        @Part("category_id") categoryId: Long,
        @Part("reason") reason: String,
        @Part("opponent_id") opponentId: Long
    ): Single<ReportInAppResponse>

    /**
     * Every optional part is dropped when null, so one signature covers text posts, replies
     * through in_reply_to, group posts, mentions, choices and up to nine attachments.
     * mention_ids[] and choices[] expand to one part per element. The attachment parts are named
     * attachment and attachment_2 to attachment_9, each uploaded as a file named attachment.jpg.
     * video_file_name uses the same key as the getVideoUploadPresignedUrl query. The four trailing
     * signed parts are required, and the response decodes straight into Post.
     */
    @Multipart
    @POST("v2/posts/new")
    fun createPost(
        @Part("text") text: String?,
        @Part("font_size") fontSize: Int? = null,
        @Part("color") color: Int? = null,
        @Part("in_reply_to") postId: Long? = null,
        @Part("group_id") groupId: Long? = null,
        @Part("post_type") postType: String? = null,
        @Part("mention_ids[]") mentionedBy: List<Long>? = null,
        @Part("choices[]") choices: List<String>? = null,
        @Part("attachment\"; filename=\"attachment.jpg") attachment1: RequestBody? = null,
        @Part("attachment_2\"; filename=\"attachment.jpg") attachment2: RequestBody? = null,
        @Part("attachment_3\"; filename=\"attachment.jpg") attachment3: RequestBody? = null,
        @Part("attachment_4\"; filename=\"attachment.jpg") attachment4: RequestBody? = null,
        @Part("attachment_5\"; filename=\"attachment.jpg") attachment5: RequestBody? = null,
        @Part("attachment_6\"; filename=\"attachment.jpg") attachment6: RequestBody? = null,
        @Part("attachment_7\"; filename=\"attachment.jpg") attachment7: RequestBody? = null,
        @Part("attachment_8\"; filename=\"attachment.jpg") attachment8: RequestBody? = null,
        @Part("attachment_9\"; filename=\"attachment.jpg") attachment9: RequestBody? = null,
        @Part("video_file_name") videoFileName: String? = null,
        @Part("uuid") uuid: String,
        @Part("api_key") apiKey: String,
        @Part("timestamp") timestamp: Long,
        @Part("signed_info") signedInfo: String
    ): Single<Post>

    /**
     * post_id is required, while text, group_id, styling and mentions are optional parts.
     * mention_ids[] expands to one part per id.
     */
    @Multipart
    @POST("v1/posts/repost")
    fun createRepost(
        @Part("post_id") postId: Long,
        @Part("text") text: String? = null,
        @Part("group_id") groupId: Long? = null,
        @Part("font_size") fontSize: Int? = null,
        @Part("color") color: Int? = null,
        @Part("mention_ids[]") mentionedBy: List<Long>? = null
    ): Single<CreatePostResponse>

    /**
     * Has no attachment or signed parts. call_type is optional, and group_id is sent only when
     * given.
     */
    @Multipart
    @POST("v1/posts/new_conference_call")
    fun createConferenceCallPost(
        @Part("text") text: String?,
        @Part("font_size") fontSize: Int? = null,
        @Part("color") color: Int? = null,
        @Part("group_id") groupId: Long? = null,
        @Part("call_type") callType: String? = null
    ): Single<CreatePostResponse>

    /**
     * shareable_type and shareable_id identify what is shared. text and fontSize are nullable but
     * have no defaults, so they must be passed explicitly, and null omits them. Returns Post
     * directly, like createPost.
     */
    @Multipart
    @POST("v2/posts/new_share_post")
    fun createSharePost(
        @Part("shareable_type") shareableType: String,
        @Part("shareable_id") shareableId: Long,
        @Part("text") text: String?,
        @Part("font_size") fontSize: Int?,
        @Part("uuid") uuid: String,
        @Part("api_key") apiKey: String,
        @Part("timestamp") timestamp: Long,
        @Part("signed_info") signedInfo: String
    ): Single<Post>

    /**
     * A PUT with a one-field multipart form that sets the pinned post; deletePinPost clears it.
     */
    @Multipart
    @PUT("v2/posts/pinned_post")
    fun createPinPost(
        @Part("post_id") pinPostId: Long,
    ): Completable

    /**
     * The leading slash makes this path resolve from the host root of the base URL, not below any
     * path the base URL carries.
     */
    @DELETE("/v2/posts/pinned_post")
    fun deletePinPost(): Completable

    /**
     * Group variant of createPinPost: both post_id and group_id go in the form.
     */
    @Multipart
    @PUT("v2/posts/group_pinned_post")
    fun createGroupPinPost(
        @Part("post_id") pinPostId: Long,
        @Part("group_id") groupId: Long
    ): Completable

    /**
     * The group id travels in the query string, since this DELETE has no form. The leading slash
     * resolves from the host root, as in deletePinPost.
     */
    @DELETE("/v2/posts/group_pinned_post")
    fun deleteGroupPinPost(
        @Query("group_id") groupId: Long,
    ): Completable

    /**
     * from_id is nullable but has no default, so it must be passed explicitly, and null omits it.
     * number and mode default to null.
     */
    @GET("v2/users/footprints")
    fun getFootPrints(
        @Query("from_id") fromId: Long?,
        @Query("number") number: Int? = null,
        @Query("mode") mode: String? = null
    ): Single<GetFootprintsResponse>

    /**
     * Both ids are path segments, and no body is sent.
     */
    @DELETE("v2/users/{user_id}/footprints/{footprint_id}")
    fun deleteFootPrint(
        @Path("user_id") userId: Long,
        @Path("footprint_id") footprintId: Long
    ): Completable

    // ============================================
    // SURVEY API
    // ============================================

    @Multipart
    @POST("/v2/surveys/{id}/vote")
    fun voteSurvey(
        @Path("id") surveyId: Long,
        @Part("choice_id") choiceId: Long
    ): Single<VoteSurveyResponse>

    // ============================================
    // SUBSCRIPTION API
    // ============================================

    @Multipart
    @POST("v1/payments/buy_unban")
    fun removePenalty(
        @Part("receipt_data") receipt: String,
        @Part("product_id") productId: String,
        @Part("signed_info") signedInfo: String,
        @Part("timestamp") timestamp: Long,
        @Part("store") store: String = "android"
    ): Completable

    /**
     * A relative path under api/v3 that adds app_version and signed_version to the usual signed
     * parts. All seven values are required.
     */
    @Multipart
    @POST("api/v3/users/{id}/reduce_penalty")
    fun reduceKentaPenalty(
        @Path("id") id: Long,
        @Part("app_version") appVersion: String,
        @Part("timestamp") timestamp: Long,
        @Part("api_key") apiKey: String,
        @Part("signed_version") signedVersion: String,
        @Part("signed_info") signedInfo: String,
        @Part("uuid") uuid: String
    ): Completable

    /**
     * Sends receipt, order id and product id, plus timestamp and signed_info. store defaults to
     * "android" when not given.
     */
    @Multipart
    @POST("v1/payments/subscribe")
    fun sendSubscriptionPayment(
        @Part("receipt_data") receipt: String,
        @Part("order_id") orderId: String,
        @Part("product_id") productId: String,
        @Part("timestamp") timestamp: Long,
        @Part("signed_info") signedInfo: String,
        @Part("store") store: String = "android"
    ): Completable

    /**
     * The action path segment chooses the endpoint under v1/payments, so one form can reach
     * several actions; the segment is percent-encoded. Unlike sendSubscriptionPayment, it carries
     * play_signature instead of order_id.
     */
    @Multipart
    @POST("v1/payments/{action}")
    fun sendPayment(
        @Path("action") action: String,
        @Part("receipt_data") receipt: String,
        @Part("play_signature") playSignature: String,
        @Part("product_id") productId: String,
        @Part("timestamp") timestamp: Long,
        @Part("signed_info") signedInfo: String,
        @Part("store") store: String = "android"
    ): Completable

    /**
     * A POST without arguments or body.
     */
    @POST("v1/payments/refresh_subscription")
    fun refreshSubscription(): Completable

    // ============================================
    // APP SETTING API (v1)
    // ============================================

    @Multipart
    @POST("v1/users/notification_sound")
    fun setNotificationSound(
        @Part("notification_sound") notificationSound: String
    ): Completable


    /**
     * setNotificationEnable posts to this same path; this GET reads the settings.
     */
    @GET("v1/users/additonal_notification_setting")
    fun getNotificationSettings(): Single<NotificationSettingsResponse>

    /**
     * mode picks which notification kind to switch, and on is an Int flag rather than a Boolean.
     */
    @Multipart
    @POST("v1/users/additonal_notification_setting")
    fun setNotificationEnable(
        @Part("mode") mode: String,
        @Part("on") on: Int
    ): Completable

    // ============================================
    // CALLING API (v1/calls)
    // ============================================

    @GET("v1/calls/twilio_token")
    fun getTwilioToken(): Single<GetTwilioTokenResponse>

    /**
     * Reads the status for one opponent, by path id.
     */
    @GET("v1/calls/phone_status/{opponent_id}")
    fun getCallStatus(
        @Path("opponent_id") opponentId: Long
    ): Single<GetPhoneStatusResponse>

    /**
     * Identifies the room by both room_id and room_url, and user_ids[] expands to one part per id.
     */
    @Multipart
    @POST("v1/calls/invite")
    fun inviteUsersToCall(
        @Part("user_ids[]") userIds: List<Long>,
        @Part("room_id") roomId: Long,
        @Part("room_url") roomUrl: String,
    ): Completable

    /**
     * The conference id is in the path, and each invitee becomes a user_ids[] part. With an empty
     * list the form has no parts and cannot be built.
     */
    @Multipart
    @POST("v1/calls/conference_calls/{conference_call_id}/invite")
    fun inviteUsersToConferenceCall(
        @Path("conference_call_id") conferenceId: Long,
        @Part("user_ids[]") userIds: List<Long>,
    ): Completable

    /**
     * Sends the conference_id and call_sid pair, the same two parts that finishConferenceCall
     * posts.
     */
    @Multipart
    @POST("v1/calls/start_conference_call")
    fun startConferenceCall(
        @Part("conference_id") id: Long,
        @Part("call_sid") callsid: String
    ): Completable

    /**
     * Same two parts as startConferenceCall, posted to leave_conference_call.
     */
    @Multipart
    @POST("v1/calls/leave_conference_call")
    fun finishConferenceCall(
        @Part("conference_id") id: Long,
        @Part("call_sid") callsid: String
    ): Completable

    // ============================================
    // NOTIFICATION API (v1)
    // ============================================

    @Multipart
    @POST("v1/users/device_tokens/new")
    fun sendToken(
        @Part("device_token") deviceToken: String,
        @Part("device_type") deviceType: String,
        @Part("uuid") uuid: String
    ): Completable

    // ============================================
    // ID CARD API (v1/users)
    // ============================================

    @GET("v1/users/id_check_requests")
    fun getIdCardCheckRequest(): Single<IdCardCheckRequestResponse>

    /**
     * The Boolean forceLocation is sent under the part name required, and userAdminAudit under
     * reason. reason has a default, so that part is always present.
     */
    @Multipart
    @POST("v1/users/request_id_check")
    fun requestIdCardCheck(
        @Part("required") forceLocation: Boolean,
        @Part("reason") userAdminAudit: String = "",
    ): Completable

    /**
     * The response body is not read: auuid goes in the query, and the Completable reports only
     * success or failure.
     */
    @GET("v1/users/refresh_id_check")
    fun refreshIdCardCheckStatus(
        @Query("auuid") auuid: String
    ): Completable

    // ============================================
    // PHONE NUMBER VERIFICATION API (v1/users)
    // ============================================

    @GET("v1/users/phone_verification_requests")
    fun getPhoneNumberCheckRequests(): Single<PhoneNumberCheckRequestsResponse>

    /**
     * Same auuid query pattern as refreshIdCardCheckStatus, applied to phone verification.
     */
    @GET("v1/users/refresh_phone_verification")
    fun refreshPhoneNumberCheck(
        @Query("auuid") auuid: String
    ): Completable

    // ============================================
    // REVIEW API
    // ============================================

    @GET("v1/users/reviews/mine")
    fun getMyReviews(
        @Query("from_id") fromId: Long?,
        @Query("user_id") userId: Long? = null
    ): Single<GetUserReviewsResponse>

    /**
     * not_active is a required Boolean, so it is always sent; from_id pages the list and drops out
     * when null.
     */
    @GET("v1/users/reviews/{id}")
    fun getUserReviews(
        @Path("id") userId: Long,
        @Query("from_id") fromId: Long?,
        @Query("not_active") notActive: Boolean,
    ): Single<GetUserReviewsResponse>

    /**
     * uuid is nullable here, so a null uuid drops that part, whereas the other signed calls
     * require it.
     */
    @Multipart
    @POST("v2/users/reviews/{id}")
    fun createUserReview(
        @Path("id") userId: Long,
        @Part("comment") comment: String,
        @Part("uuid") uuid: String?,
        @Part("api_key") apiKey: String,
        @Part("timestamp") timestamp: Long,
        @Part("signed_info") signedInfo: String
    ): Completable

    /**
     * The Kotlin parameter mode fills the action part. Each id becomes its own reviews_ids[] part.
     */
    @Multipart
    @POST("v1/users/reviews/mass_update")
    fun updateReviews(
        @Part("action") mode: String,
        @Part("reviews_ids[]") reviewsIds: List<Long>,
    ): Completable

    // ============================================
    // USER API (v1, v2, v3)
    // ============================================

    @GET("v1/users/search")
    fun searchUsers(
        @Query("school_type") schoolType: Int?,
        @Query("grade") grade: Int?,
        @Query("prefecture") prefecture: String?,
        @Query("gender") gender: Int?,
        @Query("nickname") nickname: String?,
        @Query("title") title: String?,
        @Query("biography") biography: String?,
        @Query("from_timestamp") fromTimestamp: Long? = null,
        @Query("roles") roles: String? = null
    ): Single<GetUsersResponse>

    /**
     * random defaults to false and is always sent.
     */
    @GET("v1/users/recommended_users")
    fun getRecommendedUsers(
        @Query("random") isRandom: Boolean = false
    ): Single<GetUsersResponse>

    /**
     * The leading slash resolves from the host root, as with deletePinPost. The response holds ids
     * rather than user entries.
     */
    @GET("/v1/users/all_recommended_users")
    fun getRecommendedUserIds(): Single<GetRecommendedUserIdsResponse>

    /**
     * mode is a required query string.
     */
    @GET("v1/users/ranking")
    fun getRankingUsers(
        @Query("mode") mode: String
    ): Single<GetUsersResponse>

    /**
     * The QR value is placed in the path and percent-encoded, slashes included.
     */
    @GET("v1/users/qr_codes/{qr}")
    fun getUserFromQr(
        @Path("qr") qr: String,
    ): Single<GetUserResponse>

    /**
     * Sits under api/v3. page defaults to START_PAGE, and the two nullable review-invitation flags
     * drop out when null.
     */
    @GET("api/v3/users/activities")
    fun getUserActivities(
        @Query("page") page: Int = START_PAGE,
        @Query("root_repost_review_invitation") isRootReview: Boolean?,
        @Query("repost_review_invitation") isReview: Boolean?
    ): Single<GetUserActivitiesResponse>

    /**
     * Takes no parameters and sends no body.
     */
    @GET("v1/users/gif_data")
    fun getGifsData(): Single<GetGifsDataResponse>

    /**
     * The Kotlin parameter keyword is sent as the video_file_name query, the same key createPost
     * uses for its video part.
     */
    @GET("v1/users/presigned_url")
    fun getVideoUploadPresignedUrl(
        @Query("video_file_name") keyword: String
    ): Single<GetPresignedUrlResponse>

    @POST("v1/users/hima")
    fun turnOnHima(): Completable

    @POST("v1/users/create_id_check_activity")
    fun createIdCardCheckingActivity(): Completable

    /**
     * reason is nullable and omitted when null. The parameter named achievedTargetId fills the
     * category_id part.
     */
    @Multipart
    @POST("v2/users/{user_id}/report")
    fun reportUser(
        @Path("user_id") userId: Long,
        @Part("category_id") achievedTargetId: Long,
        @Part("reason") reason: String?
    ): Single<ReportInAppResponse>

    /**
     * A PUT that attaches up to four screenshot files to a report at
     * v2/{type}/{type_id}/report/{report_id}. This is the same prefix that reportUser, reportPost,
     * reportGroup and reportChatRoom post to; e.g. type users with type_id 8 matches the
     * reportUser path for user 8. Each screenshot is a separate file part and is skipped when
     * null, so at least one must be non-null for the form to have any part.
     */
    @Multipart
    @PUT("v2/{type}/{type_id}/report/{report_id}")
    fun updateReportImages(
        @Path("type") type: String,
        @Path("type_id") typeId: Long,
        @Path("report_id") reportId: Long,
        @Part("screenshot\"; filename=\"screenshot.jpg") screenshot1: RequestBody?,
        @Part("screenshot_2\"; filename=\"screenshot_2.jpg") screenshot2: RequestBody?,
        @Part("screenshot_3\"; filename=\"screenshot_3.jpg") screenshot3: RequestBody?,
        @Part("screenshot_4\"; filename=\"screenshot_4.jpg") screenshot4: RequestBody?
    ): Single<ReportInAppResponse>

    /**
     * from_hima_id is the cursor and number the page size; both drop out when null.
     */
    @GET("v2/users/hima_users")
    fun getHimaUsers(
        @Query("from_hima_id") startId: Long? = null,
        @Query("number") size: Int? = null
    ): Single<GetHimaUsersResponse>

    @GET("v2/users/timestamp")
    fun getTimestamp(): Single<GetUserTimestampResponse>

    /**
     * from_timestamp is the cursor and is dropped when null.
     */
    @GET("v2/users/follow_requests")
    fun getUserFollowRequest(
        @Query("from_timestamp") fromTimestamp: Long? = null
    ): Single<GetFollowRequestUsersResponse>

    /**
     * action is a required form field, sent for the follow request of target_id.
     */
    @Multipart
    @POST("v2/users/{target_id}/follow_request")
    fun takeActionFollowRequest(
        @Path("target_id") targetId: Long,
        @Part("action") action: String,
    ): Completable

    /**
     * This call, getUserProfile and getCallParticipant all read a user id path into
     * GetUserResponse; only the path prefix differs.
     */
    @GET("v2/users/fresh/{id}")
    fun getFreshUser(
        @Path("id") userId: Long,
    ): Single<GetUserResponse>

    @GET("v2/users/{id}")
    fun getUserProfile(
        @Path("id") userId: Long,
    ): Single<GetUserResponse>

    /**
     * Reads v2/users/info/{id} into the same GetUserResponse as getUserProfile.
     */
    @GET("v2/users/info/{id}")
    fun getCallParticipant(
        @Path("id") userId: Long,
    ): Single<GetUserResponse>

    /**
     * Takes a single String for the uuid query, so several uuids must already be combined into it.
     * The trailing slash in the path is sent as written.
     */
    @GET("v2/users/list_uuid/")
    fun getUsersFromUuid(
        @Query("uuid") uuids: String
    ): Single<GetUsersResponse>

    /**
     * Account creation under api/v3, with app metadata and signing parts first and profile fields
     * after. nickname is required, while biography, school_type, grade, prefecture, gender and the
     * two image files are omitted when null.
     */
    @Multipart
    @POST("api/v3/users")
    fun createUser(
        @Part("app_version") appVersion: String,
        @Part("timestamp") timestamp: Long,
        @Part("api_key") apiKey: String,
        @Part("signed_version") signedVersion: String,
        @Part("signed_info") signedInfo: String,
        @Part("uuid") uuid: String,
        @Part("nickname") nickname: String,
        @Part("biography") biography: String?,
        @Part("school_type") schoolType: Int?,
        @Part("grade") grade: Int?,
        @Part("prefecture") prefecture: String?,
        @Part("gender") gender: Int?,
        @Part("profile_icon\"; filename=\"profile_icon.jpg") profileIcon: RequestBody? = null,
        @Part("cover_image\"; filename=\"cover_image.jpg") coverImage: RequestBody? = null
    ): Single<CreateUserResponse>

    /**
     * nickname and the four signed parts are always sent. username, the images and the nullable
     * profile fields drop out when null. Uses the same v2/users/edit path as setPrivateEnable.
     */
    @Multipart
    @POST("v2/users/edit")
    fun updateUser(
        @Part("nickname") nickname: String,
        @Part("biography") biography: String?,
        @Part("school_type") schoolType: Int?,
        @Part("grade") grade: Int?,
        @Part("prefecture") prefecture: String?,
        @Part("gender") gender: Int?,
        @Part("profile_icon\"; filename=\"profile_icon.jpg") profileIcon: RequestBody? = null,
        @Part("cover_image\"; filename=\"cover_image.jpg") coverImage: RequestBody? = null,
        @Part("username") username: String? = null,
        @Part("uuid") uuid: String,
        @Part("api_key") apiKey: String,
        @Part("timestamp") timestamp: Long,
        @Part("signed_info") signedInfo: String
    ): Completable

    /**
     * Posts to v2/users/edit with only nickname, is_private and the signed parts, so privacy can
     * be toggled without resending the other profile fields.
     */
    @Multipart
    @POST("v2/users/edit")
    fun setPrivateEnable(
        @Part("nickname") nickname: String,
        @Part("is_private") on: Boolean,
        @Part("uuid") uuid: String,
        @Part("api_key") apiKey: String,
        @Part("timestamp") timestamp: Long,
        @Part("signed_info") signedInfo: String
    ): Completable

    /**
     * A POST with no body whose response is read as GetUserResponse.
     */
    @POST("v2/users/generate_qr")
    fun generateUserQrCode(): Single<GetUserResponse>

    @Multipart
    @POST("v2/users/forgot_password")
    fun forgotPassword(
        @Part("email") email: String
    ): Completable

    @POST("v2/users/resend_confirm_email")
    fun resendConfirmEmail(): Completable

    /**
     * A v1 endpoint, while unblockUser is v2; both take the id in the path.
     */
    @POST("v1/users/{id}/block")
    fun blockUser(
        @Path("id") toBlockId: Long
    ): Completable

    /**
     * Returns ids only; getBlockedUsers returns full entries.
     */
    @GET("v1/users/block_ids")
    fun getBlockedUserIds(): Single<GetBlockedUserIdsResponse>

    /**
     * Listing is done with a POST: from_id goes in the query as the cursor, while the
     * SearchUsersRequest is the body.
     */
    @POST("v2/users/blocked")
    fun getBlockedUsers(
        @Query("from_id") id: Long? = null,
        @Body page: SearchUsersRequest
    ): Single<GetBlockedUsersResponse>

    @POST("v2/users/{id}/unblock")
    fun unblockUser(
        @Path("id") toUnblockId: Long
    ): Completable

    /**
     * from_follow_id is the query cursor, and the SearchUsersRequest body carries the rest, the
     * same as in getUserFollowings.
     */
    @POST("v2/users/{id}/list_followers")
    fun getUserFollowers(
        @Path("id") id: Long,
        @Query("from_follow_id") fromFollowId: Long? = null,
        @Body page: SearchUsersRequest
    ): Single<GetFollowUsersResponse>

    /**
     * Same shape as getUserFollowers, applied to the followings list.
     */
    @POST("v2/users/{id}/list_followings")
    fun getUserFollowings(
        @Path("id") id: Long,
        @Query("from_follow_id") fromFollowId: Long? = null,
        @Body page: SearchUsersRequest
    ): Single<GetFollowUsersResponse>

    /**
     * Follows one user by path id; followUsers handles many at once.
     */
    @POST("v2/users/{id}/follow")
    fun followUser(
        @Path("id") toFollowId: Long
    ): Completable

    /**
     * The ids go in the query string, not a form, repeated as user_ids[] per element, e.g. [2, 6]
     * gives user_ids[]=2&user_ids[]=6 before encoding.
     */
    @POST("v2/users/follow")
    fun followUsers(
        @Query("user_ids[]") user_ids: List<Long>
    ): Completable

    @POST("v2/users/{id}/unfollow")
    fun unfollowUser(
        @Path("id") toUnFollowId: Long
    ): Completable

    /**
     * The id passed as toUnFollowId fills the path; nothing else is sent.
     */
    @POST("v2/users/{id}/screenshot_notification")
    fun sendAvatarScreenshotNotification(
        @Path("id") toUnFollowId: Long
    ): Completable

    /**
     * Takes no arguments; removeUserAvatar does the same for the profile photo.
     */
    @POST("v2/users/remove_cover_image")
    fun removeUserCover(): Completable

    @POST("v2/users/remove_profile_photo")
    fun removeUserAvatar(): Completable

    /**
     * A POST with sns_name in the query and no body, matching postGroupSocialShared without the
     * group.
     */
    @POST("v2/users/social_shared")
    fun postSocialShared(
        @Query("sns_name") snsName: String
    ): Completable

    /**
     * User-level counterpart of getGroupSocialSharedUsers, with the same optional paging.
     */
    @GET("v2/users/social_shared_users")
    fun getSocialSharedUsers(
        @Query("sns_name") snsName: String,
        @Query("number") number: Int?,
        @Query("from_id") fromId: Long?
    ): Single<GetSocialShareUsersResponse>

    /**
     * current_password is nullable and left out when null; email and password are always sent.
     */
    @Multipart
    @POST("v2/users/login_update")
    fun saveAccountWithEmail(
        @Part("email") email: String,
        @Part("password") password: String,
        @Part("current_password") currentPassword: String?
    ): Completable

    /**
     * Returns CreateUserResponse, the same type as createUser, loginWithEmail and restoreUser.
     */
    @POST("v2/users/sign_in_with_sns")
    fun loginWithSns(
        @Body request: LoginSnsUserRequest,
    ): Single<CreateUserResponse>

    /**
     * Sends the same LoginSnsUserRequest body as loginWithSns, but only success or failure comes
     * back.
     */
    @POST("v2/users/sns/connect")
    fun connectAccountWithSns(
        @Body request: LoginSnsUserRequest,
    ): Completable

    /**
     * Sends the provider name as the single part of the form.
     */
    @Multipart
    @POST("v2/users/sns/disconnect")
    fun disconnectAccountWithSns(
        @Part("provider") provider: String,
    ): Completable

    /**
     * A login with a serialized body; the response type matches createUser.
     */
    @POST("v2/users/login_with_email")
    fun loginWithEmail(
        @Body request: LoginEmailUserRequest,
    ): Single<CreateUserResponse>

    /**
     * Restores by user_id together with the signed parts; all five are required.
     */
    @Multipart
    @POST("v2/users/restore")
    fun restoreUser(
        @Part("user_id") userId: Long,
        @Part("api_key") apiKey: String,
        @Part("uuid") uuid: String,
        @Part("timestamp") timestamp: Long,
        @Part("signed_info") signedInfo: String
    ): Single<CreateUserResponse>

    @GET("v2/sticker_packs")
    fun getStickerPacks(): Single<GetStickerPacksResponse>

    /**
     * page defaults to START_PAGE, while size and random must be given.
     */
    @GET("v1/users/vip/suggestions")
    fun getSuggestedVipUsers(
        @Query("page") from: Int = START_PAGE,
        @Query("size") size: Int,
        @Query("random") isRandom: Boolean
    ): Single<GetUsersResponse>

    /**
     * Account deletion sends only the four signed parts.
     */
    @Multipart
    @POST("v2/users/destroy")
    fun destroyUser(
        @Part("uuid") uuid: String,
        @Part("api_key") apiKey: String,
        @Part("timestamp") timestamp: Long,
        @Part("signed_info") signedInfo: String
    ): Completable

    /**
     * The constants are const so they can be interpolated into annotation strings, which must be
     * compile-time constants.
     */
    companion object {
        const val START_ID: Long = 0L
        /**
         * Default page for getUserActivities and getSuggestedVipUsers; the other paged calls write
         * 0 directly.
         */
        const val START_PAGE = 0
        
        /**
         * Absolute base for the config calls. An absolute URL in an annotation overrides the
         * Retrofit base URL.
         */
        private const val SETTINGS_API = "https://settings.service.example/api"
        /**
         * Absolute base for the WebRTC calls; the app_key path segment comes right after it.
         */
        private const val WEBRTC_API = "https://webrtc.service.example/api/v1/apps"
    }
}

/*
 * Wraps the HimabuApi group endpoints in RxJava types for callers to subscribe to. Membership and
 * moderation calls go straight through to the API, each subscribed on the io scheduler. Create,
 * update and ownership transfer first fetch a server timestamp, then send a request signed by
 * buildSignature over that timestamp, the device's androidId and the configured keys. Group
 * categories from the server replace every stored GroupCategory in the RealmStore, ranked by their
 * position in the response. Creating a group records the day of year in prefs and posts a
 * GroupCreatedEvent before the new group is loaded and returned.
 */
package com.zalvaza.himabu.interactor

import app.imageloader.text.EmojiDetector
import com.zalvaza.himabu.AppPreferences
import com.zalvaza.himabu.DeviceInfo
import com.zalvaza.himabu.HimabuConfig
import com.zalvaza.himabu.api.HimabuApi
import com.zalvaza.himabu.api.SchoolTypeMapper
import com.zalvaza.himabu.api.custom.EmptyRequestBody
import com.zalvaza.himabu.api.request.GroupInviteRequest
import com.zalvaza.himabu.api.response.CreateGroupResponse
import com.zalvaza.himabu.api.response.GetGroupCategoriesResponse
import com.zalvaza.himabu.api.response.GetGroupResponse
import com.zalvaza.himabu.api.response.GetUserTimestampResponse
import com.zalvaza.himabu.cache.RealmStore
import com.zalvaza.himabu.event.GroupCreatedEvent
import com.zalvaza.himabu.model.Group
import com.zalvaza.himabu.model.SchoolType
import com.zalvaza.himabu.model.realm.GroupCategory
import com.zalvaza.himabu.model.realm.User
import io.reactivex.Completable
import io.reactivex.CompletableSource
import io.reactivex.Single
import io.reactivex.SingleSource
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import io.reactivex.schedulers.Schedulers
import io.realm.RealmObject
import okhttp3.RequestBody
import de.greenrobot.event.EventBus
import java.util.Calendar

class GroupInteractor(
    private val config: HimabuConfig,
    private val device: DeviceInfo,
    prefs: AppPreferences,
    dataStore: RealmStore<RealmObject>,
    private val api: HimabuApi,
    private val schoolTypeMapper: SchoolTypeMapper
) {
    private val dataStore = dataStore

    private val prefs: AppPreferences = prefs

    fun leaveGroup(group: Group): Completable {
        return api.leaveGroup(group.id).subscribeOn(Schedulers.io())
    }

    fun getGroup(id: Long): Single<Group> {
        // Only the Group is kept from the response, through GroupExtractor below.
        return api.getGroup(id).map(GroupExtractor).subscribeOn(Schedulers.io())
    }

    fun getGroupCategories(): Single<GetGroupCategoriesResponse> {
        // Requests categories with the arguments 0 and 100. The caching in doOnSuccess runs only
        // when the call succeeds, so a failed request leaves the stored categories as they were.
        return api.getGroupCategories(0, 100).doOnSuccess(object :
            Consumer<GetGroupCategoriesResponse> {
            override fun accept(response: GetGroupCategoriesResponse?) {

                //noinspection ConstantConditions
                val newCategories = response!!.groupCategories as MutableList<GroupCategory>
                // Clears every stored category before saving, so categories the server no longer
                // returns do not stay in the store. An empty response leaves the store with no
                // categories.
                dataStore.deleteAll(GroupCategory::class.java)

                // keep the server's order as the category rank
                for (i in newCategories.indices) {
                    // For a response [A, B, C] the ranks become 0, 1 and 2.
                    newCategories[i].rank = i
                }

                dataStore.saveAll(newCategories)
            }
        })
    }

    fun removeGroupModerator(group: Group, user: User): Completable {
        return api.removeGroupModerator(group.id, user.id).subscribeOn(Schedulers.io())
    }

    fun createGroup(
        topic: String,
        about: String?,
        isPublic: Boolean?,
        isInviteOnly: Boolean?,
        requireIdCardToApply: Boolean?,
        location: String?,
        schoolType: SchoolType,
        capacity: Int?,
        groupCategoryId: Long?,
        coverPhotoFile: RequestBody?
    ): Single<GetGroupResponse> {
        // The timestamp is fetched first because the create call must carry it, along with a
        // signature computed over it.
        return api.getTimestamp()
            .flatMap(object :
                Function<GetUserTimestampResponse, SingleSource<CreateGroupResponse>> {
                override fun apply(response: GetUserTimestampResponse): SingleSource<CreateGroupResponse> {

                    val deviceId = device.androidId

                    // The ID card flag is sent as null whenever config.isIdCardCheckEnabled is
                    // false, whatever the caller passed. The school type is sent as the id that
                    // schoolTypeMapper gives for it.
                    return api.createGroup(
                        topic,
                        about,
                        isInviteOnly,
                        isPublic,
                        if (!config.isIdCardCheckEnabled) null else requireIdCardToApply,
                        location,
                        schoolTypeMapper.mapToId(schoolType),
                        capacity,
                        groupCategoryId,
                        coverPhotoFile,
                        deviceId,
                        config.getApiKey(),
                        response.time,
                        buildSignature(deviceId, response.time)
                    )

                }
            })
            .doOnSuccess(object : Consumer<CreateGroupResponse> {
                // Runs only after creation succeeds and before the group is fetched. The prefs
                // value and the event are therefore recorded even if the follow-up getGroup fails.
                override fun accept(t: CreateGroupResponse?) {
                    // Stores only the day of year, from 1 to 366, not a full date; for example, 1
                    // February gives 32.
                    prefs.lastDateInYearGroupCreated = Calendar.getInstance().get(Calendar.DAY_OF_YEAR)
                    EventBus.getDefault().post(GroupCreatedEvent())
                }
            })
            .flatMap(object :
                Function<CreateGroupResponse, SingleSource<GetGroupResponse>> {
                override fun apply(response: CreateGroupResponse): SingleSource<GetGroupResponse> {
                    // Loads the full group by the id from the create response, so callers receive
                    // a GetGroupResponse rather than the create result.
                    return api.getGroup(response.groupId)
                }
            })
    }

    fun updateGroup(
        id: Long,
        topic: String?,
        about: String?,
        isPublic: Boolean?,
        isInviteOnly: Boolean?,
        requireIdCardToApply: Boolean?,
        location: String?,
        schoolType: SchoolType,
        capacity: Int?,
        groupCategoryId: Long?,
        coverPhotoFile: RequestBody?
    ): Completable {
        // an EmptyRequestBody asks for the current cover photo to be removed
        val shouldRemoveCoverPhoto = coverPhotoFile is EmptyRequestBody
        // For an EmptyRequestBody the update is sent with no cover photo, and the removal runs as
        // a separate call afterwards.
        val coverPhoto: RequestBody? = if (shouldRemoveCoverPhoto) {
            null
        } else {
            coverPhotoFile
        }

        // Signed the same way as in createGroup. ignoreElement discards whatever the update
        // returns, so only success or failure is kept.
        val updateCompletable = api.getTimestamp()
            .flatMap(object :
                Function<GetUserTimestampResponse, SingleSource<*>> {
                override fun apply(response: GetUserTimestampResponse): SingleSource<*> {
                    val deviceId = device.androidId
                    return api.updateGroup(
                        id,
                        topic,
                        about,
                        isPublic,
                        isInviteOnly,
                        if (!config.isIdCardCheckEnabled) null else requireIdCardToApply,
                        location,
                        schoolTypeMapper.mapToId(schoolType),
                        capacity,
                        groupCategoryId,
                        coverPhoto,
                        deviceId,
                        config.getApiKey(),
                        response.time,
                        buildSignature(deviceId, response.time)
                    )
                }
            })
            .ignoreElement()

        val removeCoverCompletable: Completable
        // When no removal is requested, an already completed Completable makes the andThen step do
        // nothing.
        if (shouldRemoveCoverPhoto) {
            removeCoverCompletable = api.removeGroupCover(id)
        } else {
            removeCoverCompletable = Completable.complete()
        }

        // andThen subscribes to the cover removal only after the update completes, so a failed
        // update skips the removal and reports the update's error.
        return updateCompletable.andThen(removeCoverCompletable)
    }

    fun transferGroupOwnership(id: Long, ownerId: Long): Completable {
        // flatMapCompletable keeps only whether the transfer completed. The timestamp fetch and
        // signing mirror createGroup.
        return api.getTimestamp().flatMapCompletable(object :
            io.reactivex.functions.Function<GetUserTimestampResponse, CompletableSource> {
            override fun apply(response: GetUserTimestampResponse): CompletableSource {

                val deviceId = device.androidId

                return api.transferGroupOwnership(
                    id,
                    ownerId,
                    deviceId,
                    config.getApiKey(),
                    response.time,
                    buildSignature(deviceId, response.time)
                )
            }
        })
    }

    fun inviteToGroup(id: Long, users: List<User>): Completable {
        // Sized to the user list. An empty list sends an invite request that carries no ids.
        val ids = ArrayList<Long>(users.size)
        for (user in users) {
            ids.add(user.id)
        }
        return api.inviteToGroup(id, GroupInviteRequest(ids)).subscribeOn(Schedulers.io())
    }

    fun joinGroup(group: Group): Single<GetGroupResponse> {
        return api.joinGroup(group.id).subscribeOn(Schedulers.io())
    }

    /**
     * Joining a group that needs approval leaves the membership pending, which is the request.
     */
    fun sendJoinRequest(group: Group): Single<GetGroupResponse> {
        return api.joinGroup(group.id).subscribeOn(Schedulers.io())
    }

    /**
     * Leaving a group whose membership is still pending withdraws the request.
     */
    fun cancelJoinRequest(group: Group): Completable {
        return api.leaveGroup(group.id).subscribeOn(Schedulers.io())
    }

    fun addGroupModerators(group: Group, users: List<User>): Completable {
        val groupId = group.id
        val ids = ArrayList<Long>(users.size)
        for (user in users) {
            ids.add(user.id)
        }
        // The ids are passed as a plain list here, whereas inviteToGroup wraps them in a
        // GroupInviteRequest.
        return api.addGroupModerators(groupId, ids).subscribeOn(Schedulers.io())
    }

    fun banUserFromGroup(group: Group, user: User): Completable {
        return api.banUserFromGroup(group.id, user.id).subscribeOn(Schedulers.io())
    }

    /**
     * A stateless mapper used by getGroup. The !! turns a response without a group into an error
     * on the Single instead of a null Group.
     */
    private object GroupExtractor : Function<GetGroupResponse, Group> {
        override fun apply(response: GetGroupResponse): Group {
            return response.group!!
        }
    }

    // request signature over api key, device id, server timestamp and shared key
    private fun buildSignature(deviceId: String, timestamp: Long) =
        EmojiDetector.hash(config.getApiKey() + deviceId + timestamp + config.getSharedKey())
}

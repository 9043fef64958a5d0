/*
 * Persists a user record in Realm, holding profile, contact, social-count and VIP fields, and
 * derives values from them on demand. Gender, grade and school type are stored as private nullable
 * ints and only reach callers as enums through accessor methods; school type is mapped through a
 * mapper looked up from Koin on each call. Equality and hashing depend on the primary key alone.
 */
package com.zalvaza.himabu.model.realm

import com.zalvaza.himabu.AppPreferences
import com.zalvaza.himabu.HimabuConfig
import com.zalvaza.himabu.api.SchoolTypeMapper
import com.zalvaza.himabu.model.Gender
import com.zalvaza.himabu.model.SchoolGrade
import com.zalvaza.himabu.model.SchoolType
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import lib.common.core.config.TimeZoneConfig
import app.qr.util.TimeFormat
import app.qr.util.TimeUtils
import org.koin.standalone.KoinComponent
import java.util.Date

open class User : RealmObject(), KoinComponent {

    companion object {
        const val TITLE_OFFICIAL = "official"
        const val TITLE_ADMIN = "admin"
        const val TITLE_PR = "pr"

        private const val NICKNAME_GOMIMUSHI_JA = "ゴミ虫くん"
        private const val NICKNAME_GOMIMUSHI_TH = "แมลงสาบ"
    }

    /**
     * Sole identity of a user: equals and hashCode compare only this value.
     */
    @PrimaryKey
    var id: Long = 0

    var uuid: String? = null
    var username: String? = null
    var nickname: String? = null
    var phoneOn: Boolean? = null
    private var schoolType: Int? = null
    private var grade: Int? = null
    private var ticket: Int = 0

    var email: String? = null
    var twitterId: String? = null
    var mobileNumber: String? = null
    private var mobileVerified: Boolean = false
    var lineConnected: Boolean = false
    var accessToken: String? = null
    var title: String? = null
    var pushNotification: Boolean? = null
    var qrCode: String? = null
    var emailConfirmed: Boolean? = null

    var followersCount: Int = 0
    var followingsCount: Int = 0
    var groupsUsersCount: Int = 0
    var postsCount: Int = 0
    var unapprovedReviewsCount: Int = 0
    var reviewsCount: Int = 0
    var birthDate: String? = null
    private var gender: Int? = null
    var prefecture: String? = null
    var profileIcon: String? = null
    var profileIconThumbnail: String? = null
    var coverImage: String? = null
    var coverImageThumbnail: String? = null
    var isPrivate: Boolean = false
    var biography: String? = null

    var createdAt: Long = 0
    var lastLoggedinAt: Long = 0
    var loginStreakCount: Int = 0

    var following: Boolean = false
    var followPending: Boolean = false
    var followedBy: Boolean = false
    var mutualChat: Boolean = false

    var vip: Boolean = false
    var vipUntil: Long? = null

    var blockingLimit: Int = 0

    var chatRequiredIdCheck: Boolean = false
    var idVerified: Boolean = false

    /**
     * Registered when any link exists. For example, null twitterId, empty email and lineConnected
     * false give false, while a non-empty email alone gives true.
     */
    fun isRegistered(): Boolean =
            !(twitterId.isNullOrEmpty()
                    && email.isNullOrEmpty()
                    && lineConnected == false)

    /**
     * A null birthDate is passed on as an empty string, so the result for a missing date is
     * whatever calculateAge returns for empty input.
     */
    fun age(): Int? = TimeFormat.calculateAge(birthDate ?: "", TimeZoneConfig.current())

    fun birthDate(): Date? = TimeUtils.parseCalendar(birthDate ?: "", TimeZoneConfig.current())?.time

    fun gender(): Gender = Gender.valueOf(gender)

    fun schoolGrade(): SchoolGrade = SchoolGrade.valueOf(grade)

    /**
     * The mapper is resolved from Koin at every call, so Koin must already be started.
     */
    fun schoolType(): SchoolType = getKoin()
            .get<SchoolTypeMapper>()
            .mapFromId(schoolType)

    override fun equals(other: Any?): Boolean {
        val user = (other as? User)
        return (user != null) && this.id == user.id
    }

    override fun hashCode(): Int {
        // The Long id is truncated to Int, so ids that differ only above 32 bits share a hash but
        // still compare unequal.
        return this.id.toInt()
    }

    fun isAdminOrOfficial(): Boolean {
        return title == TITLE_ADMIN || title == TITLE_OFFICIAL
    }

    /**
     * The when must cover every server type to compile. A null nickname yields false, and
     * surrounding spaces are ignored.
     */
    fun isGomimushi(serverType: HimabuConfig.ServerType): Boolean {
        val gomimushi: String = when (serverType) {
            HimabuConfig.ServerType.JP -> NICKNAME_GOMIMUSHI_JA
            HimabuConfig.ServerType.THAI -> NICKNAME_GOMIMUSHI_TH
        }
        return nickname?.trim() == gomimushi
    }

    /**
     * True only for a non-VIP user whose vipUntil is set and not before the last check. For
     * example, vipUntil 1000 and last checked 900 give true, and a null vipUntil gives false.
     */
    fun shouldCheckVipSubscription(prefs: AppPreferences): Boolean {
        return vip.not()
                && (vipUntil != null && vipUntil!! >= prefs.lastVipSubscriptionCheckedTime)
    }

    /**
     * Video calling follows the same rule as image posting.
     */
    val canVideoCall: Boolean
        get() = canPostImage

    /**
     * A non-VIP user with 19 followers cannot post images, but one with 20 can.
     */
    val canPostImage: Boolean
        get() = vip || followersCount >= 20
}

/*
 * Upgrades a stored Realm database schema, one numbered step at a time, from the version it was
 * saved with to the version the app expects. The migrate loop visits each version from the old one
 * up to, but not including, the new one. For each version it runs that version's changes: adding,
 * renaming or removing fields, creating or dropping classes, and linking classes to one another.
 * Many steps rely on fields or classes that earlier steps built, so the steps depend on running in
 * ascending order. The last step also rewrites existing rows through the nested BanWordDefaultType
 * function.
 */
package com.zalvaza.himabu.cache

import com.zalvaza.himabu.model.realm.BanWord
import io.realm.DynamicRealm
import io.realm.DynamicRealmObject
import io.realm.FieldAttribute
import io.realm.RealmMigration
import io.realm.RealmObjectSchema

/**
 * Holds no state, so one instance can serve every migration run.
 */
class RealmSchemaMigration : RealmMigration {
    /**
     * Works on a DynamicRealm, so classes and fields are named by strings rather than model types.
     * A lookup such as schema["User"] yields null when that class is absent, and every ?. chain
     * below then quietly does nothing for that class.
     */
    override fun migrate(
        realm: DynamicRealm,
        oldVersion: Long,
        newVersion: Long
    ) {
        // All changes go through this schema object and apply to the realm being migrated.
        val schema = realm.schema
        // Each step upgrades the schema from `version` to `version + 1`.
        for (version in oldVersion until newVersion) {
            // Because the range excludes newVersion, moving from 26 to 29 runs steps 26, 27 and
            // 28. The when has no else, so a version without a branch, such as 0, passes through
            // with no change.
            when (version) {
                // The owner link to Friend is added only when both ChatRoom and Friend exist. The
                // let receives the ChatRoom schema returned by the last addField.
                1L -> {
                    schema["ChatRoom"]
                        ?.addField("name", String::class.java)
                        ?.addField("icon", String::class.java)
                        ?.addField("iconThumbnail", String::class.java)
                        ?.addField("isGroup", Boolean::class.javaPrimitiveType)
                        ?.addField("ownerId", Int::class.javaPrimitiveType)
                        ?.let { chatRoom ->
                            schema["Friend"]?.let { chatRoom.addRealmObjectField("owner", it) }
                        }
                    schema["User"]
                        ?.addField("phoneOn", Boolean::class.javaPrimitiveType)
                    // ConferenceInfo is created before Message looks it up below, so the
                    // conferenceCall link can find it. The id primary key allows each id at most
                    // once among its rows.
                    schema.create("ConferenceInfo")
                        ?.addField("id", Int::class.javaPrimitiveType, FieldAttribute.PRIMARY_KEY)
                        ?.addField("active", Boolean::class.javaPrimitiveType)
                        ?.addField("conferenceCallUsersCount", Int::class.javaPrimitiveType)
                    schema["Message"]?.let { message ->
                        schema["ConferenceInfo"]?.let { message.addRealmObjectField("conferenceCall", it) }
                    }
                }
                2L -> {
                    // Step 2 gives User and Friend the same four fields. Step 9 later renames
                    // groupsCount on both, so it depends on this step having run.
                    schema["User"]
                        ?.addField("age", Int::class.javaPrimitiveType)
                        ?.addField("place", String::class.java)
                        ?.addField("postsCount", Int::class.javaPrimitiveType)
                        ?.addField("groupsCount", Int::class.javaPrimitiveType)
                    schema["Friend"]
                        ?.addField("age", Int::class.javaPrimitiveType)
                        ?.addField("place", String::class.java)
                        ?.addField("postsCount", Int::class.javaPrimitiveType)
                        ?.addField("groupsCount", Int::class.javaPrimitiveType)
                }
                3L -> {
                    schema["User"]
                        ?.addField("liked", Boolean::class.javaPrimitiveType)
                        ?.addField("likesCount", Int::class.javaPrimitiveType)
                    schema["Friend"]
                        ?.addField("liked", Boolean::class.javaPrimitiveType)
                        ?.addField("likesCount", Int::class.javaPrimitiveType)
                }
                // Friend gets only the first four of the fields added to User here.
                4L -> {
                    schema["User"]
                        ?.addField("isPrivate", Boolean::class.javaPrimitiveType)
                        ?.addField("followPending", Boolean::class.javaPrimitiveType)
                        ?.addField("vip", Boolean::class.javaPrimitiveType)
                        ?.addField("mutualChat", Boolean::class.javaPrimitiveType)
                        ?.addField("vipUntil", Long::class.javaPrimitiveType)
                        ?.addField("classRoomId", Int::class.javaPrimitiveType)
                        ?.addField("emailConfirmed", Boolean::class.javaPrimitiveType)
                    schema["Friend"]
                        ?.addField("isPrivate", Boolean::class.javaPrimitiveType)
                        ?.addField("followPending", Boolean::class.javaPrimitiveType)
                        ?.addField("vip", Boolean::class.javaPrimitiveType)
                        ?.addField("mutualChat", Boolean::class.javaPrimitiveType)
                    // GifImage must exist before the two lookups below. GifImageCategory gets a
                    // list of many GIFs, while Message gets a single gif object.
                    schema.create("GifImage")
                        ?.addField("id", Int::class.javaPrimitiveType, FieldAttribute.PRIMARY_KEY)
                        ?.addField("url", String::class.java)
                        ?.addField("width", Int::class.javaPrimitiveType)
                        ?.addField("height", Int::class.javaPrimitiveType)
                    schema.create("GifImageCategory")
                        ?.addField("id", Int::class.javaPrimitiveType, FieldAttribute.PRIMARY_KEY)
                        ?.addField("name", String::class.java)
                        ?.addField("language", String::class.java)
                        ?.let { category ->
                            schema["GifImage"]?.let { category.addRealmListField("gifs", it) }
                        }
                    schema["Message"]?.let { message ->
                        schema["GifImage"]?.let { message.addRealmObjectField("gif", it) }
                    }
                }
                5L -> {
                    schema["User"]
                        ?.addField("coverImage", String::class.java)
                        ?.addField("title", String::class.java)
                        ?.addField("qrCode", String::class.java)
                    schema["Friend"]
                        ?.addField("coverImage", String::class.java)
                        ?.addField("title", String::class.java)
                    // The rank field is added to this class later, in step 12.
                    schema.create("GroupCategory")
                        ?.addField("id", Int::class.javaPrimitiveType, FieldAttribute.PRIMARY_KEY)
                        ?.addField("name", String::class.java)
                        ?.addField("icon", String::class.java)
                }
                6L -> {
                    schema["Message"]
                        ?.addField("attachmentReadCount", Int::class.javaPrimitiveType)
                    // Photo is created first, then lookups at the next statement attach a photos
                    // list to both User and Friend. Step 25 removes those lists and the class
                    // again.
                    schema.create("Photo")
                        ?.addField("id", Int::class.javaPrimitiveType, FieldAttribute.PRIMARY_KEY)
                        ?.addField("main", Boolean::class.javaPrimitiveType)
                        ?.addField("photoUrl", String::class.java)
                        ?.addField("photoThumbnailUrl", String::class.java)
                    schema["Photo"]?.let { photo ->
                        schema["User"]?.addRealmListField("photos", photo)
                        schema["Friend"]?.addRealmListField("photos", photo)
                    }
                }
                7L -> {
                    schema["User"]
                        ?.addField("hideLogin", Boolean::class.javaPrimitiveType)
                }
                8L -> {
                    // Drops the classRoomId field that step 4 added to User.
                    schema["User"]
                        ?.removeField("classRoomId")
                    schema["ChatRoom"]
                        ?.addField("background", String::class.java)
                    // RecommendedUser is built here, gains fields in steps 11 and 17, and is
                    // dropped whole in step 21.
                    schema.create("RecommendedUser")
                        ?.addField("id", Int::class.javaPrimitiveType, FieldAttribute.PRIMARY_KEY)
                        ?.addField("nickname", String::class.java)
                        ?.addField("grade", Int::class.javaPrimitiveType)
                        ?.addField("schoolType", Int::class.javaPrimitiveType)
                        ?.addField("prefecture", String::class.java)
                        ?.addField("gender", Int::class.javaPrimitiveType)
                        ?.addField("title", String::class.java)
                        ?.addField("following", Boolean::class.javaPrimitiveType)
                        ?.addField("followedBy", Boolean::class.javaPrimitiveType)
                        ?.addField("profileIcon", String::class.java)
                        ?.addField("profileIconThumbnail", String::class.java)
                        ?.addField("isPrivate", Boolean::class.javaPrimitiveType)
                        ?.addField("followPending", Boolean::class.javaPrimitiveType)
                }
                9L -> {
                    schema["User"]
                        ?.addField("reviewsCount", Int::class.javaPrimitiveType)
                    schema["Friend"]
                        ?.addField("reviewsCount", Int::class.javaPrimitiveType)
                    // The rename keeps the stored counts under the new name. It needs groupsCount
                    // from step 2 to be present on each class.
                    schema["User"]
                        ?.renameField("groupsCount", "groupsUsersCount")
                    schema["Friend"]
                        ?.renameField("groupsCount", "groupsUsersCount")
                }
                10L -> {
                    schema["ConferenceInfo"]
                        ?.addField("callType", String::class.java)
                }
                11L -> {
                    // Each schema["User"] lookup yields the same class schema, so these three
                    // statements add three fields to one class.
                    schema["User"]
                        ?.addField("blockingLimit", Int::class.javaPrimitiveType)
                    schema["User"]
                        ?.addField("mobileNumber", String::class.java)
                    schema["User"]
                        ?.addField("mobileVerified", Boolean::class.javaPrimitiveType)
                    schema["Friend"]
                        ?.addField("mobileVerified", Boolean::class.javaPrimitiveType)
                    schema["RecommendedUser"]
                        ?.addField("mobileVerified", Boolean::class.javaPrimitiveType)
                }
                12L -> {
                    schema["User"]
                        ?.addField("createdAt", Long::class.javaPrimitiveType)
                    schema["Friend"]
                        ?.addField("createdAt", Long::class.javaPrimitiveType)
                    schema["GroupCategory"]
                        ?.addField("rank", Int::class.javaPrimitiveType)
                }
                13L -> {
                    schema["User"]
                        ?.renameField("followed_by", "followedBy")
                    schema["Friend"]
                        ?.renameField("followed_by", "followedBy")
                }
                14L -> {
                    schema["User"]
                        ?.addField("unapprovedReviewsCount", Int::class.javaPrimitiveType)
                    // Drafts are keyed by id, so each id holds at most one text.
                    schema.create("ChatRoomDraft")
                        ?.addField("id", Int::class.javaPrimitiveType, FieldAttribute.PRIMARY_KEY)
                        ?.addField("text", String::class.java)
                }
                15L -> {
                    // Sticker must exist before StickerPack and Message look it up. StickerPack
                    // gets a list of stickers, while Message gets a single sticker.
                    schema.create("Sticker")
                        ?.addField("id", Int::class.javaPrimitiveType, FieldAttribute.PRIMARY_KEY)
                        ?.addField("stickerPackId", Int::class.javaPrimitiveType)
                        ?.addField("width", Int::class.javaPrimitiveType)
                        ?.addField("height", Int::class.javaPrimitiveType)
                        ?.addField("url", String::class.java)
                        ?.addField("extension", String::class.java)
                    schema.create("StickerPack")
                        ?.addField("id", Int::class.javaPrimitiveType, FieldAttribute.PRIMARY_KEY)
                        ?.addField("name", String::class.java)
                        ?.addField("description", String::class.java)
                        ?.addField("cover", String::class.java)
                        ?.let { stickerPack ->
                            schema["Sticker"]?.let { stickerPack.addRealmListField("stickers", it) }
                        }
                    schema["Message"]?.let { message ->
                        schema["Sticker"]?.let { message.addRealmObjectField("sticker", it) }
                    }
                    // Extends the ConferenceInfo class created in step 1, which step 10 also
                    // extended.
                    schema["ConferenceInfo"]
                        ?.addField("server", String::class.java)
                }
                16L -> {
                    schema["User"]
                        ?.removeField("banned")
                }
                17L -> {
                    schema["RecommendedUser"]?.addField("vip", Boolean::class.javaPrimitiveType)
                }
                18L -> {
                    schema["User"]?.addField("lineConnected", Boolean::class.javaPrimitiveType)
                }
                19L -> {
                    schema["User"]?.addField("coverImageThumbnail", String::class.java)
                }
                20L -> {
                    schema["ChatRoom"]?.addField("defaultBackground", Int::class.javaPrimitiveType)
                }
                21L -> {
                    // Removes the class together with its rows. No field in the shown steps links
                    // to RecommendedUser, so no link has to be dropped first.
                    schema.remove("RecommendedUser")
                    schema["User"]?.addField("loginStreakCount", Int::class.javaPrimitiveType)
                    schema["Friend"]?.addField("loginStreakCount", Int::class.javaPrimitiveType)
                }
                22L -> {
                    schema["StickerPack"]?.addField("order", Int::class.javaPrimitiveType)
                }
                23L -> {
                    // The apply block runs only when User exists, so a missing class skips both
                    // fields.
                    schema["User"]?.apply {
                        addField("uuid", String::class.java)
                        addField("birthDate", String::class.java)
                    }
                }
                24L -> {
                    // Unlike the other steps, !! throws a NullPointerException when User or Friend
                    // is missing, which aborts the migration instead of skipping that class.
                    schema["User"]!!.apply {
                        addField("chatRequiredIdCheck", Boolean::class.javaPrimitiveType)
                        addField("idVerified", Boolean::class.javaPrimitiveType)
                    }
                    schema["Friend"]!!.apply {
                        addField("idVerified", Boolean::class.javaPrimitiveType)
                    }
                }
                25L -> {
                    // These fields come from steps 2 (age, place), 3 (liked, likesCount), 6
                    // (photos) and 7 (hideLogin).
                    schema["User"]?.apply {
                        removeField("age")
                        removeField("place")
                        removeField("likesCount")
                        removeField("liked")
                        removeField("photos")
                        removeField("hideLogin")
                    }
                    // hideLogin is absent from this list because step 7 added it only to User.
                    schema["Friend"]?.apply {
                        removeField("age")
                        removeField("place")
                        removeField("likesCount")
                        removeField("liked")
                        removeField("photos")
                    }
                    schema["ChatRoom"]?.apply {
                        // Drops the field that step 20 added.
                        removeField("defaultBackground")
                    }
                    schema["Message"]?.apply {
                        removeField("isRead")
                    }
                    // The photos lists on User and Friend are removed above, before this line, so
                    // no field still points at the Photo class when it is dropped.
                    schema.remove("Photo")
                }
                26L -> {
                    schema["ChatRoom"]?.removeField("lastMessage")
                }
                27L -> {
                    schema["Message"]?.apply {
                        addField("attachmentThumbnail", String::class.java)
                        removeField("sequenceNumber")
                    }
                }
                28L -> {
                    // addField must come before transform, because BanWordDefaultType writes the
                    // new type field. transform then visits every BanWord row stored before this
                    // step, so old rows also get a type value.
                    schema["BanWord"]?.apply {
                        addField("type", String::class.java)
                        transform(BanWordDefaultType)
                    }
                }
            }
        }
    }

    // Existing ban words get the general type.
    private object BanWordDefaultType : RealmObjectSchema.Function {
        /**
         * Called once per existing row. It sets type without reading any other field, so every
         * migrated ban word ends up with the same GENERAL value.
         */
        override fun apply(dynamicObject: DynamicRealmObject) {
            dynamicObject["type"] = BanWord.Type.GENERAL.apiValue
        }
    }
}

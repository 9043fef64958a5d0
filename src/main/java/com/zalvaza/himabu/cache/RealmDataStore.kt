/*
 * Stores and queries the app's Realm model objects for callers that never hold a Realm instance
 * themselves. Most methods open a Realm from the shared configuration, do their work and close it
 * through use before returning. Methods that return objects hand back copies detached with
 * copyFromRealm, so those copies stay usable after the Realm closes. Writes run inside one
 * executeTransaction each. Equality filters are built from a field-name map by applyConditions,
 * while observeRoomMessages keeps its Realm open only as long as its Observable is subscribed.
 */
package com.zalvaza.himabu.cache

import com.zalvaza.himabu.model.realm.BanWord
import com.zalvaza.himabu.model.realm.ChatRoom
import com.zalvaza.himabu.model.realm.ConferenceInfo
import com.zalvaza.himabu.model.realm.GroupCategory
import com.zalvaza.himabu.model.realm.Message

import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.android.schedulers.AndroidSchedulers

import io.realm.Realm
import io.realm.RealmChangeListener
import io.realm.RealmConfiguration
import io.realm.RealmObject
import io.realm.RealmQuery
import io.realm.RealmResults
import io.realm.Sort

/**
 * The configuration is the only state kept between calls, so every call works on a fresh Realm
 * instance.
 */
class RealmDataStore(private val config: RealmConfiguration) : RealmStore<RealmObject>() {

    override fun <E : RealmObject> deleteWhere(realmClass: Class<E>, values: Map<String, *>) {
        Realm.getInstance(config).use { realm ->
            realm.executeTransaction {
                realm.where(realmClass).let {
                    // Conditions are combined with AND, so an empty map deletes every object of
                    // the class.
                    applyConditions(it, values)
                }.findAll().deleteAllFromRealm()
            }
        }
    }

    fun <E : RealmObject> findAll(realmClass: Class<E>): List<E> {
        Realm.getInstance(config).use { realm ->
            return realm.copyFromRealm(realm.where(realmClass).findAll())
        }
    }

    /**
     * Returns the sent call message with the lowest id whose linked conferenceCall is active; the
     * dotted key queries a field through that link.
     */
    fun findActiveCallMessage(roomId: Long): Message? {
        Realm.getInstance(config).use { realm ->
            val map = mapOf(
                "roomId" to roomId,
                "isSent" to true,
                "messageType" to Message.Type.CALL,
                "conferenceCall.active" to true
            )

            return realm.where(Message::class.java)
                .let {
                    applyConditions(it, map)
                }
                .sort("id", Sort.ASCENDING).findFirst()?.let { realm.copyFromRealm(it) }
        }
    }

    override fun deleteAll(realmClass: Class<out RealmObject>) {
        Realm.getInstance(config).use { realm ->
            realm.executeTransaction {
                realm.delete(realmClass)
            }
        }
    }

    /**
     * For classes with a primary key, a stored object with the same key takes the new values.
     */
    override fun save(obj: RealmObject) {
        Realm.getInstance(config).use { realm ->
            realm.executeTransaction {
                // Only fields declared directly on the object's runtime class are checked for the
                // PrimaryKey annotation, not inherited ones.
                if (obj.javaClass.declaredFields.any { it.isAnnotationPresent(io.realm.annotations.PrimaryKey::class.java) }) realm.copyToRealmOrUpdate(obj) else
                realm.copyToRealm(obj)
            }
        }
    }

    fun <E : RealmObject> findAllWhere(realmClass: Class<E>, values: Map<String, *>): List<E> {
        Realm.getInstance(config).use { realm ->
            return realm.copyFromRealm(
                realm.where(realmClass).let {
                    applyConditions(it, values)
                }
                .findAll()
            )
        }
    }

    override fun deleteBanWords(replacements: List<BanWord>) {
        Realm.getInstance(config).use { realm ->
            realm.executeTransaction {
                // Deleting and inserting in one transaction means readers see either the old set
                // of ban words or the full replacement, never an empty table in between.
                realm.delete(BanWord::class.java)

                realm.copyToRealm(replacements)
            }
        }
    }

    override fun <E : RealmObject> saveAll(objects: List<E>) {
        Realm.getInstance(config).use { realm ->
            realm.executeTransaction {
                // Objects whose primary key is already stored overwrite the stored ones instead of
                // adding duplicates.
                realm.copyToRealmOrUpdate(objects)
            }
        }
    }

    fun findRecentMessages(roomId: Long, limit: Long): List<Message> {
        Realm.getInstance(config).use { realm ->
            val map = mapOf("roomId" to roomId)
            return realm.copyFromRealm(realm.where(Message::class.java)
                .let {
                    applyConditions(it, map)
                }.sort("id", Sort.DESCENDING).limit(limit).findAll())
        }
    }

    fun countRoomMessages(roomId: Long, userId: Long): Pair<Long, Long> {
        Realm.getInstance(config).use { realm ->
            val roomCount = realm.where(Message::class.java).let {
                val map = mapOf("roomId" to roomId)
                applyConditions(it, map)
            }.count()

            val userCount = realm.where(Message::class.java).let {
                val map = mapOf("roomId" to roomId, "userId" to userId)
                applyConditions(it, map)
            }.count()

            // The first value counts all of the room's messages and the second counts only those
            // whose userId matches; the second is never larger than the first.
            return Pair(roomCount, userCount)
        }
    }

    override fun <E : RealmObject> create(realmClass: Class<E>): E? {
        Realm.getInstance(config).use { realm ->
            return realm.where(realmClass).findFirst()?.let { realm.copyFromRealm(it) }
        }
    }

    override fun <E : RealmObject> createWithValues(realmClass: Class<E>, values: Map<String, *>): E? {
        Realm.getInstance(config).use { realm ->
            return realm.where(realmClass).let {
                applyConditions(it, values)
            }.findFirst()?.let { realm.copyFromRealm(it) }
        }
    }

    fun findGroupCategory(id: Long): GroupCategory? {
        val map = mapOf("id" to id)
        return createWithValues(GroupCategory::class.java, map)
    }

    fun <E : RealmObject> findAllSorted(realmClass: Class<E>, sortBy: String): List<E> {
        Realm.getInstance(config).use { realm ->
            return realm.copyFromRealm(realm.where(realmClass).findAll().sort(sortBy))
        }
    }

    // Emits once per change of the room's messages; the initial async load is skipped.
    fun observeRoomMessages(roomId: Long): Observable<Unit> {
        return Observable.create { emitter: ObservableEmitter<Unit> ->
            val realm = Realm.getInstance(config)

            val results = realm.where(Message::class.java).apply {
                equalTo("roomId", roomId)
            }.findAllAsync()

            val listener = RealmChangeListener<RealmResults<Message>> {
                emitter.onNext(Unit)
            }

            results.addChangeListener(listener)

            // On dispose, the listener is removed before the Realm is closed, so no notification
            // arrives on a closed instance.
            emitter.setCancellable {
                results.removeChangeListener(listener)
                realm.close()
            }
        }
            .subscribeOn(AndroidSchedulers.mainThread())
            .observeOn(AndroidSchedulers.mainThread())
            .skip(1)
    }

    override fun findBanWords(text: String, type: BanWord.Type): List<BanWord> {
        val results = findAllWhere(BanWord::class.java, mapOf("type" to type.apiValue))
        // The match is a case-sensitive substring test: the word "lo w" matches the text "hello
        // world", and ban words with a null word never match.
        return results.filter {
            it.word?.let { word -> text.contains(word) } ?: false
        }
    }

    fun findFirstMessage(roomId: Long, ascending: Boolean): Message? {
        Realm.getInstance(config).use { realm ->
            val map = mapOf("roomId" to roomId, "isSent" to true)
            return realm.where(Message::class.java).let {
                applyConditions(it, map)
            }.sort("id", if (ascending) Sort.ASCENDING else Sort.DESCENDING).findFirst()?.let { realm.copyFromRealm(it) }
        }
    }

    override fun findChatRoom(userId: Long, friendId: Long): ChatRoom? {
        Realm.getInstance(config).use { realm ->
            val map = mapOf("friendId" to friendId, "userId" to userId)
            return realm.where(ChatRoom::class.java).let {
                applyConditions(it, map)
            }.sort("updatedAt", Sort.DESCENDING).findFirst()?.let { realm.copyFromRealm(it) }
        }
    }

    override fun deleteChatRoom(id: Long) {
        Realm.getInstance(config).use { realm ->
            realm.executeTransaction {
                // The conference with the same id is marked inactive, and the room is deleted in
                // the same transaction, so neither change is stored without the other.
                realm.where(ConferenceInfo::class.java)
                    .equalTo("id", id)
                    .findFirst()?.apply {
                        this.active = false
                        realm.copyToRealm(this)
                    }
                realm.where(ChatRoom::class.java)
                    .equalTo("id", id)
                    .findFirst()?.deleteFromRealm()
            }
        }
    }

    override fun updateMessage(id: Long, update: (Message) -> Message) {
        Realm.getInstance(config).use { realm ->
            realm.executeTransaction {
                realm.where(Message::class.java)
                    .equalTo("id", id)
                    .findFirst()!!.apply {
                        // The copy has to be taken before deleteFromRealm, because a deleted
                        // managed object can no longer be read.
                        val message = realm.copyFromRealm(this)
                        deleteFromRealm()
                        // A poll may already have stored the sent message under its server id.
                        realm.copyToRealmOrUpdate(update.invoke(message))
                    }
            }
        }
    }

    // Adds an equalTo condition per entry; values of other types than Int, Long, Boolean and String are ignored.
    private fun <T : RealmObject> applyConditions(query: RealmQuery<T>, conditions: Map<String, *>): RealmQuery<T> {
         // An empty map adds no conditions, so the query then matches every object of the class.
         conditions.keys.forEach { key ->
             when (val value = conditions[key]) {
                 is Int -> {
                     query.equalTo(key, value)
                 }
                 is Long -> {
                     query.equalTo(key, value)
                 }
                 is Boolean -> {
                     query.equalTo(key, value)
                 }
                 is String -> {
                     query.equalTo(key, value)
                 }
             }
         }
        // The same query instance is mutated and returned, so callers can chain it directly.
        return query
    }
}

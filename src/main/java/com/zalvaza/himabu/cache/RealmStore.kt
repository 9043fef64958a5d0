/*
 * Declares an abstract storage contract over items bounded by TItem: generic creation, saving and
 * deletion by class or by a field-to-value map, plus queries for ban words, chat rooms and
 * messages. It holds no state and sets no call order, so every behaviour comes from the subclass.
 */
package com.zalvaza.himabu.cache

import com.zalvaza.himabu.model.realm.BanWord
import com.zalvaza.himabu.model.realm.ChatRoom
import com.zalvaza.himabu.model.realm.Message

abstract class RealmStore<TItem : Any> {

    abstract fun <T : TItem> create(clazz: Class<T>): T?

    abstract fun <T : TItem> createWithValues(clazz: Class<T>, params: Map<String, *>): T?

    abstract fun save(item: TItem)

    abstract fun <T : TItem> saveAll(items: List<T>)

    abstract fun findBanWords(text: String, type: BanWord.Type): List<BanWord>

    abstract fun deleteBanWords(banWords: List<BanWord>)

    abstract fun deleteAll(clazz: Class<out TItem>)

    abstract fun <T : TItem> deleteWhere(clazz: Class<T>, params: Map<String, *>)

    /**
     * Null when no room matches.
     */
    abstract fun findChatRoom(from: Long, time: Long): ChatRoom?

    abstract fun deleteChatRoom(from: Long)

    /**
     * The body receives the current Message and returns the Message to keep in its place.
     */
    abstract fun updateMessage(id: Long, body: (Message) -> Message)
}

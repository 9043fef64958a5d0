/*
 * Builds a NotificationHelper for the Koin module by asking the captured scope for preferences,
 * the Realm store, the account manager and the chat room repository on every call. The
 * ParameterList is ignored, so all of these must already be registered in the module when this
 * runs.
 */
package com.zalvaza.himabu

import app.imageloader.DefaultImageLoader
import android.content.Context
import com.zalvaza.himabu.account.AccountManager
import com.zalvaza.himabu.cache.RealmStore
import com.zalvaza.himabu.fcm.NotificationHelper
import com.zalvaza.himabu.interactor.ChatRoomRepository
import io.realm.RealmObject
import org.koin.core.parameter.ParameterList
import org.koin.dsl.context.ModuleDefinition

class FcmServiceFactory(private val scope: ModuleDefinition): (ParameterList) -> NotificationHelper {
    override fun invoke(parametersHolder: ParameterList): NotificationHelper {
        val prefs = scope.get<AppPreferences>()
        val realmStore = scope.get<RealmStore<RealmObject>>()
        val accountManager = scope.get<AccountManager>()
        val chatRoomCreator = scope.get<ChatRoomRepository>()
        // The image loader is built here from the Context rather than taken from the scope.
        val imageLoader = DefaultImageLoader.with(scope.get<Context>())
        return NotificationHelper(prefs, realmStore, accountManager, chatRoomCreator, imageLoader)
    }
}

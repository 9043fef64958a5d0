/*
 * Registers storage singletons with Koin: preferences, a file manager, a Realm data store served
 * as RealmStore, and a disk-cached media source factory served as DataSource.Factory. The media
 * cache gets its directory from the FileManager singleton.
 */
package com.zalvaza.himabu

import android.preference.PreferenceManager
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.upstream.cache.CacheDataSourceFactory
import com.google.android.exoplayer2.upstream.cache.LeastRecentlyUsedCacheEvictor
import com.google.android.exoplayer2.upstream.cache.SimpleCache
import com.google.android.exoplayer2.util.Util
import com.zalvaza.himabu.cache.RealmDataStore
import com.zalvaza.himabu.cache.RealmSchemaMigration
import com.zalvaza.himabu.cache.RealmStore
import io.realm.Realm
import io.realm.RealmConfiguration
import org.koin.android.ext.koin.androidContext
import org.koin.dsl.module.module

val StorageModule = module {
    // Migration runs once, when the singleton is first created, before any consumer receives the
    // preferences.
    single { AppPreferences(PreferenceManager.getDefaultSharedPreferences(androidContext())).also { it.migrate() } }
    single { FileManager(androidContext()) }
    single {
        // Realm must be initialized with a context before a RealmConfiguration is built.
        Realm.init(androidContext())
        val realmConfig = RealmConfiguration.Builder()
            .name("nn.realm")
            .schemaVersion(29)
            .migration(RealmSchemaMigration())
            .build()
        RealmDataStore(realmConfig)
    } bind RealmStore::class
    single {
        val context = androidContext()
        val fileManager = get<FileManager>()
        // media cache limited to 1 GiB
        val evictor = LeastRecentlyUsedCacheEvictor(1073741824L)
        // Once the cached content exceeds the limit, the least recently used entries are removed
        // first.
        val cache = SimpleCache(fileManager.getMediaDir(), evictor)
        val userAgent = Util.getUserAgent(context, context.packageName)
        // Cache misses are fetched through this upstream factory and then stored in the cache.
        val upstreamFactory = DefaultDataSourceFactory(context, userAgent)
        CacheDataSourceFactory(cache, upstreamFactory)
    } bind DataSource.Factory::class
}

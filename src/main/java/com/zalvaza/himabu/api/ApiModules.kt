/*
 * Koin modules that build the app's HTTP stack. The shared interceptors feed one
 * OkHttpClient.Builder, which feeds one Retrofit.Builder. Two Retrofit instances are built from it
 * with the main and Cassandra base URLs and turned into HimabuApi and CassandraApi. A second
 * module builds a separate client for ExternalApi and UploadVideoApi, without the header, error or
 * maintenance interceptors. Both modules share the same Gson setup (snake_case names, fields typed
 * RealmObject skipped) and take the logging level from HimabuConfig.
 */
package com.zalvaza.himabu.api

import com.google.gson.ExclusionStrategy
import com.google.gson.FieldAttributes
import com.google.gson.FieldNamingPolicy
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.zalvaza.himabu.HimabuConfig
import com.zalvaza.himabu.api.interceptor.DebugInterceptor
import com.zalvaza.himabu.api.interceptor.ErrorResponseInterceptor
import com.zalvaza.himabu.api.interceptor.FeatureMaintenanceInterceptor
import com.zalvaza.himabu.api.interceptor.HeaderInterceptor
import com.zalvaza.himabu.api.interceptor.OutsideHostInterceptor
import io.realm.RealmObject
import java.util.concurrent.TimeUnit
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import org.koin.android.ext.koin.androidContext
import org.koin.dsl.module.module
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Used for both the connect and read timeouts, while the write timeout stays at OkHttp's default.
 */
private const val NETWORK_TIMEOUT_DEFAULT_SECONDS = 30L

private const val COMPONENT_NAME_API_HIMABU = "HimabuApi"
private const val COMPONENT_NAME_API_CASSANDRA = "CassandraApi"

val apiModule = module {
    single {
        HeaderInterceptor(
            config = get(),
            device = get(),
            dataStore = get()
        )
    }

    single {
        ErrorResponseInterceptor(
            account = get(),
            ban = get(),
            updater = get()
        )
    }

    single {
        val config = get<HimabuConfig>()

        // The singleton is the builder itself, not a built client, and the Retrofit singleton
        // calls build() on it.
        OkHttpClient.Builder().also {
            // Network interceptors run in the order added, so the logger added next sees the
            // headers that HeaderInterceptor adds.
            it.addNetworkInterceptor(get<HeaderInterceptor>())
            it.addNetworkInterceptor(createLoggingInterceptor(config))
            // Application interceptors run once per call, in this order, and before the network
            // interceptors.
            it.addInterceptor(FeatureMaintenanceInterceptor(featureMaintenanceManager = get()))
            it.addInterceptor(get<ErrorResponseInterceptor>())
            it.addInterceptor(DebugInterceptor(androidContext(), config))
            it.addInterceptor(OutsideHostInterceptor(config))
            it.connectTimeout(NETWORK_TIMEOUT_DEFAULT_SECONDS, TimeUnit.SECONDS)
            it.readTimeout(NETWORK_TIMEOUT_DEFAULT_SECONDS, TimeUnit.SECONDS)
        }
    }

    single {
        Retrofit.Builder().also {
            // Retrofit tries converters in order: scalars take String and primitive bodies and
            // Gson takes everything else, so Gson must stay last.
            it.addConverterFactory(ScalarsConverterFactory.create())
            it.addConverterFactory(GsonConverterFactory.create(createGson()))
            it.addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            it.client(get<OkHttpClient.Builder>().build())
        }
    }

    single(name = COMPONENT_NAME_API_HIMABU) {
        val config = get<HimabuConfig>()
        val retrofit = get<Retrofit.Builder>()
        // Both named singles change this one shared builder, so the base URL is set right before
        // each build() captures it.
        retrofit.baseUrl(config.baseUrl)
        retrofit.build()
    }

    single(name = COMPONENT_NAME_API_CASSANDRA) {
        val config = get<HimabuConfig>()
        val retrofit = get<Retrofit.Builder>()
        retrofit.baseUrl(config.cassandraUrl)
        retrofit.build()
    }

    single { get<Retrofit>(name = COMPONENT_NAME_API_HIMABU).create(HimabuApi::class.java) }
    single { get<Retrofit>(name = COMPONENT_NAME_API_CASSANDRA).create(CassandraApi::class.java) }
}

val externalApiModule = module {
    // Each call makes a new client and a new Retrofit, so the two external APIs share neither a
    // connection pool nor a builder.
    val createExternalApiRetrofit = {
        val client = OkHttpClient.Builder().also {
            it.addNetworkInterceptor(createLoggingInterceptor(get()))
            it.addInterceptor(OutsideHostInterceptor(get()))
            it.connectTimeout(NETWORK_TIMEOUT_DEFAULT_SECONDS, TimeUnit.SECONDS)
            it.readTimeout(NETWORK_TIMEOUT_DEFAULT_SECONDS, TimeUnit.SECONDS)
        }.build()

        Retrofit.Builder().also {
            // Retrofit will not build without a base URL, and it must end in a slash. ExternalApi's
            // paths are relative to it; UploadVideoApi passes whole URLs.
            it.baseUrl(get<HimabuConfig>().externalApiUrl)
            it.addConverterFactory(ScalarsConverterFactory.create())
            it.addConverterFactory(GsonConverterFactory.create(createGson()))
            it.addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            it.client(client)
        }.build()
    }

    single {
        createExternalApiRetrofit().create(ExternalApi::class.java)
    }

    single {
        createExternalApiRetrofit().create(UploadVideoApi::class.java)
    }
}

private fun createGson(): Gson {
    return GsonBuilder().also {
        // For example, a field named fromTimestamp maps to the JSON key from_timestamp.
        it.setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)

        // NOTE: Realmの型のフィールドを除外
        it.setExclusionStrategies(object : ExclusionStrategy {
            // The field's declared type must equal RealmObject exactly, so fields typed as a
            // RealmObject subclass are still serialized.
            override fun shouldSkipField(f: FieldAttributes) = (f.declaredClass == RealmObject::class.java)
            override fun shouldSkipClass(clazz: Class<*>) = false
        })
    }.create()
}

private fun createLoggingInterceptor(config: HimabuConfig): Interceptor {
    return HttpLoggingInterceptor().also {
        // A level of NONE turns logging off entirely.
        it.level = config.httpLoggingLevel
    }
}

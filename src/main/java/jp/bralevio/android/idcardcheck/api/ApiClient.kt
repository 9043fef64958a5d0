/*
 * Builds a single Retrofit instance and exposes the UserIdentityApi proxy created from it, so
 * every endpoint is reached through userIdentityApi. The constructor builds the whole chain at
 * once: the Gson instance first, then an OkHttp client with a logger and an
 * OutsideHostInterceptor, then Retrofit with its converters and an RxJava2 call adapter.
 * loggingEnabled is the only input, and it decides whether full request and response bodies are
 * logged.
 */
package jp.bralevio.android.idcardcheck.api

import com.google.gson.FieldNamingPolicy
import com.zalvaza.himabu.HimabuConfig
import com.zalvaza.himabu.api.interceptor.OutsideHostInterceptor
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory

class ApiClient(private val loggingEnabled: Boolean) {

  companion object {
    private const val API_ENDPOINT = "https://api.example/"
  }

  /**
   * Field names map to snake_case in both directions, so cardType is sent and read as card_type.
   */
  private val gson: Gson = GsonBuilder()
      .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
      .create()
  private val retrofit: Retrofit
  val userIdentityApi: UserIdentityApi

  init {
    retrofit = Retrofit.Builder()
        .baseUrl(API_ENDPOINT)
        .addConverterFactory(ScalarsConverterFactory.create())
        .addConverterFactory(GsonConverterFactory.create(gson))
        .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
        .client(buildHttpClient())
        .build()
    userIdentityApi = retrofit.create<UserIdentityApi>(UserIdentityApi::class.java)
  }

  private fun buildHttpClient(): OkHttpClient {
    val logging = HttpLoggingInterceptor()
    logging.level = if (loggingEnabled) HttpLoggingInterceptor.Level.BODY else HttpLoggingInterceptor.Level.NONE
    val builder = OkHttpClient.Builder()
    builder.addInterceptor(logging)
    // Application interceptors run in the order they are added, so the logger sees each request
    // before OutsideHostInterceptor does.
    builder.addInterceptor(OutsideHostInterceptor(HimabuConfig.create()))
    builder.connectTimeout(30, TimeUnit.SECONDS)
    builder.readTimeout(30, TimeUnit.SECONDS)
    return builder.build()
  }

}

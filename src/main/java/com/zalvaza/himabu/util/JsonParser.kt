package com.zalvaza.himabu.util

import android.content.res.Resources
import android.util.Base64
import com.google.gson.ExclusionStrategy
import com.google.gson.FieldAttributes
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import io.realm.RealmObject
import java.text.DateFormat
import java.util.Date
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * JSON conversion with the same rules as format/Json.kt (fields typed RealmObject are skipped),
 * plus small helpers the callers reach through this object: the request HMAC, line splitting and
 * the date-time text of a timestamp.
 */
object JsonParser {

    private val gson: Gson by lazy {
        GsonBuilder().setExclusionStrategies(object : ExclusionStrategy {
            override fun shouldSkipField(f: FieldAttributes): Boolean = f.declaredClass == RealmObject::class.java

            override fun shouldSkipClass(clazz: Class<*>): Boolean = false
        }).create()
    }

    fun toJson(obj: Any): String = gson.toJson(obj)

    /**
     * Parses [json] into [type]. As with Gson, null or empty JSON gives null although the result
     * type does not say so; callers that may get such JSON check the result.
     */
    fun <T> fromJson(json: String?, type: Class<T>): T = gson.fromJson(json, type)

    /**
     * Base64 (with the trailing line feed of Base64.DEFAULT) of the [algorithm] MAC of the UTF-8
     * bytes of [data] keyed with [key], e.g. algorithm "HmacSHA256".
     */
    fun hmac(key: String, data: String, algorithm: String): String {
        val mac = Mac.getInstance(algorithm)
        mac.init(SecretKeySpec(key.toByteArray(Charsets.UTF_8), algorithm))
        return Base64.encodeToString(mac.doFinal(data.toByteArray(Charsets.UTF_8)), Base64.DEFAULT)
    }

    fun splitLines(text: String): List<String> = text.lines()

    /**
     * Date and time of [date] (epoch millis) in the locale of [resources], e.g. "Jan 5, 2021 3:04 PM".
     */
    fun formatTime(resources: Resources, date: Long): String {
        val locale = resources.configuration.locales[0]
        return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, locale).format(Date(date))
    }
}

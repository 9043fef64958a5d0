package com.zalvaza.himabu.format

import com.google.gson.ExclusionStrategy
import com.google.gson.FieldAttributes
import com.google.gson.GsonBuilder
import io.realm.RealmObject

fun Any.toJson(): String {
    // A new Gson is built on every call.
    val gson = GsonBuilder().apply {
        setExclusionStrategies(object : ExclusionStrategy {
            // Skip fields of the Realm type RealmObject
            override fun shouldSkipField(f: FieldAttributes): Boolean {
                return f.declaredClass == RealmObject::class.java
            }

            // No whole class is excluded; only fields declared as RealmObject are skipped.
            override fun shouldSkipClass(clazz: Class<*>): Boolean {
                return false
            }
        })
    }.create()
    return gson.toJson(this)
}

/**
 * The receiver only supplies the runtime class; its own field values are not carried into the
 * result.
 */
fun <T : Any> T.realmFromJson(json: String): T {
    val gson = GsonBuilder().apply {
        // Skips the same fields as toJson, so both directions match.
        setExclusionStrategies(object : ExclusionStrategy {
            // Skip fields of the Realm type RealmObject
            override fun shouldSkipField(f: FieldAttributes): Boolean {
                return f.declaredClass == RealmObject::class.java
            }

            override fun shouldSkipClass(clazz: Class<*>): Boolean {
                return false
            }
        })
    }.create()
    return gson.fromJson(json, this::class.java)
}

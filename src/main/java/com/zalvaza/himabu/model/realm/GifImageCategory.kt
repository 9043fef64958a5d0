package com.zalvaza.himabu.model.realm

import androidx.annotation.DrawableRes
import com.bralevio.himabuThai.R
import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class GifImageCategory : RealmObject() {
    @PrimaryKey
    var id: Long = 0
    var name: String? = null
    var language: String? = null
    var gifs: RealmList<GifImage> = RealmList()

    /**
     * The bundled tab icon for this category, the drawable named ic_gif_<name> (lower case, other
     * characters as '_'), or null when the app bundles none for it.
     */
    @DrawableRes
    fun iconId(): Int? {
        val key = name?.lowercase()?.replace(Regex("[^a-z0-9]"), "_") ?: return null
        return try {
            R.drawable::class.java.getField("ic_gif_$key").getInt(null)
        } catch (e: NoSuchFieldException) {
            null
        }
    }
}

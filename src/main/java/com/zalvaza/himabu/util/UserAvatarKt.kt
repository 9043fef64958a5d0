/*
 * Adds avatar loading to DefaultImageLoader. A URL, or a user's profile icon thumbnail, is loaded
 * cropped, with the avatar placeholder. A null user gives a null URL.
 */
package com.zalvaza.himabu.util

import android.widget.ImageView
import app.imageloader.DefaultImageLoader
import com.bralevio.himabuThai.R
import com.zalvaza.himabu.model.realm.User

fun DefaultImageLoader.loadUserAvatar(target: ImageView, url: String?) {
    loadUrlCropped(target, url, R.drawable.img_avatar_placeholder)
}

fun DefaultImageLoader.loadUserAvatar(target: ImageView, user: User?) {
    loadUrlCropped(target, user?.profileIconThumbnail, R.drawable.img_avatar_placeholder)
}

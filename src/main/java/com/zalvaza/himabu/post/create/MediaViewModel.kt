/*
 * Sealed parcelable base for media items, giving every subtype a file path.
 */
package com.zalvaza.himabu.post.create

import android.os.Parcelable

sealed class MediaViewModel(open val filePath: String) : Parcelable

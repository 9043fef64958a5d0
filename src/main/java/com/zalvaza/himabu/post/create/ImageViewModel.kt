/*
 * Parcelable media entry holding just an image file path, which is the only field written and read
 * back.
 */
package com.zalvaza.himabu.post.create

import android.os.Parcel
import android.os.Parcelable

data class ImageViewModel(override val filePath: String) : MediaViewModel(filePath) {
  override fun writeToParcel(parcel: Parcel, flags: Int) = parcel.run {
    writeString(filePath)
  }

  override fun describeContents() = 0

  companion object {
    @Suppress("unused")
    @JvmField val CREATOR = object : Parcelable.Creator<ImageViewModel> {
      override fun createFromParcel(parcel: Parcel) = parcel.run {
        // requireNotNull turns a null path read from the parcel into an IllegalArgumentException
        // rather than an invalid model.
        ImageViewModel(requireNotNull(readString()))
      }

      override fun newArray(size: Int) = arrayOfNulls<ImageViewModel>(size)
    }
  }
}

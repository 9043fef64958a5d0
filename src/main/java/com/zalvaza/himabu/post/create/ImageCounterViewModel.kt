/*
 * Parcelable media entry that pairs a file path with an integer count, written to and rebuilt from
 * a Parcel in a fixed field order.
 */
package com.zalvaza.himabu.post.create

import android.os.Parcel
import android.os.Parcelable

data class ImageCounterViewModel(override val filePath: String,
                                 val count: Int) : MediaViewModel(filePath) {

  /**
   * Order matters: the path goes first and the count second, and createFromParcel must read them
   * back in exactly that sequence.
   */
  override fun writeToParcel(parcel: Parcel, flags: Int) = parcel.run {
    writeString(filePath)
    writeInt(count)
  }

  override fun describeContents() = 0

  companion object {
    @Suppress("unused")
    @JvmField val CREATOR = object : Parcelable.Creator<ImageCounterViewModel> {
      override fun createFromParcel(parcel: Parcel) = parcel.run {
        // A missing path string makes requireNotNull throw IllegalArgumentException instead of
        // building an item with a null path.
        ImageCounterViewModel(requireNotNull(readString()), readInt())
      }

      override fun newArray(size: Int) = arrayOfNulls<ImageCounterViewModel>(size)
    }
  }
}

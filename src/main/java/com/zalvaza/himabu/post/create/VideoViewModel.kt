/*
 * Carries a video's file path and duration in milliseconds across parcels; writeToParcel and
 * ParcelCreator must keep the same field order, string then long, or reading back scrambles the
 * fields.
 */
package com.zalvaza.himabu.post.create

import android.os.Parcel
import android.os.Parcelable

data class VideoViewModel(override val filePath: String, val durationMillis: Long) : MediaViewModel(filePath) {
  companion object {
    @JvmField val CREATOR: Parcelable.Creator<VideoViewModel> = ParcelCreator()
  }

  override fun writeToParcel(parcel: Parcel, flags: Int) {
    parcel.writeString(filePath)
    parcel.writeLong(durationMillis)
  }

  override fun describeContents(): Int {
    return 0
  }

  class ParcelCreator : Parcelable.Creator<VideoViewModel> {
    override fun createFromParcel(parcel: Parcel): VideoViewModel {
      return VideoViewModel(
          filePath = parcel.readString()!!,
          durationMillis = parcel.readLong())
    }

    override fun newArray(size: Int): Array<VideoViewModel?> {
      return arrayOfNulls(size)
    }
  }
}

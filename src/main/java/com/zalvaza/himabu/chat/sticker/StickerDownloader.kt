/*
 * Stores sticker images in a "stickers" subfolder of the given directory, one file per sticker
 * named by its id with a ".gif" or ".jpg" extension, and counts a sticker as downloaded exactly
 * when that file exists. Downloads go through the injected action one sticker at a time, and each
 * outcome is reported as a DownloadResult, so failures do not end the stream. cleanUnused compares
 * the file names on disk with the ids of the visible packs and deletes the files whose ids are no
 * longer shown.
 */
package com.zalvaza.himabu.chat.sticker

import android.util.Log
import app.qr.util.LogConfig
import com.zalvaza.himabu.model.realm.Sticker
import com.zalvaza.himabu.model.realm.StickerPack
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers
import java.io.File

class StickerDownloader(
  private val stickerDir: File, private val downloadFileAction: (url: String, to: File) -> Completable
) {

  /**
   * Example: id 42 with isGif gives "42.gif", otherwise "42.jpg".
   */
  private fun getFileName(sticker: Sticker): String =
    sticker.id.toString().joinName(if (sticker.isGif) ".gif" else ".jpg")

  /**
   * A pack with no stickers counts as fully downloaded, since all on an empty list is true.
   */
  fun areAllDownloaded(stickerPack: StickerPack): Boolean =
    stickerPack.stickers.all { isDownloaded(it) }

  fun isDownloaded(sticker: Sticker): Boolean = stickerFileIn(stickerDir, sticker).exists()

  /**
   * concatMapSingle runs the downloads in pack order, one after another; onErrorReturn turns a
   * failure into a result carrying the error, so later stickers still download.
   */
  fun downloadPack(stickerPack: StickerPack): Observable<DownloadResult> =
    Observable.fromIterable(stickerPack.stickers).concatMapSingle { sticker ->
      startDownload(sticker)
          .toSingle { DownloadResult(sticker.id.toString(), error = null) }
          .onErrorReturn { DownloadResult(sticker.id.toString(), it) }
    }.subscribeOn(Schedulers.io())

  fun cleanUnused(visibleStickerPacks: List<StickerPack>) {
    // listFiles returns null when the folder does not exist yet, which gives an empty list here;
    // names that do not parse as a Long are skipped.
    val downloadedStickerIds = (getStickersSubdir(stickerDir).listFiles() ?: arrayOf()).mapNotNull {
      it.nameWithoutExtension.toLongOrNull()
    }
    val visibleStickerIds = visibleStickerPacks.flatMap { pack ->
      pack.stickers.map { sticker -> sticker.id }
    }
    // List subtraction drops every copy of a visible id, but a hidden id stored as both 42.gif and
    // 42.jpg stays twice, so the second delete pass finds nothing.
    val shouldRemoveIds = downloadedStickerIds - visibleStickerIds
    logd { "Downloaded sticker ids : $downloadedStickerIds" }
    logd { "Visible sticker ids : $visibleStickerIds" }
    logd { "Should remove sticker ids : $shouldRemoveIds" }
    // Both extensions are tried because the id alone does not say which one was stored.
    shouldRemoveIds.forEach {
      deleteBoth(stickerDir, it.toString())
    }
  }

  /**
   * Returns null until the file has been written.
   */
  fun getDownloadedFile(sticker: Sticker): File? {
    return stickerFileIn(stickerDir, sticker).takeIf { it.exists() }
  }

  /**
   * Deferred so the url check, mkdirs and the action run on subscription, and a null url becomes
   * an error of this Completable. A failed download leaves no file, so the sticker does not count
   * as downloaded.
   */
  private fun startDownload(sticker: Sticker): Completable = Completable.defer {
    val sUrl =
      sticker.url ?: throw IllegalStateException("Sticker ${sticker.stickerPackId}-${sticker.id} url is null")
    // Creates the subfolder before the action writes into it; this does nothing when the folder
    // already exists.
    getStickersSubdir(stickerDir).mkdirs()
    downloadFileAction(sUrl, stickerFileIn(stickerDir, sticker))
      .doOnError { stickerFileIn(stickerDir, sticker).delete() }
  }

  private fun stickerFileIn(stickerDir: File, sticker: Sticker): File =
    getStickersSubdir(stickerDir).resolve(getFileName(sticker))

  private fun getStickersSubdir(stickerDir: File): File = stickerDir.resolve("stickers")

  private fun String.joinName(str: String) = this + str

  private fun deleteBoth(stickerDir: File, name: String) {
    deleteLogged(getStickersSubdir(stickerDir).resolve(name.joinName(".gif")))
    deleteLogged(getStickersSubdir(stickerDir).resolve(name.joinName(".jpg")))
  }

  /**
   * id is private, so callers can only read error, which is null on success.
   */
  data class DownloadResult(private val id: String, val error: Throwable?)

  private fun deleteLogged(file: File) {
    /**
     * delete returns false instead of throwing for a missing file, and the log records which case
     * occurred.
     */
    val deleted = file.delete()
    logd { "logAndDelete ok:$deleted ${file.absolutePath}" }
  }

  // Debug log, only built when the configured log level allows it.
  private inline fun logd(message: () -> String) {
    if (LogConfig.level >= 2) {
      Log.d(
          LogConfig.tag + "." + LogConfig.tagFor(this),
          Thread.currentThread().name + " " + message()
      )
    }
  }

  companion object {
  }
}

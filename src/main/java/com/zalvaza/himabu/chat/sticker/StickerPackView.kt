/*
 * Shows one sticker pack either as a four-column grid of its stickers or, if the pack is not fully
 * downloaded, as a download panel with cover, name, button and progress bar. setContent picks the
 * panel on each call and can be called again for another pack. The download button does not
 * download anything itself; it hands the pack to onDownloadClick, and progress comes back in
 * through setDownloadProgress. ChatEntryManager and StickerDownloader are injected through Koin.
 */
package com.zalvaza.himabu.chat.sticker

import android.annotation.SuppressLint
import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import app.imageloader.DefaultImageLoader
import app.imageloader.drawable.RoundedIconDrawable
import com.bralevio.himabuThai.R
import com.zalvaza.himabu.chataccess.ChatEntryManager
import com.zalvaza.himabu.model.realm.Sticker
import com.zalvaza.himabu.model.realm.StickerPack
import jp.bralevio.android.utils.view.BindingAdapter
import jp.bralevio.android.utils.view.getTintedDrawable
import org.koin.standalone.KoinComponent
import org.koin.standalone.inject

@SuppressLint("ViewConstructor")
class StickerPackView(
    context: Context,
    private val imageLoader: DefaultImageLoader,
    onStickerClick: (Sticker) -> Unit
) : RelativeLayout(context), KoinComponent {
    private val chat by inject<ChatEntryManager>()

    private val stickerDownloadManager by inject<StickerDownloader>()
    private val recyclerView: RecyclerView
    private val downloadLayout: RelativeLayout
    private val coverImage: ImageView
    private val nameText: TextView
    private val downloadButton: TextView
    private val progressBar: ProgressBar

    /**
     * Defaults to a no-op, so a click with no listener set still flips the button to its
     * downloading state but starts nothing.
     */
    var onDownloadClick: (StickerPack) -> Unit = { _ -> }

    init {
        View.inflate(context, R.layout.view_sticker_list, this)

        recyclerView = findViewById(R.id.stickerRecycleView)
        downloadLayout = findViewById(R.id.stickerDownloadLayout)
        coverImage = findViewById(R.id.stickerPackCover)
        nameText = findViewById(R.id.stickerPackName)
        downloadButton = findViewById(R.id.stickerPackDownloadButton)
        progressBar = findViewById(R.id.stickerPackDownloadProgressBar)

        recyclerView.layoutManager = StaggeredGridLayoutManager(4, StaggeredGridLayoutManager.VERTICAL)
        // Every row holder shares the same downloader, image loader and sticker click callback.
        recyclerView.adapter = BindingAdapter {
            StickerItemHolder(stickerDownloadManager, imageLoader, onStickerClick)
        }

        // Both panels stay hidden until the first setContent call picks one.
        recyclerView.visibility = View.GONE
        downloadLayout.visibility = View.GONE
    }

    fun setContent(stickerPack: StickerPack) {

        // A pack with id -666 is shown directly, without a download step
        if (stickerPack.id == -666L || stickerDownloadManager.areAllDownloaded(stickerPack)) {
            downloadLayout.visibility = View.GONE
            recyclerView.visibility = View.VISIBLE
            (recyclerView.adapter as? BindingAdapter)?.apply {
                setItems(stickerPack.stickers)
                // Jumps back to the top so a reused view does not keep the previous pack's scroll
                // position; skipped when the pack has no stickers.
                if (stickerPack.stickers.isNotEmpty()) recyclerView.scrollToPosition(0)
            }
        } else {
            setupStickerDownloadLayout(stickerPack)
        }
    }

    private fun setupStickerDownloadLayout(stickerPack: StickerPack) {
        recyclerView.visibility = View.GONE
        downloadLayout.visibility = View.VISIBLE
        // Cleared so a bar left over from another pack does not show stale progress.
        progressBar.progress = 0
        // Read once per setup and captured by the click listener below, so a change in restriction
        // is only seen on the next setContent.
        val isRestricted = chat.isStickerPackRestricted(stickerPack)

        imageLoader.loadUrl(coverImage, stickerPack.cover)
        nameText.text = stickerPack.name
        updateDownloadButton(false, isRestricted)
        downloadButton.setOnClickListener {
            // A restricted pack keeps its locked, enabled button, but the click is still passed to
            // onDownloadClick.
            if (!isRestricted) {
                updateDownloadButton(true, isRestricted)
            }
            onDownloadClick(stickerPack)
        }
    }

    fun setDownloadProgress(progress: Int) {
        progressBar.progress = progress
    }

    /**
     * Despite its name, enabled means "downloading". true disables the button, shows the
     * downloading text and the bar. false re-enables it and shows the download text. The bar is
     * made INVISIBLE rather than GONE, so it keeps its space.
     */
    private fun updateDownloadButton(enabled: Boolean, isRestricted: Boolean) {
        downloadButton.isEnabled = !enabled
        downloadButton.setText(if (enabled) R.string.common_downloading else R.string.common_download)

        // The lock icon appears only in the idle state of a restricted pack.
        val icon: RoundedIconDrawable? = if (!enabled && isRestricted) {
            RoundedIconDrawable(
                downloadButton.context.getTintedDrawable(
                    R.drawable.ic_lock, R.color.ic_1_on_dark
                ),
                0.8f
            )
        } else null
        downloadButton.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null)

        progressBar.visibility = if (!enabled) View.INVISIBLE else View.VISIBLE
    }

    companion object {
        /**
         * Builds a per-pack tag from the id, so pack 12 gives "StickerListView12".
         */
        fun createTag(id: Long) = "StickerListView$id"
    }
}

/*
 * Shows a group's QR code, title, category name and cover icon, and shares a card image of them to
 * social apps. The group is parsed once from the JSON string in the intent's Args. onCreate sets
 * up the share buttons, then starts QR generation on the io scheduler. The QR bitmap, with a
 * layered icon drawn over it, is set on imageQr on the main thread. Each share tap builds a bitmap
 * from the views' current text and drawables and passes it to ShareController.
 */
package com.zalvaza.himabu.group.activity

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.LayerDrawable
import android.os.Bundle
import android.os.Parcelable
import app.imageloader.drawable.TipDrawable
import app.qr.util.QrCodec
import com.bralevio.himabuThai.R
import com.zalvaza.himabu.base2.BaseActivity
import com.zalvaza.himabu.cache.RealmDataStore
import com.zalvaza.himabu.format.realmFromJson
import com.zalvaza.himabu.model.Group
import com.zalvaza.himabu.qr.QrCardRenderer
import com.zalvaza.himabu.share.SnsApp
import com.zalvaza.himabu.share.ShareController
import com.zalvaza.himabu.share.ShareContent.GroupBitmapShareContent
import com.zalvaza.himabu.share.ShareContent.GroupShareContent
import com.zalvaza.himabu.util.FragmentArgs
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import jp.bralevio.android.utils.view.dpToPx
import jp.bralevio.android.utils.view.color as getColorCompat
import jp.bralevio.android.utils.view.getTintedDrawable
import jp.bralevio.android.utils.view.lazyNone
import jp.bralevio.android.utils.view.onThrottledClick as setOnClickAction
import kotlinx.android.parcel.Parcelize
import kotlinx.android.synthetic.main.activity_group_share.*
import org.koin.android.ext.android.inject

class GroupShareActivity : BaseActivity() {

    /**
     * Carries the group as JSON text; the lazy group property reads it back from the intent.
     */
    @Parcelize
    class Args(val groupJson: String) : Parcelable

    /**
     * Parsed on first access only; later reads reuse the same Group.
     */
    private val group by lazyNone {
        val group = Group()
        val args = FragmentArgs.readArgs<Args>(intent)
        group.realmFromJson(args.groupJson)
    }

    private val snsShare by inject<ShareController>()
    private val dataStore by inject<RealmDataStore>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_group_share)
        setTitle(R.string.group_share_title)

        // The white speech-bubble background has its tip along the bottom edge.
        viewQrTip.background =
            TipDrawable(
                getColorCompat(R.color.white),
                TipDrawable.Position.Bottom,
                dpToPx(12.0f)
            )

        // The buttons work at once, but imageQr stays empty until the asynchronous QR job
        // finishes, so early taps share nothing.
        setupSnsShareTriggers()
        generateQrCode()

        bindGroup(group)

        textDescription.setText(R.string.group_share_qr_share)
    }

    private fun setupSnsShareTriggers() {
        // A null target names no specific app; the other buttons each pass one SnsApp.
        buttonQrShare.setOnClickAction { startShare(null) }
        buttonQrShareTwitter.setOnClickAction { startShare(SnsApp.TWITTER) }
        buttonQrShareLine.setOnClickAction { startShare(SnsApp.LINE) }
        buttonQrShareInstagram.setOnClickAction { startShare(SnsApp.INSTAGRAM) }
    }

    private fun generateQrCode() {
        val disposable =
            Single.fromCallable {
                // High error correction lets the overlaid icon cover the centre of the code while
                // it can still be scanned; if encode returns null, the !! throws and the error
                // reaches showErrorDialog.
                val bitmap =
                    QrCodec.encode(
                        GroupShareContent(group).getUrl(config),
                        dpToPx(200.0f),
                        Color.BLACK,
                        Color.TRANSPARENT,
                        QrCodec.ErrorCorrection.High
                    )!!
                // The same bitmap goes to decorateQrBitmap and is then returned; no new bitmap is
                // made here.
                decorateQrBitmap(bitmap)
                bitmap
            }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    imageQr::setImageBitmap,
                    { showErrorDialog(it) }
                )

        addDisposable(disposable)
    }

    private fun bindGroup(group: Group) {
        // With no matching category, the subtitle is set to an empty string.
        val category = dataStore.findGroupCategory(group.groupCategoryId)

        textTitle.text = group.topic
        textSubTitle.text = category?.name ?: ""

        imageLoader.loadUrlRounded(imageIcon, group.coverImageThumbnail, dpToPx(10.0f), R.drawable.img_group_placeholder)
    }

    private fun decorateQrBitmap(bitmap: Bitmap) {
        // A tint id of 0 goes with the two ovals, and only the group icon gets a colour.
        val layers =
            listOf(R.drawable.bg_oval_white to 0, R.drawable.bg_oval_blue to 0, R.drawable.ic_group to R.color.ic_1_on_dark)
                .map { (resourceId, tintId) -> getTintedDrawable(resourceId, tintId) }
                .toTypedArray()

        val drawable =
            LayerDrawable(layers)

        // The blue oval sits 2 dp inside the white one, leaving a 2 dp white ring, and the icon
        // sits 10 dp in from every edge.
        val ringInset = dpToPx(2.0f)
        drawable.setLayerInset(1, ringInset, ringInset, ringInset, ringInset)
        val iconInset = dpToPx(10.0f)
        drawable.setLayerInset(2, iconInset, iconInset, iconInset, iconInset)
        QrCardRenderer.overlayIcon(bitmap, drawable)
    }

    private fun startShare(target: SnsApp?) {
        // Share taps are ignored while tapThrottle is running.
        if (tapThrottle.isThrottled()) {
            return
        }

        renderShareCard()?.let {
            snsShare.shareContent(this, GroupBitmapShareContent(group, it), target)
        }
    }

    // Null, so nothing is shared, until both the QR and the icon have loaded.
    private fun renderShareCard(): Bitmap? = QrCardRenderer.renderCard(
        this,
        textTitle.text,
        textSubTitle.text,
        getString(R.string.group_share_qr_shared),
        imageQr.drawable,
        imageIcon.drawable
    )
}

/*
 * Checks the QR screen in both directions, with Robolectric's native graphics so that bitmaps are
 * drawn and decoded. It opens the QR screen from settings and waits for the code image, then
 * checks that the logged-in user's cached qrCode matches the server's. It then encodes the
 * friend's code into a PNG with QrCodec and returns it as the picked image for the gallery
 * request. Started intents are collected until one opens ProfileActivity, whose user_id extra must
 * be the friend's id.
 */
package com.zalvaza.himabu.qr

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.widget.ImageView
import app.qr.util.QrCodec
import com.bralevio.himabuThai.R
import com.zalvaza.himabu.AppTest
import com.zalvaza.himabu.account.AccountManager
import com.zalvaza.himabu.profile.activity.ProfileActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.koin.standalone.get
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** C8: my QR code is made by the server and drawn; a scanned code picked as an image opens that user's profile. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class QrJobTest : AppTest() {

    @Test
    fun myCodeIsShownAndAPickedCodeOpensItsUsersProfile() {
        val (me, token) = server.createAccount("Kla", "device-qr")
        val (friend, _) = server.createAccount("Mint", "device-qr-1")
        synchronized(server) { friend.qrCode = "mint-code-42" }
        get<AccountManager>().login(me.id, token)
        tapSettingRow(openAccountSettingsFromHome(), R.string.setting_title_qr_code)
        val qr = opened(QrActivity::class.java).get()
        awaitUntil { qr.findViewById<ImageView>(R.id.imageQr).drawable != null }
        assertEquals(synchronized(server) { me.qrCode }, get<AccountManager>().currentUser!!.qrCode)

        val image = File.createTempFile("qrcode", ".png")
        // The code image is 300 pixels, black on white, with medium error correction.
        image.outputStream().use { QrCodec.encode("mint-code-42", 300, Color.BLACK, Color.WHITE, QrCodec.ErrorCorrection.Medium)!!
            .compress(Bitmap.CompressFormat.PNG, 100, it) }
        click(qr.findViewById(R.id.buttonOpenGallery))
        val picker = shadowOf(qr).nextStartedActivityForResult
        // The picker's result is fed back through receiveResult, with the file's URI as its data.
        shadowOf(qr).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(image)))
        val started = mutableListOf<Intent>()
        awaitUntil {
            // Each check drains every started intent into started, since the profile need not be
            // the first activity started.
            generateSequence { shadowOf(qr).nextStartedActivity }.toCollection(started)
            started.any { it.component?.className == ProfileActivity::class.java.name }
        }
        assertEquals(friend.id, started.first { it.component?.className == ProfileActivity::class.java.name }.getLongExtra("user_id", 0))
    }
}

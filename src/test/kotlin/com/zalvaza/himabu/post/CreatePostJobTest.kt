/*
 * Drives the post composer from the timeline's new-post button and checks what the stub server
 * stores. Each test signs a user in, opens the home screen, and lets compose take the composer
 * intent, fill it in the given lambda, send it and hand the result back. Media tests grant storage
 * and camera permissions, write small files to the cache and answer the picker's start-for-result
 * with file or content Uris. The video test also feeds the trimmer's result back to the composer.
 * Assertions poll the server for the post, its survey, attachments or video bytes, and then the
 * home list for the rendered row.
 */
package com.zalvaza.himabu.post

import android.Manifest
import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.bralevio.himabuThai.R
import com.zalvaza.himabu.ViewIdResources
import com.zalvaza.himabu.post.create.CreatePostActivity
import com.zalvaza.himabu.post.create.ImageViewModel
import com.zalvaza.himabu.post.create.ShowSelectedImagesActivity
import org.robolectric.Robolectric
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.koin.standalone.get
import com.zalvaza.himabu.interactor.BanWordsRepository
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import com.zhihu.matisse.Matisse
import java.io.File
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource
import com.zalvaza.himabu.video.trim.VideoTrimActivity

/** E2: a post written in the composer from the timeline's new-post button; the composer's rules. */
class CreatePostJobTest : PostJobTest() {

    /**
     * Composer buttons are found by the drawable resource they were created from; the first shown
     * ImageView with that drawable wins, and first throws if none has it.
     */
    private fun icon(composer: CreatePostActivity, drawable: Int): ImageView = views(composer.window.decorView)
        .filterIsInstance<ImageView>().first { it.drawable != null && shadowOf(it.drawable).createdFromResId == drawable }

    @Test
    fun aPostWrittenFromTheNewPostButtonIsStoredAndShownWithTagSuggestionsFromStoredPosts() {
        val me = logIn("Dao")
        // Another account's stored post carries the hashtag the suggestion list is expected to
        // offer.
        post(account("Tagger"), "dawn again #sunrise")
        val main = home()
        clickLater(main.findViewById(R.id.buttonCreatePost))
        compose(main) { composer ->
            composer.write("Morning all #sun")
            // Puts the caret right after "#su", 15 characters in, so the tag under the caret is
            // the one being completed.
            views(composer.window.decorView).filterIsInstance<EditText>().first().setSelection("Morning all #su".length)
            awaitUntil {
                // A suggestion counts only if it is a shown TextView other than the text box
                // itself that contains the stored tag.
                views(composer.window.decorView).any { it.isShown && it !is EditText && (it as? TextView)?.text?.contains("sunrise") == true }
            }
            composer.write("Morning all #sunrise")
        }
        awaitServer { serverPosts().any { it.userId == me.id && it.text == "Morning all #sunrise" } }
        postRow({ main.findViewById<View>(ViewIdResources.container)!! }, "Morning all")

        clickLater(main.findViewById(R.id.buttonCreatePost))
        compose(main) { composer ->
            composer.write("tea or coffee?")
            clickLater(icon(composer, R.drawable.ic_doc_list))
            // The first EditText is the post text; the ones after it are the survey choices the
            // list icon added, filled in order.
            val choices = views(composer.window.decorView).filterIsInstance<EditText>().drop(1)
            listOf("tea", "coffee").forEachIndexed { i, choice -> choices[i].setText(choice) }
            idle()
        }
        // The survey stored for the post must list the labels in the order typed.
        awaitServer { serverPosts().any { it.text == "tea or coffee?" && server.postState.surveys[it.id]?.choices?.map { c -> c.label } == listOf("tea", "coffee") } }
    }

    @Test
    fun theCameraKeepsTheImageGateAndBanWordsAndAFifthSameTextAreNotSent() {
        val me = logIn("Lek")
        // The repository fetches the ban word list before the composer opens, so the composer
        // already knows the word.
        server.banWords += "forbidden" to "general"
        get<BanWordsRepository>().fetchBanWords().blockingGet()
        val main = home()

        clickLater(main.findViewById(R.id.buttonCreatePost))
        // The ban word keeps the composer from finishing, so nothing is handed back or stored.
        val refused = compose(main) { composer ->
            // A user who is not VIP with fewer than 20 followers gets the VIP alert from the camera button.
            clickLater(icon(composer, R.drawable.ic_camera))
            assertEquals(composer.getString(R.string.vip_alert_feature_title),
                ShadowDialog.getLatestDialog().findViewById<TextView>(ViewIdResources.textAlertTitle).text)
            ShadowDialog.getLatestDialog().dismiss()
            composer.write("this is forbidden here")
        }
        assertFalse(refused.isFinishing)

        // sent runs 0 to 4: the first four identical posts close the composer and reach the
        // server; the fifth does not, so the count stops at minOf(5, 4) = 4.
        repeat(5) { sent ->
            clickLater(main.findViewById(R.id.buttonCreatePost))
            val composer = compose(main) { it.write("same words") }
            assertEquals(sent < 4, composer.isFinishing)
            awaitServer { serverPosts().count { it.userId == me.id } == minOf(sent + 1, 4) }
        }
        assertTrue(serverPosts().none { "forbidden" in it.text.orEmpty() })
        // Puts the server's ban word list back as it was before this test.
        server.banWords -= "forbidden" to "general"
    }

    @Test
    fun imagesPickedInTheComposerByAUserWithTwentyFollowersAreUploadedWithThePost() {
        val me = server.createAccount("Fern", "device-Fern").first
        // Twenty followers, the count the camera test's note calls the bar for the image buttons.
        repeat(20) { server.follow(account("Fan $it").id, me.id) }
        logIn(me)
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
        // Two 8 by 8 PNG files in the cache directory stand for the photos the picker returns.
        val photos = (1..2).map { n ->
            File(app.cacheDir, "photo$n.png").also { file -> file.outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) } }
        }
        val main = home()
        clickLater(main.findViewById(R.id.buttonCreatePost))
        compose(main) { composer ->
            composer.write("two views")
            clickLater(icon(composer, R.drawable.ic_image))
            // The image icon starts the picker for a result; that same intent is answered with the
            // file Uris under the picker library's selection extra.
            val picker = shadowOf(composer).nextStartedActivityForResult
            shadowOf(composer).receiveResult(picker.intent, Activity.RESULT_OK,
                Intent().putParcelableArrayListExtra(Matisse.EXTRA_RESULT_SELECTION, ArrayList(photos.map { Uri.fromFile(it) })))
            awaitUntil { composer.mediaCount >= 2 }
        }
        awaitServer { serverPosts().any { it.userId == me.id && it.text == "two views" && it.attachments.size == 2 } }
    }

    @Test
    fun theSelectedImagesScreenAddsAPickedImageAndHandsTheListBack() {
        logIn("Namwan")
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
        val photos = (1..2).map { n ->
            File(app.cacheDir, "picked$n.png").also { file -> file.outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) } }
        }
        // The screen starts with one image; the add button's picker result adds the second.
        val screen = Robolectric.buildActivity(ShowSelectedImagesActivity::class.java,
            ShowSelectedImagesActivity.createIntent(app, listOf(ImageViewModel(photos[0].path)))).setup().get()
        idle()
        clickLater(screen.findViewById(R.id.buttonAdd))
        val picker = shadowOf(screen).nextStartedActivityForResult
        shadowOf(screen).receiveResult(picker.intent, Activity.RESULT_OK,
            Intent().putParcelableArrayListExtra(Matisse.EXTRA_RESULT_SELECTION, arrayListOf(Uri.fromFile(photos[1]))))
        awaitUntil { views(screen.window.decorView).filterIsInstance<RecyclerView>().first().adapter!!.itemCount == 2 }
        // Going back returns the screen's current list as its result, read below.
        screen.onBackPressedDispatcher.onBackPressed()
        idle()
        assertEquals(2, shadowOf(screen).resultIntent.getParcelableArrayListExtra<ImageViewModel>(ShowSelectedImagesActivity.EXTRA_RESULT_IMAGES)!!.size)
    }

    @Test
    fun aPostWithAYoutubeLinkIsStoredAndItsRowShowsTheVideosTitleAndThumbnail() {
        val me = logIn("Mali")
        // The stub server answers the title lookup for the id in the link below.
        server.postState.youtubeTitles["Xk3mQ9tLp2A"] = "Night market walk"
        val main = home()
        clickLater(main.findViewById(R.id.buttonCreatePost))
        compose(main) { composer ->
            composer.write("look https://youtu.be/Xk3mQ9tLp2A")
            // The link preview with the title shows in the composer before the post is sent.
            awaitUntil { views(composer.window.decorView).any { it.isShown && (it as? TextView)?.text == "Night market walk" } }
        }
        awaitServer { serverPosts().any { it.userId == me.id && it.postType == "youtube" } }
        val row = postRow({ main.findViewById<View>(ViewIdResources.container)!! }, "look")
        assertTrue(row.findViewById<TextView>(ViewIdResources.textYoutubeTitle).text.contains("Night market walk"))
        // The thumbnail loads after the row is bound, so the test waits for a bitmap.
        awaitUntil { row.findViewById<ImageView>(ViewIdResources.imageThumbnail).drawable is BitmapDrawable }
        tapInPost({ main.findViewById<View>(ViewIdResources.container)!! }, "look") { it.findViewById(ViewIdResources.viewPlay) }
        opened(com.zalvaza.himabu.video.VideoPlayerActivity::class.java)
    }

    @Test
    fun aPickedVideoIsTrimmedAndUploadedThroughThePresignedUrlWithThePost() {
        val me = server.createAccount("Ton", "device-Ton").first
        repeat(20) { server.follow(account("Viewer $it").id, me.id) }
        logIn(me)
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
        // Bytes 0 to 255, so the uploaded file can be compared byte for byte with the picked clip.
        val clip = ByteArray(256) { it.toByte() }
        File(app.cacheDir, "clip.mp4").writeBytes(clip)
        // Registers the provider under the authority of the Uri below; its query maps the last
        // path segment to the cache file.
        Robolectric.setupContentProvider(PickedVideoProvider::class.java, "picked.videos")
        val picked = Uri.parse("content://picked.videos/clip.mp4")
        // Shadowed metadata supplies a 6000 ms duration for the picked Uri, which the composer and
        // trimmer read.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(app, picked), MediaMetadataRetriever.METADATA_KEY_DURATION, "6000")
        val main = home()
        clickLater(main.findViewById(R.id.buttonCreatePost))
        compose(main) { composer ->
            composer.write("my day")
            clickLater(icon(composer, R.drawable.ic_image))
            val picker = shadowOf(composer).nextStartedActivityForResult
            shadowOf(composer).receiveResult(picker.intent, Activity.RESULT_OK,
                Intent().putParcelableArrayListExtra(Matisse.EXTRA_RESULT_SELECTION, arrayListOf(picked)))
            // After the picker result the composer starts the trimmer for a result; that intent
            // builds the trim screen.
            val trimIntent = shadowOf(composer).nextStartedActivityForResult.intent
            val trim = Robolectric.buildActivity(VideoTrimActivity::class.java, trimIntent).setup().get()
            awaitUntil { trim.findViewById<TextView>(R.id.textTrimDuration).text.isNotEmpty() }
            clickLater(trim.findViewById(R.id.buttonFinish))
            awaitUntil { trim.isFinishing }
            // The trimmer writes a new file, so the same duration is registered for its path
            // before the composer reads it.
            ShadowMediaMetadataRetriever.addMetadata(VideoTrimActivity.parseResultPath(shadowOf(trim).resultIntent)!!,
                MediaMetadataRetriever.METADATA_KEY_DURATION, "6000")
            // Hands the trimmer's result to the composer under the intent that started it.
            shadowOf(composer).receiveResult(trimIntent, shadowOf(trim).resultCode, shadowOf(trim).resultIntent)
            awaitUntil { composer.mediaCount == 1 }
        }
        awaitServer { serverPosts().any { it.userId == me.id && it.text == "my day" && it.id in server.postState.videos } }
        // getValue throws if the post has no video entry; single requires exactly one uploaded
        // video.
        val video = server.postState.videos.getValue(serverPosts().last { it.text == "my day" }.id).single()
        assertTrue(storedMedia(video).contentEquals(clip))
    }

    /** What the system picker hands for a picked video: a content Uri of the video type, whose data column is the file. */
    class PickedVideoProvider : ContentProvider() {
        override fun onCreate() = true
        override fun getType(uri: Uri) = "video/mp4"
        /**
         * Ignores projection, selection and sort; answers one row whose data column is the cache
         * file named by the Uri's last segment, and throws if the Uri has none.
         */
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor =
            MatrixCursor(arrayOf(MediaStore.MediaColumns.DATA)).apply { addRow(arrayOf(File(context!!.cacheDir, uri.lastPathSegment!!).path)) }
        /**
         * Writes are not supported: insert gives no Uri, update and delete report zero rows.
         */
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?) = 0
        override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) = 0
    }
}

/*
 * Creates a group on the create screen and checks it on the server. The limits come from the
 * limitation dialog and the cover from the image search. The group is then edited to remove the
 * cover. A second test sets a cover from a gallery pick cropped on uCrop's screen. searchCover
 * answers the create screen with a JPEG of the first search result, saved by the test, as the
 * result of the search screen it opened. The checks read the stub server's group record, and each
 * one first waits until a save has reached it. The "Bands" category is added before the class runs
 * and is expected as the new group's category.
 */
package com.zalvaza.himabu.group

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.bralevio.himabuThai.R
import com.google.android.material.appbar.AppBarLayout
import app.imageloader.DefaultImageLoader
import jp.bralevio.android.utils.view.BindingAdapter
import java.util.concurrent.Executors
import com.zalvaza.himabu.ViewIdResources
import com.zalvaza.himabu.group.activity.CreateGroupActivity
import com.zalvaza.himabu.group.activity.GroupActivity
import com.zalvaza.himabu.imagesearch.ImageSearchActivity
import com.zhihu.matisse.Matisse
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import com.zalvaza.himabu.AppTest
import org.junit.BeforeClass
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import stubserver.StubGroupCategory
import java.io.File

/** H3 create a group (limits as the dialog sets them, a cover found by the image search) and edit it (the cover removed, a cover from the gallery). */
class GroupCreateJobTest : GroupJobTest() {

    /**
     * The cover search: the topic's keyphrase searched on Flickr, the first photo fetched by the app's image loader.
     * The crop screen it then opens (uCrop's) is not run here (it decodes the photo only with native graphics, as the
     * gallery test runs it), so the cropped file it would hand back is the fetched photo as is.
     */
    private fun searchCover(create: CreateGroupActivity) {
        // Expands the app bar at once, without animation, so the search-cover text is laid out and
        // shown before it is tapped.
        create.findViewById<AppBarLayout>(R.id.appBarLayout).setExpanded(true, false)
        tap(create.findViewById(R.id.textSearchCover))
        // The controller is kept because its intent is needed to send the result back to the
        // create screen.
        val searchController = opened(ImageSearchActivity::class.java)
        val search = searchController.get()
        val list = { views(search.window.decorView).filterIsInstance<RecyclerView>().first() }
        // Results arrive asynchronously, so this waits for at least one item before reading the
        // first.
        awaitUntil { (list().adapter?.itemCount ?: 0) > 0 }
        val url = (list().adapter as BindingAdapter).items.first() as String
        // The first URL must go through the stub server's base URL and point at the photo host;
        // the URL is the failure message.
        assertTrue(url, url.startsWith(server.baseUrl) && "staticflickr.com" in url)
        // The blocking fetch runs on its own thread while awaitUntil polls for it, so blockingGet
        // does not hold the test thread.
        val photo = Executors.newSingleThreadExecutor().submit<Bitmap> { DefaultImageLoader.with(search).fetchBitmap(url).blockingGet() }
        awaitUntil { photo.isDone }
        // The photo is written as a quality-100 JPEG to cover.jpg in the cache dir; this file is
        // what the crop screen would hand back.
        val cropped = File(search.cacheDir, "cover.jpg").apply { outputStream().use { photo.get().compress(Bitmap.CompressFormat.JPEG, 100, it) } }
        // Delivered against the search screen's intent, with "result_path" naming the file, as if
        // that screen had returned it.
        shadowOf(create).receiveResult(searchController.intent, Activity.RESULT_OK, Intent().putExtra("result_path", cropped.path))
    }

    @Test
    fun createAGroupWithLimitsAndASearchedCoverThenRemoveTheCover() {
        val music = server.content.groupCategories.single { it.name == "Bands" }
        // gender = 1 is set before login; the saved group is expected to carry gender 1 once the
        // gender limit is chosen.
        val main = signIn("Ploy") { gender = 1 }
        tapMenuItem(main, R.string.group_create)
        val create = opened(CreateGroupActivity::class.java).get()
        create.findViewById<EditText>(R.id.editTopic).setText("Guitar players")
        // Turning the switch on shows a dialog fragment tagged "dialog", whose view holds the
        // limit buttons.
        tap(create.findViewById(R.id.switchGroupLimitation))
        val limits = create.supportFragmentManager.findFragmentByTag("dialog")!!.requireView()
        // Invite-only and gender are chosen, and the action button confirms them; they are checked
        // below as secret = true and gender = 1.
        click(limits.findViewById(ViewIdResources.buttonInviteOnly))
        click(limits.findViewById(ViewIdResources.buttonGender))
        click(limits.findViewById(ViewIdResources.buttonAction))
        searchCover(create)
        tap(create.findViewById(R.id.buttonSave))

        // Saving is asynchronous, so this waits for the group before single() reads it.
        awaitUntil { server.content.groups.any { it.topic == "Guitar players" } }
        val group = server.content.groups.single { it.topic == "Guitar players" }
        // One assertEquals over a list reports all four values when any of them differs.
        assertEquals(listOf(me.id, true, 1, music.id), listOf(group.ownerId, group.secret, group.gender, group.categoryId))
        val cover = group.coverImage!!
        // A non-empty stored media entry for the cover key shows the image bytes reached the
        // server.
        assertTrue(storedMedia(cover).isNotEmpty())
        awaitUntil { create.isFinishing }
        // After saving, the create screen finishes, and the next screen it started must be the
        // group page.
        assertEquals(GroupActivity::class.java.name, shadowOf(create).nextStartedActivity.component?.className)

        val page = openGroup(group)
        groupMenu(page, R.string.group_menu_setting)
        val edit = opened(CreateGroupActivity::class.java).get()
        // Waits for the existing cover to load into the edit screen before it is changed.
        awaitUntil { edit.findViewById<ImageView>(R.id.imageCover).drawable != null }
        tap(edit.findViewById(R.id.textUploadCover))
        // Gives the cover choices dialog 600 ms to appear.
        idleFor(600)
        val choices = org.robolectric.shadows.ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        // Position 1 of the choices is picked; the save below is expected to clear the cover.
        choices.listView.performItemClick(null, 1, 1)
        idle()
        tap(edit.findViewById(R.id.buttonSave))
        // group is the live server record, polled until its cover is null; secret must still be
        // true, so the edit kept the limit.
        awaitUntil { group.coverImage == null }
        assertEquals(true, group.secret)
    }

    /** The edit screen's cover from the gallery: a picked content:// picture cropped 2:1 on uCrop's own screen (native graphics, which decodes it). */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun aGalleryPictureCroppedOnUCropsScreenBecomesTheCover() {
        signIn("Mint")
        val club = group(me, "Film club")
        val app = RuntimeEnvironment.getApplication()
        // Granted beforehand so that tapping the cover is not stopped by a permission request.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // A 300 by 200 PNG is the picked picture.
        val photo = File(app.cacheDir, "gallery.png").apply { outputStream().use { Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) } }
        val picked = Uri.parse("content://media/external/images/media/7")
        shadowOf(app.contentResolver).registerInputStreamSupplier(picked) { photo.inputStream() }
        groupMenu(openGroup(club), R.string.group_menu_setting)
        val edit = opened(CreateGroupActivity::class.java).get()
        tap(edit.findViewById(R.id.textUploadCover))
        // The cover tap starts the gallery picker for a result; its intent is answered with a
        // Matisse selection holding the URI.
        val gallery = shadowOf(edit).nextStartedActivityForResult
        shadowOf(edit).receiveResult(gallery.intent, Activity.RESULT_OK, Intent().putParcelableArrayListExtra(Matisse.EXTRA_RESULT_SELECTION, arrayListOf(picked)))
        cropOnUCropsScreen(edit)
        awaitUntil { edit.findViewById<ImageView>(R.id.imageCover).drawable != null }
        tap(edit.findViewById(R.id.buttonSave))
        awaitUntil { club.coverImage != null }
        // A 2:1 crop keeps the width of 300 and cuts the height from 200 to 150.
        assertEquals(listOf(300, 150), storedImageSize(club.coverImage!!))
    }

    companion object {
        /** A server category, there before the app starts and caches the categories. */
        @BeforeClass
        @JvmStatic
        fun addCategory() {
            // newId gives the category a fresh id on the shared server.
            AppTest.sharedServer.content.groupCategories += StubGroupCategory(AppTest.sharedServer.content.newId(), "Bands", null, null)
        }
    }
}

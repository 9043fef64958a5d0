/*
 * Search screen that shows image results in a single fragment tagged "result" inside the
 * container. A fragment is built from a typed query, or from a "keyword" extra that is first
 * refined through ExternalApi. searchImageUrl takes a different path: it downloads an image, saves
 * it as a JPEG temp file and opens a crop screen. When the crop succeeds, the cropped file path
 * goes back to the caller as "result_path" and the activity finishes.
 */
package com.zalvaza.himabu.imagesearch

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.util.Log
import app.qr.util.LogConfig
import app.qr.util.TimeUtils
import com.bralevio.himabuThai.R
import com.zalvaza.himabu.FileManager
import com.zalvaza.himabu.api.ExternalApi
import com.zalvaza.himabu.base2.SearchActivity2
import com.yalantis.ucrop.UCrop
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import jp.bralevio.android.utils.view.color as getColor
import jp.bralevio.android.utils.view.hideKeyboard
import org.koin.android.ext.android.inject
import java.io.File

class ImageSearchActivity : SearchActivity2() {

    private val fileStore: FileManager by inject()
    private val externalApi: ExternalApi by inject()

    /**
     * replace drops any earlier result fragment, so only the newest query's results are shown.
     */
    override fun onSearchQuery(query: String) {
        val fragment = ImageSearchFragment.newInstance(query)

        supportFragmentManager.beginTransaction().apply {
            replace(R.id.container, fragment, "result")
            commit()
        }

        hideKeyboard()
    }

    /**
     * The download, JPEG encoding at quality 100 and file write all run on io. use closes the
     * stream before the file is handed to startCrop on the main thread. If the fetch or the write
     * fails, nothing happens on screen.
     */
    fun searchImageUrl(url: String) {
        addDisposable(imageLoader.fetchBitmap(url).map { bitmap ->
            val file = fileStore.createTempFile()
            file.outputStream().use { out ->
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out)
            }
            file
        }.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ tmpFile ->
                    startCrop(Uri.fromFile(tmpFile))
                }, { }))
    }

    /**
     * Only a successful crop with a non-null output closes the screen. Otherwise the user stays on
     * the search results.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == UCrop.REQUEST_CROP && resultCode == RESULT_OK) {
            data ?: return
            val uri = UCrop.getOutput(data)
            if (uri != null) {
                val resultIntent = Intent().apply {
                    // uri.path is a plain file path, because startCrop always sets a file Uri as
                    // the output.
                    putExtra("result_path", uri.path)
                }
                setResult(RESULT_OK, resultIntent)
                finish()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this extra, no search runs until the user enters a query.
        if (intent.hasExtra("keyword")) {
            val keyword = intent.getStringExtra("keyword")

            // The request runs on io whatever subscribeOn's position; results arrive on the main
            // thread, and on error the original keyword is searched.
            addDisposable(
                    externalApi.getImportantWord(keyword, config.language)
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribeOn(Schedulers.io())
                            .subscribe({
                                // Logs the returned word keys only at log level 2 or above, with
                                // the tag combining LogConfig.tag and this activity's tag.
                                if (LogConfig.level >= 2) {
                                    val tag = LogConfig.tag + "." + LogConfig.tagFor(this@ImageSearchActivity)
                                    val threadName = Thread.currentThread().name
                                    val message = "importantWords ${it.keys}"
                                    Log.d(tag, "$threadName $message")
                                }

                                // Prefer a word scored 100, otherwise fall back to the original keyword
                                val newKeyword = it.filterValues { it == 100 }.keys.firstOrNull() ?: keyword

                                // Same fragment replacement as onSearchQuery, but with the refined
                                // keyword.
                                val fragment = ImageSearchFragment.newInstance(newKeyword)

                                supportFragmentManager.beginTransaction().run {
                                    replace(R.id.container, fragment, "result")
                                    commit()
                                }

                                this@ImageSearchActivity.hideKeyboard()
                            }, {
                                // Any API error falls back to searching the keyword exactly as
                                // passed in the intent.
                                val fragment = ImageSearchFragment.newInstance(keyword)

                                supportFragmentManager.beginTransaction().run {
                                    replace(R.id.container, fragment, "result")
                                    commit()
                                }

                                this@ImageSearchActivity.hideKeyboard()
                            }))
        }
    }

    /**
     * The crop screen's toolbar and status bar colours come from another module's resources, and
     * its title from this app's strings.
     */
    private fun startCrop(uri: Uri) {
        val options = UCrop.Options().apply {
            setToolbarColor(this@ImageSearchActivity.getColor(com.bralevio.webrtclib.R.color.grey_400))
            setStatusBarColor(this@ImageSearchActivity.getColor(com.bralevio.webrtclib.R.color.grey_500))
            setToolbarWidgetColor(this@ImageSearchActivity.getColor(com.bralevio.webrtclib.R.color.white))
            setToolbarTitle(getString(R.string.common_edit_photo))
        }

        // The output name carries the current millis, so each crop writes a new file in cacheDir.
        // The 2:1 aspect ratio is fixed, and the result arrives in onActivityResult under
        // UCrop.REQUEST_CROP.
        UCrop.of(uri, Uri.fromFile(File(this.cacheDir, "photo${TimeUtils.currentMillis()}")))
                .withOptions(options)
                .withAspectRatio(2f, 1f)
                .start(this)
    }

    companion object {}

    override fun maxQueryLength() = 30

    override fun startsUnfocused() = true
}

package com.zalvaza.himabu.post.create

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.bralevio.himabuThai.R
import com.zalvaza.himabu.base2.BaseActivity

/**
 * Hosts ShowSelectedImagesFragment, where the images picked for a post are reviewed, edited,
 * removed or added to. The list the fragment hands back (on Back, or after a deletion leaves four
 * or fewer) is the activity's result under EXTRA_RESULT_IMAGES.
 */
class ShowSelectedImagesActivity : BaseActivity(), ShowSelectedImagesFragment.SelectedImagesListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_container)
        // Built only on the first start; after a re-creation the fragment manager restores it.
        if (savedInstanceState == null) {
            val images: List<ImageViewModel> = intent.getParcelableArrayListExtra<ImageViewModel>(EXTRA_IMAGES).orEmpty()
            supportFragmentManager.beginTransaction()
                .replace(R.id.container, ShowSelectedImagesFragment.newInstance(images), FRAGMENT_TAG)
                .commit()
        }
    }

    /** The fragment's image picker is started by this activity, so its result arrives here. */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        supportFragmentManager.findFragmentByTag(FRAGMENT_TAG)?.onActivityResult(requestCode, resultCode, data)
    }

    override fun returnImages(images: List<ImageViewModel>) {
        setResult(Activity.RESULT_OK, Intent().putParcelableArrayListExtra(EXTRA_RESULT_IMAGES, ArrayList(images)))
        finish()
    }

    companion object {
        const val EXTRA_RESULT_IMAGES = "result_images"
        private const val EXTRA_IMAGES = "images"
        private const val FRAGMENT_TAG = "selected_images_fragment"

        fun createIntent(context: Context, images: List<ImageViewModel>): Intent {
            return Intent(context, ShowSelectedImagesActivity::class.java)
                .putParcelableArrayListExtra(EXTRA_IMAGES, ArrayList(images))
        }
    }
}

/*
 * Shows the images passed in through the arguments as a three-column grid and lets the user
 * remove, edit, add or crop them, leaving each decision to a presenter that calls back through the
 * ImageListView methods. The presenter is built on first use from the list stored by newInstance,
 * so the fragment must be created through that factory. Picking and cropping create an ImagePicker
 * held in mediaChooser; activity results are forwarded to it, and its result is handed to the
 * presenter. The final list goes to a parent fragment or activity that implements
 * SelectedImagesListener.
 */
package com.zalvaza.himabu.post.create

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.OnBackPressedCallback
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bralevio.himabuThai.R
import com.zalvaza.himabu.DeviceInfo
import com.zalvaza.himabu.FileManager
import com.zalvaza.himabu.base.fragment.BaseListFragment
import com.zalvaza.himabu.base2.BaseActivity
import com.zalvaza.himabu.util.ImagePicker
import com.zalvaza.himabu.util.PermissionHelper
import jp.bralevio.android.utils.view.BindingAdapter
import jp.bralevio.android.utils.view.RxAlertDialog
import jp.bralevio.android.utils.view.dpToPx
import jp.bralevio.android.utils.view.lazyNone
import jp.bralevio.android.utils.view.onThrottledClick as setOnClickAction
import kotlinx.android.synthetic.main.fragment_selected_images.buttonAdd
import org.koin.android.ext.android.inject
import java.io.File

class ShowSelectedImagesFragment : BaseListFragment(), ImageListView {
  private val device: DeviceInfo by inject()
  private val fileStore: FileManager by inject()

  /**
   * The list is not reloaded on resume; its content comes only from loadPage, which starts the
   * presenter.
   */
  override val alwaysRefreshOnResume = false

  override val adapter: BindingAdapter =
      BindingAdapter {
        // Tap and edit go straight to the presenter, but removal first passes through this
        // fragment's confirmation dialog.
        ImageItemViewHolder(
            presenter::onImageTapped,
            ::onImageRemoveClick,
            presenter::onImageEdited)
      }

  /** A layout that makes grid-like items. */
  override val layoutManager: RecyclerView.LayoutManager by lazyNone { GridLayoutManager(requireContext(), 3) }

  /**
   * The span count of 3 matches the grid layout manager's column count, so the spacing lines up
   * with the columns.
   */
  override val itemDecorations by lazyNone { listOf(GridSpacingDecoration(dpToPx(2.0f), 3)) }

  /**
   * A presenter that actually handles this screen. See [ImageListPresenter] for further details.
   */
  private val presenter: ImageListListener by lazyNone {
    val navigator = this.navigator
    // Both assertions throw if the fragment was not created through newInstance, at the first use
    // of the presenter rather than at creation.
    val images: ArrayList<ImageViewModel> = arguments!!.getParcelableArrayList(ARG_IMAGES)!!
    ImageListPresenter(navigator, images, this)
  }

  override fun onAttach(context: Context) {
    super.onAttach(context)

    // Registering with this fragment as lifecycle owner ties the callback to the fragment, and
    // while it is active every back press goes to the presenter instead of the default handling.
    requireActivity()
        .onBackPressedDispatcher
        .addCallback(this, object : OnBackPressedCallback(true) {
          override fun handleOnBackPressed() {
            presenter.onBackPressed()
          }
        })
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    setSwipeEnabled(false)
  }

  override fun onCreateView(
      inflater: LayoutInflater,
      container: ViewGroup?,
      savedInstanceState: Bundle?
  ): View? {
    // The view built by the superclass is discarded; only this layout is used.
    super.onCreateView(inflater, container, savedInstanceState)
    return inflater.inflate(
        R.layout.fragment_selected_images, container, false)
  }

  override fun onViewCreated(
    view: View,
    savedInstanceState: Bundle?
  ) {
    super.onViewCreated(view, savedInstanceState)

    buttonAdd.setOnClickAction { presenter.onCancel() }
    showContent()
  }

  override fun showImages(
    images: List<ImageViewModel>
  ) {
    adapter.setItems(images)
  }

  override fun showLoading() {
    progressDialogManager.showMessageRes(R.string.common_loading)
  }

  override fun hideLoading() {
    progressDialogManager.dismissDialog()
  }

  /**
   * Opens the picker for at most imagesRemaining images; if the host activity is not a
   * BaseActivity, nothing happens and no picker is stored.
   */
  override fun showRemaining(imagesRemaining: Int) {
    (requireActivity() as? BaseActivity)?.run {
      mediaChooser =
          ImagePicker(this, device, fileStore, ::onMediaFilePathsGot).also {
            it.pickImages(imagesRemaining)
          }
    }
  }

  /** The media chooser used to pick images and/or videos. */
  private var mediaChooser: ImagePicker? = null

  /**
   * Opens the cropper for the image at the given path, built as a file URI.
   */
  override fun showTitle(imageFilePath: String) {
    (requireActivity() as? BaseActivity)?.run {
      mediaChooser =
          ImagePicker(this, device, fileStore, ::onMediaFilePathsGot).also {
            it.cropImage(Uri.fromFile(File(imageFilePath)))
          }
    }
  }

  private fun onMediaFilePathsGot(paths: ImagePicker.PickResult) {
    // The picker is cleared before the presenter runs, so if the presenter starts another pick,
    // the new picker is not wiped out afterwards.
    mediaChooser = null
    presenter.onMediaReceived(paths)
  }

  override fun finishPicking() {
    // The presenter is told to add images only when the media permissions are granted; a denial
    // does nothing.
    PermissionHelper.requestPermissions(
      requireActivity(),
      PermissionHelper.PermissionGroup.MEDIA_CHOOSER
    ) { granted ->
      if (granted) {
        presenter.onAddImages()
      }
    }
  }

  override fun setAddEnabled(enabled: Boolean) {
    buttonAdd.isEnabled = enabled
  }

  override fun loadPage(page: Int) {
    presenter.onStart()
  }

  override fun onActivityResult(
      requestCode: Int,
      resultCode: Int,
      data: Intent?
  ) {
    super.onActivityResult(requestCode, resultCode, data)
    // Results are forwarded only while a pick or crop is pending, because mediaChooser is null at
    // all other times.
    mediaChooser?.onActivityResult(requestCode, resultCode, data)
  }

  override fun returnImages(
    images: List<ImageViewModel>
  ) {
    // A parent fragment takes priority over the activity; if neither implements the listener, the
    // assertion throws.
    val listener = (parentFragment as? SelectedImagesListener)
        ?: (activity as? SelectedImagesListener)
    listener!!.returnImages(images)
  }

  interface SelectedImagesListener {
    fun returnImages(images: List<ImageViewModel>)
  }

  private fun onImageRemoveClick(image: ImageViewModel) {
    // The dialog emits true on confirm, so filtering drops cancellation, and only a confirmed
    // dialog deletes the image; errors are ignored.
    addDisposable(
        RxAlertDialog(
                requireActivity(),
                0,
                R.string.post_delete_image_alert,
                R.string.post_delete_media_button,
                R.string.common_cancel)
            .toSingle()
            .filter { it }
            .subscribe({ presenter.onImageDeleted(image) }, {}))
  }

  companion object {
    /** An argument key for the parcelized images that should be shown and/or edited. */
    private const val ARG_IMAGES = "ARG_IMAGES"

    fun newInstance(images: List<ImageViewModel>): ShowSelectedImagesFragment =
        ShowSelectedImagesFragment().apply {
          // The list is copied into an ArrayList because the bundle only stores parcelable
          // ArrayLists.
          arguments = Bundle().apply { putParcelableArrayList(ARG_IMAGES, ArrayList(images)) }
        }
  }
}

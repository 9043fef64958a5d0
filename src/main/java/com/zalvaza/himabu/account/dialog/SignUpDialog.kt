/*
 * Sign-up screen, run as a fragment, that collects a nickname, an optional school type and gender,
 * acceptance of the terms and a profile icon, then creates the user account. The view holds most
 * of the form state, and getters read it back from the widgets. Two fields, accepted and
 * profileIconPath, control the sign-up button and the avatar. A sign-up tap goes through signUp,
 * which checks for ban words, then buildSignUpRequest, which calls AccountRepository.createUser
 * off the main thread. onActivityResult carries the terms result and the image picker result back
 * into this state.
 */
package com.zalvaza.himabu.account.dialog

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import app.media.filePathToImageRequestBody
import app.media.toImageRequestBody
import com.jakewharton.rxbinding2.widget.RxTextView
import com.bralevio.himabuThai.R
import com.zalvaza.himabu.DeviceInfo
import com.zalvaza.himabu.FileManager
import com.zalvaza.himabu.ViewIdResources
import com.zalvaza.himabu.api.response.GetUserResponse
import com.zalvaza.himabu.base.fragment.BaseFragment
import com.zalvaza.himabu.base2.BaseActivity
import com.zalvaza.himabu.cache.RealmDataStore
import com.zalvaza.himabu.format.isBanWord
import com.zalvaza.himabu.interactor.AccountRepository
import com.zalvaza.himabu.main.MainActivity
import com.zalvaza.himabu.model.realm.BanWord
import com.zalvaza.himabu.navigation.RequestCode
import com.zalvaza.himabu.school.SchoolTypeConfig
import com.zalvaza.himabu.setting.activity.TermsActivity
import com.zalvaza.himabu.util.ImagePicker
import com.zalvaza.himabu.util.PermissionHelper
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import jp.bralevio.android.utils.view.RxAlertDialog
import jp.bralevio.android.utils.view.getTintedDrawable
import jp.bralevio.android.utils.view.lazyNone
import jp.bralevio.android.utils.view.onThrottledClick as setOnThrottledClickListener
import org.koin.android.ext.android.inject
import java.io.ByteArrayOutputStream

class SignUpDialog : BaseFragment() {

    private val device: DeviceInfo by inject()
    private val fileStore: FileManager by inject()
    private val dataStore: RealmDataStore by inject()
    private val schoolSystem: SchoolTypeConfig by inject()
    private val userInteractor: AccountRepository by inject()

    /**
     * Set by the terms screen's result or by tapping the check icon; together with a non-empty
     * nickname it enables the sign-up button.
     */
    private var accepted: Boolean = false
    /**
     * Kept so onActivityResult can forward results to the picker; reset to null once the picker
     * delivers paths.
     */
    private var mediaChooser: ImagePicker? = null
    /**
     * Stays null until the picker returns a path; while null, the avatar and the uploaded icon are
     * the gender-based default.
     */
    private var profileIconPath: String? = null

    /**
     * Index 0 is the "no select" label and the school type labels follow it, so a label at
     * position 3 maps to school index 2.
     */
    private val studentTypeItems: List<String> by lazyNone { listOf(getString(R.string.common_no_select)) + schoolSystem.getTypeLabels(resources) }

    /**
     * Read from the widget on every access, with newlines turned into spaces and then trimmed, so
     * " Ann\nLee " becomes "Ann Lee".
     */
    private val nickname: String
        get() = requireView().findViewById<EditText>(ViewIdResources.editNickname).text.toString().replace("\n", " ").trim()

    // The first item is the "no selection" entry, so indexes are shifted by one
    private val schoolIndex: Int
        get() = (if (isViewEmpty(requireView().findViewById<TextView>(ViewIdResources.textSchool))) -1 else studentTypeItems.indexOf((requireView().findViewById(ViewIdResources.textSchool) as TextView).text.toString()) - 1).toInt()

    /**
     * Returns -1 when the field is blank or shows "no select"; otherwise it is the label's
     * position in R.array.sex minus one. The second array entry gives 1, and a label not found in
     * the array gives -2.
     */
    private val genderIndex: Int
        get() = (if (isViewEmpty(requireView().findViewById<TextView>(ViewIdResources.textGender))) -1 else resources.getStringArray(R.array.sex).indexOf((requireView().findViewById(ViewIdResources.textGender) as TextView).text.toString()) - 1).toInt()

    /**
     * A picked icon always takes priority; with none, genderIndex 1 shows the girl avatar and any
     * other value, including -1, shows the boy avatar.
     */
    private fun updateProfileIcon() {
        val iconPath = profileIconPath
        if (iconPath != null) {
            imageLoader.loadUrlCropped(requireView().findViewById<ImageView>(ViewIdResources.imageProfileIcon), iconPath)
        } else {
            val resId = if (genderIndex == 1) R.drawable.img_avatar_girl else R.drawable.img_avatar_boy
            imageLoader.loadResourceCropped(requireView().findViewById<ImageView>(ViewIdResources.imageProfileIcon), resId)
        }
    }

    /**
     * Does nothing unless the host is a BaseActivity and the media permission is granted. The
     * picker is stored after launching so later activity results reach it.
     */
    private fun openMediaChooser() {
        (activity as? BaseActivity)?.let { activity ->
            PermissionHelper.requestPermissions(activity, PermissionHelper.PermissionGroup.MEDIA_CHOOSER) { granted ->
                if (granted) {
                    val chooser = ImagePicker(activity, device, fileStore, ::onMediaFilePathsGot)
                    chooser.launchCamera(1.0f, 1.0f)
                    mediaChooser = chooser
                }
            }
        }
    }

    private fun updateSignUpButton() {
        // The nickname is trimmed first, so a name made only of spaces leaves the button disabled.
        requireView().findViewById<View>(ViewIdResources.textSignUp).setEnabled(nickname.length != 0 && accepted)
    }

    private fun updateAcceptIcon() {
        // Green tint when accepted, otherwise the neutral icon colour.
        val color = if (accepted) R.color.ic_green else R.color.ic_3
        requireView().findViewById<ImageView>(ViewIdResources.imageAccept).setImageDrawable(context?.getTintedDrawable(R.drawable.ic_check_circle, color))
    }

    public override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        // This code belongs to the terms screen started from textTerms. RESULT_OK accepts, and any
        // other result, such as backing out, clears acceptance.
        if (requestCode == RequestCode.DEFAULT.code) {
            accepted = resultCode == Activity.RESULT_OK
            updateAcceptIcon()
            updateSignUpButton()
        }
        // Forwarded for every request code, so the picker can match its own codes.
        mediaChooser?.onActivityResult(requestCode, resultCode, intent)
    }

    public override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        // attachToRoot is false because the fragment machinery adds the view to the container
        // itself.
        return inflater.inflate(R.layout.dialog_sign_up, container, false)
    }

    public override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // No gender is chosen yet, so this first shows the boy avatar.
        updateProfileIcon()

        // Errors of the text change stream are ignored
        RxTextView.textChanges(view.findViewById<EditText>(ViewIdResources.editNickname))
                .subscribe({ updateSignUpButton() }, { })

        // Only the label text is stored; schoolIndex later turns it back into an index by looking
        // it up in studentTypeItems.
        view.findViewById<TextView>(ViewIdResources.textSchool).setOnThrottledClickListener {
            val builder = AlertDialog.Builder(requireContext())
            builder.setItems(studentTypeItems.toTypedArray()) { _, which ->
                requireView().findViewById<TextView>(ViewIdResources.textSchool).text = studentTypeItems.getOrNull(which)
            }
            builder.show()
        }

        view.findViewById<TextView>(ViewIdResources.textGender).setOnThrottledClickListener {
            val builder = AlertDialog.Builder(requireContext())
            builder.setItems(R.array.sex) { _, which ->
                requireView().findViewById<TextView>(ViewIdResources.textGender).text = resources.getStringArray(R.array.sex)[which]
                // Refreshed because the default avatar depends on gender; a picked icon is
                // unaffected.
                updateProfileIcon()
            }
            builder.show()
        }

        view.findViewById<TextView>(ViewIdResources.textTerms).setOnThrottledClickListener {
            val intent = Intent(requireContext(), TermsActivity::class.java)
            activity?.startActivityForResult(intent, RequestCode.DEFAULT.code)
        }
        view.findViewById<ImageView>(ViewIdResources.imageAccept).setOnThrottledClickListener {
            // The check icon toggles acceptance directly, without opening the terms screen.
            accepted = !accepted
            updateAcceptIcon()
            updateSignUpButton()
        }
        view.findViewById<ImageView>(ViewIdResources.imageProfileIcon).setOnThrottledClickListener { openMediaChooser() }
        view.findViewById<TextView>(ViewIdResources.textSignUp).setOnThrottledClickListener {
            val iconPath = profileIconPath
            if (iconPath == null) {
                // With no icon, the user is asked first. "Set" only opens the picker and does not
                // sign up, so a second tap is needed; "not now" signs up with the default avatar.
                // Dialog errors are ignored.
                addDisposable(RxAlertDialog(requireContext(), R.string.profile_alert_set_icon, 0, R.string.common_set, R.string.common_not_now).toSingle()
                        .subscribe({ shouldSetIcon ->
                            if (shouldSetIcon) {
                                openMediaChooser()
                            } else {
                                signUp(requireContext())
                            }
                        }, { }))
            } else {
                signUp(requireContext())
            }
        }
        updateAcceptIcon()
    }

    /**
     * Reads the view-derived values up front. The returned Single does its work on the io
     * scheduler and delivers results on the main thread.
     */
    private fun buildSignUpRequest(context: Context): Single<GetUserResponse> {
        val nickname = nickname
        val iconBody = profileIconPath?.filePathToImageRequestBody()
        val schoolIndex = schoolIndex
        val genderIndex = genderIndex
        // Without a chosen icon, the default avatar is uploaded instead
        val requestBody = iconBody ?: run {
            val avatarId = if (this.genderIndex == 1) R.drawable.img_avatar_girl else R.drawable.img_avatar_boy
            val drawable = context.getTintedDrawable(avatarId)
            // Draws the avatar stretched over a 500×500 ARGB bitmap, compresses it to JPEG at
            // quality 100 and wraps the bytes as the request body.
            val canvasSize = 500
            val output = Bitmap.createBitmap(canvasSize, canvasSize, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(output)
            drawable.setBounds(0, 0, canvas.width, canvas.height)
            drawable.draw(canvas)
            val outputStream = ByteArrayOutputStream()
            output.compress(Bitmap.CompressFormat.JPEG, 100, outputStream)
            val bitmapData = outputStream.toByteArray()
            bitmapData.toImageRequestBody()
        }
        // The other profile fields are sent as null or -1, and no cover image is sent.
        return userInteractor.createUser(nickname, null, schoolIndex, -1, null, genderIndex, icon = requestBody, cover = null).toSingle()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
    }

    /**
     * Checks against USER-type ban words from the Realm store; the nickname-specific message
     * string is passed along to isBanWord.
     */
    private fun containsBanWord(text: String): Boolean {
        return text.isBanWord(dataStore, getString(R.string.profile_create_ban_word_nickname), BanWord.Type.USER)
    }

    /**
     * Called by ImagePicker. Only the first path is used, and an empty result keeps the previous
     * icon.
     */
    private fun onMediaFilePathsGot(results: ImagePicker.PickResult) {
        mediaChooser = null
        val filePath = results.imagePaths.firstOrNull()
        if (filePath != null) {
            profileIconPath = filePath
            updateProfileIcon()
        }
    }

    private fun isViewEmpty(view: TextView): Boolean {
        // Treats the "no select" label the same as empty text, so both yield index -1.
        return TextUtils.isEmpty(view.text) || view.text.toString() == getString(R.string.common_no_select)
    }

    private fun signUp(context: Context) {
        // A nickname that hits a ban word stops here, and no request is made.
        if(!containsBanWord(nickname)) {
            progressDialogManager.showMessageRes(R.string.common_loading)
            addDisposable(buildSignUpRequest(context)
                    .doFinally { progressDialogManager.dismissDialog() }
                    .subscribe({
                        // These preference flags are set only after the account is created, just
                        // before MainActivity opens.
                        prefs.termShowed = true
                        prefs.shouldShowTutorial = true
                        MainActivity.start(context)
                    }, { showError(it) }))
        }
    }

    companion object {

        /**
         * The arguments bundle is empty; the screen takes no parameters.
         */
        fun newInstance(): SignUpDialog {
            val bundle = Bundle()
            val dialog = SignUpDialog()
            dialog.arguments = bundle
            return dialog
        }
    }
}

/*
 * Fragment dialog where the user switches three group restrictions on or off: invite only, same
 * school and same gender. Each toggle updates a flag, its button image and a description built
 * from the flags and the current user's school type and gender. Turning school or gender on while
 * the user's profile lacks that value shows an alert that leads to profile editing and records
 * pendingAlert; onResume reloads the user and, if the value is now set, turns the option on, then
 * clears the marker. The confirm button passes the three flags to a Callback and the sub button
 * calls onSubActionClicked; both then dismiss.
 */
package com.zalvaza.himabu.group.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.bralevio.himabuThai.R
import com.zalvaza.himabu.ViewIdResources
import com.zalvaza.himabu.base.fragment.BaseFragment
import com.zalvaza.himabu.format.GroupLimitationText
import com.zalvaza.himabu.format.nameStringId
import com.zalvaza.himabu.format.toText
import com.zalvaza.himabu.model.Gender
import com.zalvaza.himabu.model.SchoolType
import com.zalvaza.himabu.model.realm.User
import jp.bralevio.android.utils.view.lazyNone
import jp.bralevio.android.utils.view.onThrottledClick as setOnClickAction
import jp.bralevio.android.utils.view.onThrottledClick as setOnThrottledClickListener

/**
 * 教室制限設定ダイアログ
 */
class GroupLimitationSettingDialog : BaseFragment() {

    companion object {

        fun newInstance(): GroupLimitationSettingDialog {
            return GroupLimitationSettingDialog().apply {
                // An empty bundle, as the dialog takes no options.
                arguments = Bundle()
            }
        }

    }

    /**
     * Looked up on the parent fragment first, then on the host activity; one of them must
     * implement it, or the click handlers throw.
     */
    interface Callback {

        fun onSettingsConfirmed(inviteOnly: Boolean, school: Boolean, gender: Boolean)

        fun onSubActionClicked()

    }

    /**
     * Records which profile alert was shown, so onResume can re-check that field after the user
     * returns from profile editing.
     */
    private enum class PendingAlert {
        SCHOOL, GENDER
    }

    /**
     * アカウント情報
     */
    private lateinit var user: User

    /**
     * 招待制にするか
     */
    private var inviteOnly = false

    /**
     * 学校で制限するか
     */
    private var school = false

    /**
     * 性別で制限するか
     */
    private var gender = false

    /**
     * Null when no alert is waiting; reset at the end of every onResume.
     */
    private var pendingAlert: PendingAlert? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        return inflater.inflate(R.layout.dialog_group_limitation_setting, container)
    }

    private fun updateInviteOnlyButton() {
        requireView().findViewById<ImageView>(ViewIdResources.buttonInviteOnly).setImageResource(
                if (inviteOnly) R.drawable.img_group_limitation_invite_only_activated
                else R.drawable.img_group_limitation_invite_only)
    }

    private fun updateSchoolButton() {
        requireView().findViewById<ImageView>(ViewIdResources.buttonSchool).setImageResource(
                if (school) R.drawable.img_group_limitation_school_activated
                else R.drawable.img_group_limitation_school)
    }

    private fun updateGenderButton() {
        requireView().findViewById<ImageView>(ViewIdResources.buttonGender).setImageResource(
                if (gender) R.drawable.img_group_limitation_gender_activated
                else R.drawable.img_group_limitation_gender)
    }

    private fun updateLimitationDescription() {
        // Options that are off pass NONE instead of the user's value, and place is always empty; a
        // null result falls back to the target title string.
        val text = GroupLimitationText.buildLimitationText(
                resources = resources,
                invited = inviteOnly,
                place = "",
                schoolType = if (school) user.schoolType() else SchoolType.NONE,
                gender = if (gender) user.gender() else Gender.NONE)
                ?: getString(R.string.group_limitation_target_title)

        requireView().findViewById<TextView>(ViewIdResources.textLimitationDescription).text = text
    }

    override fun onResume() {
        super.onResume()

        // ログイン情報を取得（nullだとクラッシュ）
        user = account.currentUser ?: throw IllegalStateException("Authentication required")


        // Example: the user taps school with no school type, sets one in the edit screen and comes
        // back; pendingAlert is SCHOOL and schoolType is no longer NONE, so school turns on. If it
        // is still NONE, the option stays off.
        when (pendingAlert) {
            PendingAlert.SCHOOL -> if (user.schoolType() != SchoolType.NONE) setSchoolSelected(true)
            PendingAlert.GENDER -> if (user.gender() != Gender.NONE) setGenderSelected(true)
            else -> {

            }
        }

        updateLimitationDescription()

        // These labels show the user's own school type and gender whether or not the options are
        // on.
        updateSelectionTexts()

        // Redraws all three images from the flags, which also covers a freshly created view.
        refreshButtons()


        // Cleared after handling so a later resume does not apply the same alert again.
        pendingAlert = null
    }

    private fun refreshButtons() {

        updateInviteOnlyButton()

        updateSchoolButton()

        updateGenderButton()
    }

    /**
     * Changes only the school flag, its image and the description; the other options are
     * untouched.
     */
    private fun setSchoolSelected(selected: Boolean) {
        school = selected

        updateSchoolButton()

        updateLimitationDescription()
    }

    /**
     * Changes only the gender flag, its image and the description.
     */
    private fun setGenderSelected(selected: Boolean) {
        gender = selected

        updateGenderButton()

        updateLimitationDescription()
    }

    private fun toggleInviteOnly() {
        inviteOnly = !inviteOnly

        updateInviteOnlyButton()

        updateLimitationDescription()
    }

    /**
     * Turning off is unconditional. Turning on needs a school type other than NONE; otherwise the
     * alert is shown and the option stays off until onResume re-checks it.
     */
    private fun toggleSchool() {

        if (school) {
            setSchoolSelected(false)

        } else {
            if (user.schoolType() == SchoolType.NONE) {
                schoolAlertHolder.showDialog()

                pendingAlert = PendingAlert.SCHOOL
            } else {
                setSchoolSelected(true)
            }
        }
    }

    /**
     * Same rule as toggleSchool, applied to the user's gender.
     */
    private fun toggleGender() {

        if (gender) {
            setGenderSelected(false)
        } else {
            if (user.gender() == Gender.NONE) {
                genderAlertHolder.showDialog()

                pendingAlert = PendingAlert.GENDER
            } else {
                setGenderSelected(true)
            }
        }
    }

    private fun updateSelectionTexts() {

        // 学校
        requireView().findViewById<TextView>(ViewIdResources.textSchool).text =
                getSchoolText(user.schoolType())

        // 性別
        requireView().findViewById<TextView>(ViewIdResources.textGender).text =
                getGenderText(user.gender())
    }

    private fun getSchoolText(type: SchoolType): String {
        // NONE falls back to the generic school label.
        return if (type != SchoolType.NONE) {
            resources.getString(type.nameStringId)
        } else {
            getString(R.string.common_school)
        }
    }

    private fun getGenderText(value: Gender): String {
        // NONE falls back to the generic gender label.
        return if (value != Gender.NONE) {
            value.toText(resources)
        } else {
            getString(R.string.common_gender)
        }
    }

    /**
     * Built on first use and reused afterwards; requireContext means that first use must happen
     * while the fragment is attached.
     */
    private val schoolAlertHolder by lazyNone {
        GroupLimitationAlertDialog(requireContext(),
                2131231385, R.string.common_school)
    }

    private val genderAlertHolder by lazyNone {
        GroupLimitationAlertDialog(requireContext(),
                2131231384, R.string.common_gender)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // タイトル文言
        requireView().findViewById<TextView>(
                ViewIdResources.textTitle).text = getString(R.string.group_limitation_setting)


        // 招待制ボタンを押した時の処理
        requireView().findViewById<ImageView>(
                ViewIdResources.buttonInviteOnly).setOnClickAction {
            toggleInviteOnly()
        }

        requireView().findViewById<ImageView>(
                ViewIdResources.buttonSchool).setOnClickAction {
            toggleSchool()
        }

        requireView().findViewById<ImageView>(
                ViewIdResources.buttonGender).setOnClickAction {
            toggleGender()
        }


        // 決定ボタン
        requireView().findViewById<TextView>(ViewIdResources.buttonAction).setOnThrottledClickListener {
            // The parent fragment wins over the activity, and the non-null assertion throws if
            // neither implements Callback.
            val callback: Callback = (parentFragment as? Callback ?: activity as? Callback)!!
            callback.onSettingsConfirmed(inviteOnly = inviteOnly, school = school,
                    gender = gender)

            // Dismissed only after the callback has received the flags.
            dismiss()
        }

        // サブボタン
        requireView().findViewById<TextView>(ViewIdResources.buttonSubAction).setOnThrottledClickListener {
            val callback: Callback = (parentFragment as? Callback ?: activity as? Callback)!!
            callback.onSubActionClicked()

            dismiss()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}

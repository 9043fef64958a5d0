/*
 * Forces the user to pick a school type, and optionally a grade, and saves both to the account
 * repository; the screen can only be left through a successful save. onCreate styles the two text
 * fields and wires each to a picker dialog. Choosing a type resets the grade and enables the save
 * button. The grade picker needs a type other than NONE first. Saving runs updateUser off the main
 * thread, and on success posts a UserHolder event and shows a non-cancelable thank-you dialog
 * whose button finishes the activity.
 */
package com.zalvaza.himabu.idcardcheck

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.app.AlertDialog
import com.bralevio.himabuThai.R
import com.zalvaza.himabu.api.SchoolTypeMapper
import com.zalvaza.himabu.base.ErrorHandler
import com.zalvaza.himabu.base2.BaseActivity
import com.zalvaza.himabu.event.UserHolder
import com.zalvaza.himabu.format.nameStringId
import com.zalvaza.himabu.interactor.AccountRepository
import com.zalvaza.himabu.model.SchoolGrade
import com.zalvaza.himabu.model.SchoolType
import com.zalvaza.himabu.report.ReportLauncher
import com.zalvaza.himabu.school.SchoolTypeConfig
import com.zalvaza.himabu.util.addMenuItem
import app.imageloader.drawable.RoundedBackgroundDrawable as BorderDrawable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import jp.bralevio.android.utils.view.getTintedDrawable
import jp.bralevio.android.utils.view.lazyNone
import jp.bralevio.android.utils.view.onThrottledClick as setOnThrottledClickListener
import jp.bralevio.android.utils.view.setRightIcon
import kotlinx.android.synthetic.main.activity_force_update_school.*
import de.greenrobot.event.EventBus
import org.koin.android.ext.android.inject

/**
 * スクール情報の選択肢を表示し、強制的に更新させる画面。
 */

class ForceUpdateSchoolActivity : BaseActivity() {

  private val schoolTypeMapper: SchoolTypeMapper by inject()
  private val userInteractor: AccountRepository by inject()
  private val schoolSystem: SchoolTypeConfig by inject()

  /**
   * Stays null until the type picker is used, and only its non-null state enables saving.
   */
  private var selectedSchoolType: SchoolType? = null
  /**
   * Null means no grade was chosen, which is saved as SchoolGrade.NONE's value; it is reset
   * whenever the type changes.
   */
  private var selectedGrade: SchoolGrade? = null

  /**
   * Computed once, on the first opening of the type picker, from the user's age, so the options
   * stay fixed while this screen lives. Without a known age every school type is offered.
   */
  private val matchedSchoolTypes by lazyNone {
    // 年齢に応じた選択肢を表示する
    account.currentUser?.age()?.let { schoolSystem.getSchoolTypes(it) } ?: schoolSystem.getAllSchoolTypes()
  }

  companion object {
    fun start(context: Context) {
      context.startActivity(Intent(context, ForceUpdateSchoolActivity::class.java))
    }
  }

  /**
   * Both fields get the same drop-down icon and border. The final updateSaveButtonState call
   * starts the save button disabled, because no type is selected yet.
   */
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_force_update_school)
    setUpToolbar(drawableResId = 0)
    setTitle(R.string.force_update_school_title)

    buttonSave.setOnThrottledClickListener { saveSchoolInfo() }

    textSchoolType.run {
      setRightIcon(R.drawable.ic_arrow_drop_down, R.color.ic_1)
      background = BorderDrawable(
        resources,
        R.color.surface,
        R.color.button_border_grey,
        strokeWidth = 1f,
        cornerRadius = 6f
      )
      setOnThrottledClickListener {
        showSchoolTypePicker()
      }
    }

    textGrade.run {
      setRightIcon(R.drawable.ic_arrow_drop_down, R.color.ic_1)
      background = BorderDrawable(
        resources,
        R.color.surface,
        R.color.button_border_grey,
        strokeWidth = 1f,
        cornerRadius = 6f
      )
      setOnThrottledClickListener {
        showGradePicker()
      }
    }

    updateSaveButtonState()
  }

  /**
   * Returning true lets the menu display. The help item is always shown as an action and calls
   * showHelpAlert when tapped.
   */
  override fun onCreateOptionsMenu(menu: Menu): Boolean {
    super.onCreateOptionsMenu(menu)
    menu.addMenuItem(
      getString(R.string.force_update_school_help_alert_title),
      MenuItem.SHOW_AS_ACTION_ALWAYS,
      ::showHelpAlert
    ).run {
      icon = getTintedDrawable(this@ForceUpdateSchoolActivity, R.drawable.ic_help_circle, R.color.ic_1)
    }
    return true
  }

  // このActivityから戻れないようにする
  override fun onBackPressed() {
    // nop
  }

  /**
   * Called after a type change, because the grade options depend on the type and an old grade may
   * not belong to the new one.
   */
  private fun clearSelectedGrade() {
    textGrade.text = ""
    selectedGrade = null
  }

  /**
   * Labels are built from the same list in the same order, so the tapped index maps straight back;
   * tapping the second label selects types[1].
   */
  private fun showSchoolTypePicker() {
    val types = matchedSchoolTypes
    AlertDialog.Builder(this).apply {
      setItems(
        types.map { formatSchoolTypeLabel(it) }.toTypedArray()
      ) { _, index ->
        val selectedType = types[index]
        selectedSchoolType = selectedType
        textSchoolType.text = formatSchoolTypeLabel(selectedType)
        updateSaveButtonState()
        clearSelectedGrade()
      }
      show()
    }
  }

  /**
   * Opens the grade picker for the chosen type, or a prompt to pick a school first when there is
   * none.
   */
  private fun showGradePicker() {
    val currentSchoolType = selectedSchoolType
    // NONE counts as no school, so there is no grade list to show.
    if (currentSchoolType == null || currentSchoolType == SchoolType.NONE) {
      AlertDialog.Builder(this).apply {
        setMessage(R.string.common_select_school_first)
        setNegativeButton(R.string.common_ok, null)
        show()
      }
      return
    }

    // NONE is put in front so index 0 is the no-selection entry; if the config returns three
    // grades, the dialog shows four items and index 2 picks the second configured grade.
    val grades = listOf(SchoolGrade.NONE) + schoolSystem.getSchoolGrades(currentSchoolType)
    AlertDialog.Builder(this).apply {
      setItems(
        grades.map { formatGradeLabel(currentSchoolType, it) }.toTypedArray()
      ) { _, index ->
        val grade = grades[index]
        selectedGrade = grade
        textGrade.text = formatGradeLabel(currentSchoolType, grade)
      }
      show()
    }
  }

  /**
   * Only reachable through buttonSave, which is enabled only while selectedSchoolType is non-null.
   */
  private fun saveSchoolInfo() {
    progressDialogManager.showMessageRes(R.string.common_loading)

    val schoolTypeId = schoolTypeMapper.mapToId(selectedSchoolType!!)
    // The request runs on the io scheduler and its results arrive on the main thread, so the
    // callbacks can touch views; doFinally closes the progress dialog after both success and
    // error.
    addDisposable(
      userInteractor.updateUser(
        account.currentUser!!.nickname!!,
        null,
        schoolTypeId,
        (selectedGrade ?: SchoolGrade.NONE).value,
        null,
        null,
        null,
        null,
        null,
        false
      )
        .observeOn(AndroidSchedulers.mainThread())
        .subscribeOn(Schedulers.io())
        .doFinally {
          progressDialogManager.dismissDialog()
        }
        .subscribe(
          Consumer {
            // Sends the current user to EventBus subscribers of UserHolder before the thank-you
            // dialog appears.
            EventBus.getDefault().post(UserHolder(account.currentUser))
            showThankYouAlert()
          },
          Consumer { showErrorDialog(it) }
        )
    )
  }

  /**
   * The positive button sends a report tagged SchoolInfoUpdate, and cancel only dismisses the
   * dialog.
   */
  private fun showHelpAlert() {
    AlertDialog.Builder(this).apply {
      setTitle(R.string.force_update_school_help_alert_title)
      setMessage(R.string.force_update_school_help_alert_message)
      setPositiveButton(R.string.force_update_school_help_alert_button_positive) { _, _ ->
        reporter.sendReport(this@ForceUpdateSchoolActivity, ReportLauncher.ReportPlace.SchoolInfoUpdate)
      }
      setNegativeButton(R.string.common_cancel, null)
      show()
    }
  }

  /**
   * Because back presses are ignored, the got-it button's finish() is the screen's only exit.
   */
  private fun showThankYouAlert() {
    AlertDialog.Builder(this).apply {
      // gotItを押さないと閉じられない仕様
      setCancelable(false)
      setTitle(R.string.force_update_school_thank_you_alert_title)
      setMessage(R.string.force_update_school_thank_you_alert_message)
      setPositiveButton(R.string.common_got_it) { _, _ ->
        finish()
      }
      show()
    }
  }

  /**
   * A grade is not required, so only the type decides whether saving is allowed.
   */
  private fun updateSaveButtonState() {
    buttonSave.isEnabled = selectedSchoolType != null
  }

  /**
   * A null type gives an empty label, and NONE shows the shared no-selection text.
   */
  private fun formatSchoolTypeLabel(schoolType: SchoolType?): String = when (schoolType) {
    null -> ""
    SchoolType.NONE -> getString(R.string.common_no_select)
    else -> resources.getString(schoolType.nameStringId)
  }

  /**
   * Falls back to an empty label when the config has no label for this type and grade pair.
   */
  private fun formatGradeLabel(schoolType: SchoolType, grade: SchoolGrade): String = when (grade) {
    SchoolGrade.NONE -> getString(R.string.common_no_select)
    else -> schoolSystem.getSchoolLabel(resources, schoolType, grade) ?: ""
  }
}

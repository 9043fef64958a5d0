/*
 * A search form fragment where the user picks a place, school type and grade from popup menus,
 * edits a nickname and bio, then saves them all at once. Three index fields hold the choices; each
 * starts at the store's saved selection and re-renders all three labels whenever it is assigned.
 * Each label is read back by looking the index up in the store's current lists. Saving hands the
 * indices and text to the store, asks a hosting SearchActivity to update its label, then calls
 * dismiss. Place choice is only offered to VIP users.
 */
package com.zalvaza.himabu.search

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.PopupMenu
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.bralevio.himabuThai.R
import com.zalvaza.himabu.ViewIdResources
import com.zalvaza.himabu.base.fragment.BaseFragment
import com.zalvaza.himabu.format.nameStringId
import com.zalvaza.himabu.model.SchoolGrade
import com.zalvaza.himabu.model.SchoolType
import com.zalvaza.himabu.school.SchoolTypeConfig
import com.zalvaza.himabu.util.addMenuItem as addWithClickListener
import jp.bralevio.android.utils.view.onThrottledClick as setOnThrottledClickListener
import kotlin.properties.Delegates
import org.koin.android.ext.android.inject

class SearchDialog : BaseFragment() {

    private val search: SearchProfileStore by inject()
    private val schoolSystem: SchoolTypeConfig by inject()

    /**
     * indexOf returns -1 when the saved name is not in the list, so coerceAtLeast(0) falls back to
     * the first entry. The observer re-renders labels on every assignment, even when the value is
     * unchanged.
     */
    private var currentPlaceIndex: Int by Delegates.observable(
            search.getPrefectureNames().indexOf(search.getSelectedSchoolName()).coerceAtLeast(0)) { _, _, _ ->
        refreshSelectionLabels()
    }

    private var currentSchoolIndex: Int by Delegates.observable(
            search.getSchoolTypes().indexOf(search.getSelectedSchoolType()).coerceAtLeast(0)) { _, _, _ ->
        refreshSelectionLabels()
    }

    /**
     * Must stay declared after currentSchoolIndex, because getSelectedSchoolType reads that
     * delegate while this initializer runs. A later change of school index leaves this index as it
     * is, so it is looked up in the new type's grade list; if it is out of range, getOrNull gives
     * null and the label shows the "all" text.
     */
    private var currentGradeIndex: Int by Delegates.observable(
            search.getSchoolGrades(getSelectedSchoolType()).indexOf(search.getSelectedGrade())
                    .coerceAtLeast(0)) { _, _, _ ->
        refreshSelectionLabels()
    }

    override fun onCreateView(inflater: LayoutInflater, group: ViewGroup?, bundle: Bundle?): View? {
        super.onCreateView(inflater, group, bundle)
        return inflater.inflate(R.layout.dialog_search, group)
    }

    override fun onViewCreated(view: View, bundle: Bundle?) {
        super.onViewCreated(view, bundle)
        // Clicks are throttled, so a rapid double tap should not open two menus or save twice.
        requireView().findViewById<TextView>(ViewIdResources.textPlace).setOnThrottledClickListener { showPlaceMenu() }
        requireView().findViewById<TextView>(ViewIdResources.textSchool)
                .setOnThrottledClickListener { showSchoolMenu() }
        requireView().findViewById<TextView>(ViewIdResources.textGrade).setOnThrottledClickListener { showGradeMenu() }
        requireView().findViewById<TextView>(ViewIdResources.textSearch).setOnThrottledClickListener { saveProfile() }
        requireView().findViewById<EditText>(ViewIdResources.editNickname).setText(search.getStoredNickname())
        requireView().findViewById<EditText>(ViewIdResources.editBio).setText(search.getBio())
        // Needed here because the observers fire only on later assignments, not on their initial
        // values.
        refreshSelectionLabels()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    private fun showPlaceMenu() {
        // Non-VIP users get an alert offering the VIP screen instead of the menu.
        if (search.isVip()) {
            val popupMenu = PopupMenu(requireContext(), requireView().findViewById(ViewIdResources.textPlace))
            val menu = popupMenu.menu
            search.getPrefectureNames().forEachIndexed { index, s ->
                menu.addWithClickListener(toPlaceLabel(s)) {
                    // The menu position equals the list position, so the stored index maps back
                    // through getPrefectureNames.
                    currentPlaceIndex = index
                }
            }
            popupMenu.show()
        } else {
            AlertDialog.Builder(requireContext()).apply {
                setMessage(R.string.vip_alert_place_search)
                setNegativeButton(R.string.common_cancel, null)
                setPositiveButton(R.string.vip_become_vip_short) { _, _ ->
                    navigator.openVip()
                }
            }.create().show()
        }
    }

    private fun showSchoolMenu() {
        val popupMenu = PopupMenu(requireContext(), requireView().findViewById(ViewIdResources.textSchool))
        val menu = popupMenu.menu
        search.getSchoolTypes().forEachIndexed { index, schoolType ->
            menu.addWithClickListener(schoolTypeLabel(schoolType)) {
                currentSchoolIndex = index
            }
        }
        popupMenu.show()
    }

    private fun showGradeMenu() {
        // A null type, from an out-of-range index, is treated the same as NONE.
        val selected = getSelectedSchoolType() ?: SchoolType.NONE
        if (selected == SchoolType.NONE) {
            AlertDialog.Builder(requireContext()).apply {
                setMessage(R.string.common_select_school_first)
                setNegativeButton(R.string.common_ok, null)
            }.create().show()
        } else {
            val popupMenu = PopupMenu(requireContext(), requireView().findViewById(ViewIdResources.textGrade))
            val menu = popupMenu.menu
            search.getSchoolGrades(selected).forEachIndexed { index, schoolGrade ->
                menu.addWithClickListener(
                        gradeLabel(selected, schoolGrade)
                ) {
                    currentGradeIndex = index
                }
            }
            popupMenu.show()
        }
    }

    private fun refreshSelectionLabels() {
        // For a non-VIP user the place name is null, so the label shows the "all" text whatever
        // the index holds.
        requireView().findViewById<TextView>(ViewIdResources.textPlace).text = toPlaceLabel(getSelectedPlaceName())
        requireView().findViewById<TextView>(ViewIdResources.textSchool).text = schoolTypeLabel(getSelectedSchoolType())
        requireView().findViewById<TextView>(ViewIdResources.textGrade)
                .text = gradeLabel(getSelectedSchoolType(), getSelectedGrade())
    }

    private fun saveProfile() {
        val nickname = requireView().findViewById<EditText>(ViewIdResources.editNickname).text.toString()
        val bio = requireView().findViewById<EditText>(ViewIdResources.editBio).text.toString()
        // Indices are saved rather than values, so they only mean something against the same list
        // order the store returned here.
        search.saveProfile(nickname, bio, currentPlaceIndex, currentSchoolIndex, currentGradeIndex)
        (activity as? SearchActivity)?.updateSearchLabel()
        dismiss()
    }

    private fun getSelectedPlaceName(): String? {
        // Non-VIP users always get null here, even though currentPlaceIndex keeps its loaded
        // value.
        return if (search.isVip()) {
            search.getPrefectureNames().getOrNull(currentPlaceIndex)
        } else {
            null
        }
    }

    private fun getSelectedSchoolType(): SchoolType? {
        return search.getSchoolTypes().getOrNull(currentSchoolIndex)
    }

    private fun getSelectedGrade(): SchoolGrade? {
        return search.getSchoolGrades(getSelectedSchoolType()).getOrNull(currentGradeIndex)
    }

    /**
     * Null means no place filter and gives the "all" text; an empty name gives the "not selected"
     * text; any other name is shown as it is.
     */
    private fun toPlaceLabel(name: String?): String {
        return when (name) {
            null -> getString(R.string.common_all)
            "" -> getString(R.string.common_no_select)
            else -> name
        }
    }

    private fun schoolTypeLabel(type: SchoolType?): String {
        return when (type) {
            null -> {
                getString(R.string.common_all)
            }
            SchoolType.NONE -> getString(R.string.common_no_select)
            else -> {
                type.nameStringId.let(resources::getString)
            }
        }
    }

    /**
     * Null is checked before NONE, so a missing type or grade always shows "all". If the config
     * returns null for a pair, orEmpty leaves the label blank.
     */
    private fun gradeLabel(type: SchoolType?, grade: SchoolGrade?): String {
        return when {
            type == null || grade == null -> getString(R.string.common_all)
            grade == SchoolGrade.NONE -> getString(R.string.common_no_select)
            else -> {
                schoolSystem.getSchoolLabel(resources, type, grade).orEmpty()
            }
        }
    }
}

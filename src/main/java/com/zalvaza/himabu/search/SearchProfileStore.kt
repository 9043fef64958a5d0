/*
 * Persists the last search form values in AppPreferences and rebuilds the form's option lists from
 * the region and school sources. Choices are stored as list indices. Readers resolve those indices
 * against lists that put placeholder entries at indices 0 and 1. If a source list changes order or
 * length, a saved index resolves to a different choice. Out-of-range indices resolve to null
 * rather than throwing.
 */
package com.zalvaza.himabu.search

import com.zalvaza.himabu.AppPreferences
import com.zalvaza.himabu.account.AccountManager
import com.zalvaza.himabu.model.SchoolGrade
import com.zalvaza.himabu.model.SchoolType
import com.zalvaza.himabu.school.RegionList
import com.zalvaza.himabu.school.SchoolTypeConfig

/**
 * 前回の検索条件の保存と、検索フォームで使う選択肢の提供を行う。
 */
class SearchProfileStore(
    private val prefs: AppPreferences,
    private val account: AccountManager,
    private val prefectureSource: RegionList,
    private val schoolSystem: SchoolTypeConfig
) {
    /**
     * 未選択(null)と対象外を先頭に置いた学年の選択肢を返す。種別がnullなら空。
     */
    fun getSchoolGrades(schoolType: SchoolType?): List<SchoolGrade?> {
        schoolType ?: return emptyList()
        return listOf<SchoolGrade?>(
            null,
            SchoolGrade.NONE
        ) + schoolSystem.getSchoolGrades(schoolType)
    }


    fun getStoredNickname(): String = prefs.lastSearchNickname


    /**
     * Grade options depend on the stored school type. For example, stored index 2 yields the first
     * grade that schoolSystem returns for that type. With no type selected the list is empty, so
     * this returns null.
     */
    fun getSelectedGrade(): SchoolGrade? =
        getSchoolGrades(getSelectedSchoolType()).getOrNull(prefs.lastSearchSchoolYearIndex)


    fun getBio(): String = prefs.lastSearchBio


    /** VIP中のみ、現在選択中の地方名を返す。 */
    fun getSelectedSchoolName(): String? = if (isVip()) {
        getPrefectureNames().getOrNull(prefs.lastSearchPlaceIndex)
    } else {
        null
    }

    fun getSelectedSchoolType(): SchoolType? =
        getSchoolTypes().getOrNull(prefs.lastSearchSchoolTypeIndex)

    fun getPrefectureNames(): List<String?> {
        // Index 0 is null and index 1 a fixed placeholder, so region names begin at index 2 of the
        // stored place index.
        return listOf(
            null,
            ""
        ) + prefectureSource.getRegions()
    }

    fun getSchoolTypes(): List<SchoolType?> {
        // 未選択(null)と対象外を先頭に置く
        return listOf<SchoolType?>(null, SchoolType.NONE) + schoolSystem.getAllSchoolTypes()
    }

    /** VIP権限は地方限定検索の有効判定に使い、非VIPでは地方選択を無視する。 */
    fun isVip(): Boolean = account.currentUser?.vip == true


    fun clearProfile() {
        prefs.lastSearchNickname = ""
        prefs.lastSearchBio = ""
    }


    fun saveProfile(
        nickname: String,
        bio: String,
        placeIndex: Int,
        schoolTypeIndex: Int,
        schoolYearIndex: Int
    ) {
        prefs.lastSearchPlaceIndex = placeIndex
        prefs.lastSearchSchoolTypeIndex = schoolTypeIndex
        prefs.lastSearchSchoolYearIndex = schoolYearIndex
        prefs.lastSearchNickname = nickname.trim()
        prefs.lastSearchBio = bio.trim()
    }
}

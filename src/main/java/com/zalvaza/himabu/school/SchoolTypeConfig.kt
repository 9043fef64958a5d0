/*
 * Chooses, per server region, which school types and grades are offered, and at which ages.
 * Subclasses supply the lists and labels. The shared methods derive type labels and the age check
 * from those lists and add a fixed default list. forServerType picks the subclass for a server
 * type.
 */
package com.zalvaza.himabu.school

import android.content.res.Resources
import com.zalvaza.himabu.HimabuConfig
import com.zalvaza.himabu.format.studentNameStringId
import com.zalvaza.himabu.model.SchoolGrade
import com.zalvaza.himabu.model.SchoolType

sealed class SchoolTypeConfig {
    abstract fun getSchoolLabel(
        resources: Resources,
        schoolType: SchoolType,
        grade: SchoolGrade,
    ): String?

    abstract fun getSchoolTypes(age: Int): List<SchoolType>

    abstract fun getSchoolGrades(schoolType: SchoolType): List<SchoolGrade>

    abstract fun getAllSchoolTypes(): List<SchoolType>

    /**
     * The labels come in getAllSchoolTypes order, so an index into this list is also an index into
     * that one.
     */
    fun getTypeLabels(resources: Resources): List<String> =
        getAllSchoolTypes().map {
            resources.getString(it.studentNameStringId)
        }

    /**
     * This is true only if the type is in the subclass's list for that age.
     */
    fun supportsType(
        age: Int,
        schoolType: SchoolType,
    ): Boolean = schoolType in getSchoolTypes(age)

    fun getDefaultSchoolTypes(): List<SchoolType> =
        listOf(
            SchoolType.JUNIOR_HIGH_SCHOOL,
            SchoolType.HIGH_SCHOOL,
            SchoolType.TECHNICAL_COLLEGE,
        )

    companion object {
        fun forServerType(serverType: HimabuConfig.ServerType): SchoolTypeConfig =
            when (serverType) {
                HimabuConfig.ServerType.JP -> AgeSchoolCatalog
                HimabuConfig.ServerType.THAI -> DefaultSchoolOptions
            }
    }
}

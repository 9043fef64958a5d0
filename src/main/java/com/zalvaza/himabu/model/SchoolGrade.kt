package com.zalvaza.himabu.model

/**
 * School year; value is the grade the server sends and receives (NONE is -1, as in Gender and
 * the school type mappers).
 */
enum class SchoolGrade(val value: Int) {
    NONE(-1),
    FRESHMAN(0),
    SOPHOMORE(1),
    JUNIOR(2),
    SENIOR(3),
    FIFTH_GRADER(4),
    SIXTH_GRADER(5),
    SEVENTH_GRADER(6);

    companion object {
        /**
         * Null or unknown ints map to NONE.
         */
        fun valueOf(integer: Int?): SchoolGrade {
            return values().firstOrNull { it.value == integer } ?: NONE
        }
    }
}

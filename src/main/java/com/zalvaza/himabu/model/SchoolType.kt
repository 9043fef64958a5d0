package com.zalvaza.himabu.model

/**
 * School a user attends (or NONE when not chosen). The server's numeric ids differ per server
 * type, so they are kept in api.SchoolTypeMapper, not here.
 */
enum class SchoolType {
    NONE,
    JUNIOR_HIGH_SCHOOL,
    HIGH_SCHOOL,
    TECHNICAL_COLLEGE,
    JUNIOR_COLLEGE,
    UNIVERSITY,
    COLLEGE,
    NEET,
    FAILED_ENTRANCE_EXAM;

    /**
     * Null for NONE, this type otherwise, so "no school chosen" can be handled with ?.
     */
    fun filterNotNone(): SchoolType? = takeIf { it != NONE }
}

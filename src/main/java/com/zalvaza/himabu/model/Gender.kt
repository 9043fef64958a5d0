/*
 * Maps integer gender codes to values; unknown or null codes become NONE.
 */
package com.zalvaza.himabu.model

enum class Gender(val value: Int) {
    NONE(-1),
    MALE(0),
    FEMALE(1);

    companion object {
        fun valueOf(integer: Int?): Gender {
            return values().firstOrNull { it.value == integer } ?: NONE
        }
    }
}

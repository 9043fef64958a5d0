package com.zalvaza.himabu.model

/**
 * A post's poll. votesCount and voted are changed in place when the user votes (and put back if
 * the vote fails).
 */
data class Survey(
    val id: Long = 0,
    var votesCount: Int = 0,
    var voted: Boolean = false,
    val multipleChoice: Boolean = false,
    val shouldHideResult: Boolean = false,
    val choices: List<Choices> = listOf()
) {
    data class Choices(
        val id: Long = 0,
        val label: String = "",
        var votesCount: Int = 0
    )
}

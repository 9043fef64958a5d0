/*
 * Names the user action that failed, which selects error titles and messages.
 */
package com.zalvaza.himabu.api.error

enum class ErrorAction {
    Default,
    Follow,
    Unfollow,
    Like,
    Unlike,
    Review,
    Repost,
    BanFromGroup,
    AddToGroupModerator
}

package com.zalvaza.himabu.firstpostpromote

/**
 * Contract of the first-post promotion screen: the view is [FirstPostPromoteView], and the
 * presenter takes the post list callbacks of [PostActionListener].
 */
interface FirstPostPromoteContract {
    interface Presenter : PostActionListener
}

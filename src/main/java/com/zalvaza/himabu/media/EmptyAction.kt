package com.zalvaza.himabu.media

import g.d.g0.a

/**
 * Does nothing on completion of the screenshot notification.
 */
object EmptyAction : a {
    override fun run() {}
}

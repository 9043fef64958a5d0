/*
 * Callback that receives the new index when it changes.
 */
package com.zalvaza.himabu.base

interface IndexCallback {
    fun onIndexChanged(index: Int)
}

/*
 * Callback with no arguments, called with plain call syntax through invoke.
 */
package com.zalvaza.himabu.base

interface VoidCallback {
    operator fun invoke()
}

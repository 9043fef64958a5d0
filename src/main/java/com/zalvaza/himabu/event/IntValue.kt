/*
 * Immutable Int wrapper; its empty companion object lets companion extensions attach.
 */
package com.zalvaza.himabu.event

// Intをラップするクラス
class IntValue(val value: Int) {
    companion object
}

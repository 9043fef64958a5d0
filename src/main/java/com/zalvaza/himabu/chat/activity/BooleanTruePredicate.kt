package com.zalvaza.himabu.chat.activity

import g.d.g0.j_2

/**
 * 布尔谓词：直接返回收到的布尔值。
 */
internal object BooleanTruePredicate : j_2<Boolean> {
    /**
     * @param value 要检查的布尔值
     * @return 该值本身
     */
    override fun a(value: Boolean): Boolean = value
}

package com.zalvaza.himabu.chat.activity

import io.reactivex.functions.Predicate

/**
 * 布尔谓词：直接返回收到的布尔值。
 */
internal object NestedBooleanTruePredicate : Predicate<Boolean> {
    /**
     * @param value 要检查的布尔值
     * @return 该值本身
     */
    override fun test(value: Boolean): Boolean = value
}

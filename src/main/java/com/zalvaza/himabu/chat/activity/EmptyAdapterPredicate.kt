package com.zalvaza.himabu.chat.activity

import com.zalvaza.himabu.chat.MessageAdapter

import io.reactivex.functions.Function

/**
 * 空适配器判断谓词。
 */
internal object EmptyAdapterPredicate : Function<MessageAdapter, Boolean> {
    /**
     * 判断适配器是否为空。
     *
     * @param it 消息适配器
     * @return true 表示适配器为空
     */
    override fun apply(it: MessageAdapter): Boolean = it.itemCount == 0
}

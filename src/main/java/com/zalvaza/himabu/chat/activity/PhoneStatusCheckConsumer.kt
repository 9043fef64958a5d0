package com.zalvaza.himabu.chat.activity

import com.zalvaza.himabu.api.response.GetPhoneStatusResponse

import io.reactivex.functions.Consumer

import kotlin.jvm.internal.Ref

/**
 * 手机状态检查消费者。
 * 手机状态为 false 时设置标记并抛出异常。
 *
 * @param phoneStatusInvalid 手机状态无效标记
 */
internal class PhoneStatusCheckConsumer(
    private val phoneStatusInvalid: Ref.BooleanRef
) : Consumer<GetPhoneStatusResponse> {
    /**
     * 接受并处理响应。
     *
     * @param response 手机状态查询响应
     * @throws IllegalStateException 如果手机状态不正常
     */
    override fun accept(response: GetPhoneStatusResponse?) {
        // A null response throws NullPointerException here and leaves the flag unset.
        if (response!!.phoneStatus.not()) {
            // Set before throwing, so the shared flag marks this failure apart from other errors.
            phoneStatusInvalid.element = true
            throw IllegalStateException()
        }
    }
}

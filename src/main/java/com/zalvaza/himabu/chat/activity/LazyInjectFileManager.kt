package com.zalvaza.himabu.chat.activity

import android.content.ComponentCallbacks

import com.zalvaza.himabu.FileManager

import o.a.b.d.d_2
import o.a.b.h.b

/**
 * 惰性注入器：从依赖注入容器获取 FileManager 实例。
 *
 * @param callbacks 源组件（用于获取容器）
 * @param name 实例名称
 * @param qualifier 限定符
 * @param parameters 参数回调
 */
class LazyInjectFileManager(
    private val callbacks: ComponentCallbacks,
    private val name: String,
    private val qualifier: b?,
    private val parameters: () -> Any?
) : () -> FileManager {
    /**
     * Looks the instance up again on every call, using the stored arguments; this class stores no
     * result.
     */
    override fun invoke(): FileManager =
        o.a.a.a.a.a.a(callbacks).a().a(d_2(name, FileManager::class, qualifier, parameters))
}

/*
 * Screen contract for progress, content, error and retry states, extending error handling.
 */
package com.zalvaza.himabu.idcardcheck

import com.zalvaza.himabu.base.ErrorHandler

interface StatusView : ErrorHandler {

    fun showProgress()

    fun showContent()

    fun hideProgress()

    fun showError2(throwable: Throwable)

    fun showRetry()
}

/*
 * Lists what the footprint screen gives its presenter: a VIP prompt, a single-emission VIP
 * confirmation, and rendering of headers with rows.
 */
package com.zalvaza.himabu.notification.footprint

import com.zalvaza.himabu.base.ErrorHandler
import com.zalvaza.himabu.base.VoidCallback
import com.zalvaza.himabu.model.Footprint
import io.reactivex.Single

interface FootprintView : ErrorHandler, VoidCallback {

    fun showVipRequired()
    fun observeVipConfirm(): Single<Boolean>
    fun showItems(headItems: List<Any>, footprints: List<Footprint>)
}

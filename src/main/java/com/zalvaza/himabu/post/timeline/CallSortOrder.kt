package com.zalvaza.himabu.post.timeline

import com.bralevio.himabuThai.R

/**
 * 通話タイムラインのソート順
 */
enum class CallSortOrder(val labelRes: Int, val iconRes: Int) {
    /** 最新順 */
    LATEST(R.string.post_call_sort_latest, R.drawable.ic_sort_latest),
    /** 人気順 */
    POPULAR(R.string.post_call_sort_popular, R.drawable.ic_sort_popular),
}

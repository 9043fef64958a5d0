/*
 * Wraps Rx Completable, Maybe and Single streams so that a shared ProgressDialogManager shows the
 * common loading message when the stream is subscribed and dismisses it once the stream ends by
 * success, error or disposal. Each transformer is applied with compose and passes values through
 * unchanged.
 */
package com.zalvaza.himabu.util

import com.bralevio.himabuThai.R
import io.reactivex.CompletableTransformer
import io.reactivex.MaybeTransformer
import io.reactivex.SingleTransformer
import io.reactivex.functions.Action

/**
 * Because a new message replaces the current dialog, overlapping streams on one manager share one
 * dialog, which the first stream to finish closes.
 */
object LoadingTransformers {
  fun completableLoadingTransformer(progressDialogManager: ProgressDialogManager)
      = CompletableTransformer { observable ->
    observable
        .doOnSubscribe { progressDialogManager.showMessageRes(R.string.common_loading) }
        .doFinally(Action { progressDialogManager.dismissDialog() })
  }

  fun <T> maybeLoadingTransformer(progressDialogManager: ProgressDialogManager)
      = MaybeTransformer<T, T> { observable ->
    observable
        .doOnSubscribe { progressDialogManager.showMessageRes(R.string.common_loading) }
        .doFinally(Action { progressDialogManager.dismissDialog() })
  }

  fun <T> singleLoadingTransformer(progressDialogManager: ProgressDialogManager)
      = SingleTransformer<T, T> { observable ->
    observable
        .doOnSubscribe { progressDialogManager.showMessageRes(R.string.common_loading) }
        .doFinally(Action { progressDialogManager.dismissDialog() })
  }
}

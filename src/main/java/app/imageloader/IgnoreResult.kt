package app.imageloader

import io.reactivex.disposables.Disposable

/**
 * Marks this disposable as deliberately ignored; [reason] only documents why. Does nothing.
 */
fun Disposable.ignoreResult(reason: String = "Best-effort completion") {
}

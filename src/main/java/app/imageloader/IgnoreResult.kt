package app.imageloader

import g.d.e0.b

/**
 * Marks this disposable as deliberately ignored; [reason] only documents why. Does nothing.
 */
fun b.ignoreResult(reason: String = "Best-effort completion") {
}

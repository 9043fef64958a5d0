/*
 * Holds video playback state. The auto-play flag is read from and written to AppPreferences, and
 * paused turns canPlay off. A hidden PublishSubject relays focus-change events, and an in-memory
 * map keeps a value per id that defaults to 0.
 */
package com.zalvaza.himabu.video

import com.zalvaza.himabu.AppPreferences
import io.reactivex.subjects.PublishSubject

class EditorState(private val prefs: AppPreferences) {

    /**
     * Subscribers receive only the events emitted after they subscribe.
     */
    private val focusChangesSubject = PublishSubject.create<Unit>()

    private val focusChangeStream = focusChangesSubject.hide()

    private val timestamps = mutableMapOf<Long, Long>()

    var enabled = true
    var paused = false

    fun observeFocusChanges() = focusChangeStream

    fun notifyFocusChange() {
        focusChangesSubject.onNext(Unit)
    }

    fun isFeatureEnabled() = prefs.videoAutoPlayEnabled

    fun canPlay() = isFeatureEnabled() && !paused

    fun saveFeatureEnabled(value: Boolean) {
        prefs.videoAutoPlayEnabled = value
    }

    fun removeTimestamp(id: Long) {
        timestamps.remove(id)
    }

    fun getTimestamp(id: Long) = timestamps.get(id) ?: 0L

    fun putTimestamp(id: Long, value: Long) {
        timestamps.put(id, value)
    }
}

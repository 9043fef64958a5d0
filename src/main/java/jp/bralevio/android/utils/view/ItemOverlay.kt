/*
 * Builds a RecyclerView the first time it is shown, adds it to the activity's content frame and
 * reuses it afterwards. One BindingAdapter feeds it three kinds of rows: ActionItem buttons, an
 * ObjectItem editor and a ValueItem text row. The host forwards key events, and the handlers
 * decide when to call showList or hideList. Every ActionItem action receives this overlay, so an
 * action can call addActions, addValue or addEditor to replace the rows. The back item and the
 * editor's OK button rebuild the top level through refreshRows.
 */
package jp.bralevio.android.utils.view

import android.app.Activity
import android.graphics.Color
import android.text.InputType
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.imageloader.drawable.RoundedBackgroundDrawable as RoundedDrawable

/**
 * Overlay listing [items] as buttons on top of the activity content.
 * It is opened by holding both volume keys and toggled with the back key.
 */
class ItemOverlay(private val activity: Activity, private val items: List<ActionItem>) {
    /**
     * closeItem heads the top-level rows; backItem heads the sub-lists from addActions and
     * addValue and rebuilds the top level.
     */
    private val closeItem = ActionItem({ "close" }) { it.hideList() }
    private val backItem = ActionItem({ "back" }) { it.refreshRows() }

    /**
     * Null until showList first runs.
     */
    private var list: RecyclerView? = null
    /**
     * EditRowAdapter.createView sets this to the newest editor view, and addEditor's OK action
     * reads its text.
     */
    private var editText: EditText? = null
    /**
     * showList only runs from pressVolumeKey while both flags are set; releaseVolumeKey clears
     * each one.
     */
    private var downPressed: Boolean = false
    private var upPressed: Boolean = false
    private val rowAdapter = BindingAdapter({ ActionRowAdapter() }, { EditRowAdapter() }, { TextRowAdapter() })

    fun handleBackKey(keyCode: Int) {
        when (keyCode) {
            // Other key codes are ignored.
            KeyEvent.KEYCODE_BACK -> if (list?.isVisible == true) {
                hideList()
            } else {
                showList()
            }
        }
    }

    fun releaseVolumeKey(keyCode: Int) {
        when (keyCode) {
            KeyEvent.KEYCODE_VOLUME_UP -> upPressed = false
            KeyEvent.KEYCODE_VOLUME_DOWN -> downPressed = false
        }
    }

    private fun showList() {
        // The local copy lets the null check smart-cast the mutable property.
        val list = list
        if (list != null) {
            list.isVisible = true
        } else {
            // On first show the list is built once and added to android.R.id.content, so later
            // shows only make it visible again.
            this.list = RecyclerView(activity).apply {
                setBackgroundColor(Color.argb(200, 0, 0, 0))
                setPadding(
                    dpToPx(8.0f),
                    dpToPx(80.0f),
                    dpToPx(8.0f),
                    dpToPx(8.0f),
                )
                adapter = rowAdapter
                layoutManager = GridLayoutManager(activity, 4).apply {
                    // The back row spans the full width, action buttons take one column each
                    spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                        override fun getSpanSize(position: Int): Int {
                            return when {
                                // This compares against backItem itself. The value 4 matches the
                                // grid's span count, so the back row, editor and value rows fill a
                                // whole line, while each action button, closeItem included, takes
                                // a quarter.
                                rowAdapter.items.getOrNull(position) == backItem -> 4
                                rowAdapter.items.getOrNull(position) is ActionItem -> 1
                                else -> 4
                            }
                        }
                    }
                }
            }
            activity.findViewById<FrameLayout>(android.R.id.content).addView(this.list)
        }

        // Every show resets to the top-level rows and discards any sub-list that was open when the
        // list was hidden.
        refreshRows()
    }

    fun pressVolumeKey(keyCode: Int) {
        when (keyCode) {
            KeyEvent.KEYCODE_VOLUME_UP -> upPressed = true
            KeyEvent.KEYCODE_VOLUME_DOWN -> downPressed = true
        }
        // This runs on every press while both flags are set, so each repeated press re-shows the
        // list and resets it to the top level.
        if (upPressed && downPressed) {
            showList()
        }
    }

    private fun refreshRows() {
        // closeItem always comes first, followed by the caller's items in their given order.
        rowAdapter.setItems(listOf(closeItem) + items)
    }

    private fun hideList() {
        if (list != null) {
            list?.isVisible = false
        }
    }

    /**
     * Replaces the rows with an editor showing value's toString and an OK button. OK converts the
     * text back, passes it to onChange, and then returns to the top level.
     */
    fun <T> addEditor(value: T, onChange: (T) -> Unit) {
        // Reads the edited text back as the same type as the original value
        fun getValue(overlay: ItemOverlay): T {
            // Text that does not parse as a Long or Int yields 0, so "abc" becomes 0. For any type
            // other than String, Long or Int, the original value is returned, so edits to a Double
            // are ignored.
            @Suppress("UNCHECKED_CAST")
            return when (value) {
                is String -> overlay.editText?.text?.toString().orEmpty() as T
                is Long -> (overlay.editText?.text?.toString().orEmpty().toLongOrNull() ?: 0L) as T
                is Int -> (overlay.editText?.text?.toString().orEmpty().toIntOrNull() ?: 0) as T
                else -> value
            }
        }

        rowAdapter.setItems(
            listOf(
                ObjectItem(value as Any),
                ActionItem({ "OK" }) {
                    onChange(getValue(it))
                    it.refreshRows()
                },
            )
        )
    }

    fun addActions(vararg actions: ActionItem) {
        // backItem leads so the user can return to the top level.
        rowAdapter.setItems(listOf(backItem) + actions)
    }

    fun addValue(value: Any?) {
        // A null value is shown as the text "null", since the row binds value.toString().
        rowAdapter.setItems(listOf(backItem, ValueItem(value)))
    }

    private fun styleRow(view: TextView): TextView {
        view.setTextColor(Color.BLACK)
        view.background = RoundedDrawable(view.resources, android.R.color.white, cornerRadius = 4.0f)
        val padding = view.context.dpToPx(8.0f)
        view.setPadding(padding, padding, padding, padding)
        view.textSize = 10.0f
        val params = ViewGroup.MarginLayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
        )
        val margin = view.dpToPx(4.0f)
        params.setMargins(margin, margin, margin, margin)
        view.layoutParams = params
        view.minHeight = view.dpToPx(40.0f)
        return view
    }

    private inner class ActionRowAdapter : ItemBinding<ActionItem>() {
        private val text by lazyNone { containerView as TextView }

        override fun createView(parent: ViewGroup): View {
            val view = TextView(parent.context)
            styleRow(view)
            return view
        }

        override fun matches(item: Any): Boolean {
            return item is ActionItem
        }

        override fun onAttach() {
            // After every action, notifyDataSetChanged rebinds all rows, so each row re-reads
            // getTitle even when the action left the list unchanged.
            bindClick(text) {
                it.action(this@ItemOverlay)
                rowAdapter.notifyDataSetChanged()
            }
        }

        override fun bindItem(item: ActionItem) {
            text.text = item.getTitle()
        }
    }

    private inner class EditRowAdapter : ItemBinding<ObjectItem>() {
        private val edit by lazyNone { containerView as EditText }

        override fun matches(item: Any): Boolean {
            return item is ObjectItem
        }

        override fun createView(parent: ViewGroup): EditText {
            val text = EditText(parent.context)
            text.setSingleLine()
            styleRow(text)
            // The newest editor becomes the one addEditor reads from.
            editText = text
            return text
        }

        override fun bindItem(item: ObjectItem) {
            // Any Number gets a signed numeric keyboard; every other object gets plain text input.
            if (item.obj is Number) {
                edit.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_SIGNED
            } else {
                edit.inputType = InputType.TYPE_CLASS_TEXT
            }
            edit.setText("")
            edit.append(item.obj.toString())
        }
    }

    private inner class TextRowAdapter : ItemBinding<ValueItem>() {
        private val text by lazyNone { containerView as TextView }

        override fun createView(parent: ViewGroup): View {
            val view = TextView(parent.context)
            styleRow(view)
            return view
        }

        override fun matches(item: Any): Boolean {
            return item is ValueItem
        }

        override fun bindItem(item: ValueItem) {
            text.text = item.value.toString()
        }
    }

    /**
     * Titles are functions, called on each bind, so a title can change between refreshes.
     */
    class ActionItem(val getTitle: () -> String, val action: (ItemOverlay) -> Unit)

    private class ValueItem(val value: Any?)

    private class ObjectItem(val obj: Any)
}

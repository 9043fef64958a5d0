package jp.bralevio.android.utils.view

import android.content.Context
import android.content.res.Resources
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.LayoutRes
import androidx.recyclerview.widget.RecyclerView
import kotlinx.android.extensions.LayoutContainer

/**
 * Binds one kind of item to one row view. A [BindingAdapter] creates a new instance for every
 * row it creates, so an instance holds exactly one view: [attach] builds it once (createView, then
 * onAttach), and every later bind only fills it with the item at hand.
 *
 * Without a [layoutRes], subclasses build the view themselves in [createView].
 */
abstract class ItemBinding<T>(@LayoutRes private val layoutRes: Int = 0) : LayoutContainer {

    private var view: View? = null

    /**
     * The row view, also used by the synthetic view properties. Throws before [attach].
     */
    final override val containerView: View
        get() = view ?: throw IllegalStateException("${javaClass.name} is not attached")

    val itemView: View
        get() = containerView

    val context: Context
        get() = itemView.context

    val resources: Resources
        get() = itemView.resources

    /**
     * Adapter position of the item bound last; NO_POSITION before the first bind.
     */
    var bindingPosition: Int = RecyclerView.NO_POSITION
        private set

    private var boundItem: Any? = null

    /**
     * The item bound last. Click callbacks read it when they fire, so a recycled row reports the
     * item it shows at that moment. Throws before the first bind.
     */
    @Suppress("UNCHECKED_CAST")
    val currentItem: T
        get() = if (hasItem) boundItem as T else throw IllegalStateException("${javaClass.name} has no item")

    private var hasItem = false

    /**
     * Whether this binding handles [item]. The adapter asks every binding in order and uses the
     * first that answers true.
     */
    abstract fun matches(item: Any): Boolean

    /**
     * Builds the row view. By default the layout given to the constructor is inflated into
     * [parent] without attaching it.
     */
    open fun createView(parent: ViewGroup): View {
        check(layoutRes != 0) { "${javaClass.name} has no layout: override createView" }
        return LayoutInflater.from(parent.context).inflate(layoutRes, parent, false)
    }

    /**
     * Called once, right after the view was created: listeners and item-independent styling go
     * here.
     */
    open fun onAttach() {
    }

    /**
     * Fills the view with [item]. Called for every bind.
     */
    open fun bindItem(item: T) {
    }

    /**
     * Entry point of a bind; records [item] as [currentItem] and hands it to [bindItem].
     * Subclasses that override this instead of bindItem still get currentItem set by the adapter.
     */
    open fun bind(item: T) {
        boundItem = item
        hasItem = true
        bindItem(item)
    }

    /**
     * The row left the screen and will be reused for another item.
     */
    open fun onViewRecycled() {
    }

    /**
     * Stable id of [item], used when the adapter has stable ids.
     */
    open fun getItemId(item: Any): Long = RecyclerView.NO_ID

    /**
     * Creates the view in [parent] and runs [onAttach]. Returns the view.
     */
    fun attach(parent: ViewGroup): View {
        val created = createView(parent)
        view = created
        onAttach()
        return created
    }

    /**
     * Called by the adapter: records the position and item, then binds.
     */
    @Suppress("UNCHECKED_CAST")
    internal fun bindAt(item: Any, position: Int) {
        bindingPosition = position
        boundItem = item
        hasItem = true
        bind(item as T)
    }

    /**
     * Clicks on [view] call [action] with the item bound at click time. A null view is ignored.
     */
    fun bindClick(view: View?, action: (T) -> Unit) {
        view?.setOnClickListener { if (hasItem) action(currentItem) }
    }

    @JvmName("bindClickOn")
    infix fun View?.bindClick(action: (T) -> Unit) {
        bindClick(this, action)
    }

    fun View.onClick(action: (T) -> Unit) {
        bindClick(this, action)
    }

    /**
     * Long clicks on the view call [action] with the current item; its result tells whether the
     * long click was consumed.
     */
    fun View.onLongClick(action: (T) -> Boolean) {
        setOnLongClickListener { hasItem && action(currentItem) }
    }
}

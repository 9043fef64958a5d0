package jp.bralevio.android.utils.view

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.core.ui.list.section.SectionBinding

/**
 * RecyclerView adapter whose rows are drawn by [ItemBinding]s. Each factory makes a new binding;
 * an item is shown by the first factory whose binding matches it (its index is the view type),
 * and every row gets its own binding instance.
 *
 * Ids are stable: an item's id comes from its binding's getItemId, or from the item's identity
 * when the binding gives none.
 */
open class BindingAdapter(vararg factories: () -> ItemBinding<*>) :
    RecyclerView.Adapter<BindingAdapter.BindingHolder>() {

    constructor(factory: () -> ItemBinding<*>) : this(*arrayOf(factory))

    private val factories: List<() -> ItemBinding<*>> = factories.toList()

    /**
     * One binding per factory, only asked for matches and ids. Created on first use, because the
     * factories often need a host that is ready only later (e.g. an attached fragment).
     */
    private val prototypes: List<ItemBinding<*>> by lazyNone { this.factories.map { it() } }

    init {
        setHasStableIds(true)
    }

    /**
     * The shown items. Assigning replaces them all and redraws the list.
     */
    var items: List<Any> = emptyList()
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    @JvmName("setItemList")
    fun setItems(items: List<Any>) {
        this.items = items
    }

    /**
     * Shows header, items and footer of [section] in that order.
     */
    fun setItems(section: SectionBinding) {
        items = section.toList()
    }

    fun submit(section: SectionBinding) {
        setItems(section)
    }

    /**
     * The binding that draws [holder]'s row, or null for a holder of another adapter.
     */
    fun getBinding(holder: RecyclerView.ViewHolder): ItemBinding<*>? = (holder as? BindingHolder)?.binding

    override fun getItemCount(): Int = items.size

    override fun getItemViewType(position: Int): Int {
        val item = items[position]
        val index = prototypes.indexOfFirst { it.matches(item) }
        check(index >= 0) { "No ItemBinding for ${item.javaClass.name}" }
        return index
    }

    override fun getItemId(position: Int): Long {
        val item = items[position]
        val id = prototypes[getItemViewType(position)].getItemId(item)
        return if (id != RecyclerView.NO_ID) id else System.identityHashCode(item).toLong()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BindingHolder {
        val binding = factories[viewType]()
        return BindingHolder(binding.attach(parent), binding)
    }

    override fun onBindViewHolder(holder: BindingHolder, position: Int) {
        holder.binding.bindAt(items[position], position)
    }

    override fun onViewRecycled(holder: BindingHolder) {
        holder.binding.onViewRecycled()
    }

    class BindingHolder(view: View, val binding: ItemBinding<*>) : RecyclerView.ViewHolder(view)
}

package com.zalvaza.himabu.feed.adapter

/**
 * Extension of the [HeaderAdapter] which allows for view holders to
 * be selected and properly track selected holders.
 */
abstract class SelectableRecyclerAdapter : HeaderAdapter() {

    /**
     * When true, selecting a position replaces the current selection and rebinds all items
     */
    var singleSelection = true

    /**
     * The list of positions of selected view holders
     */
    val selectedPositions = mutableListOf<Int>()

    /**
     * Returns true if the ViewHolder at this position is currently selected
     */
    fun isSelected(position: Int): Boolean = selectedPositions.contains(position)

    /**
     * Select the ViewHolder at the specified position
     */
    fun select(position: Int) {
        if (singleSelection) {
            selectedPositions.clear()
        }
        // Prevents duplicate entries when a position is selected twice.
        if (!selectedPositions.contains(position)) {
            selectedPositions.add(position)
        }

        if (singleSelection) {
            // Everything is rebound because the earlier selection was cleared.
            notifyItemRangeChanged(0, itemCount)
        }
    }

}

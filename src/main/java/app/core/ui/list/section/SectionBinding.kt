package app.core.ui.list.section

/**
 * A list made of three sections: header rows, the items themselves and footer rows. Adapters show
 * them in that order ([toList]); any section may be empty.
 */
class SectionBinding(
    val header: List<Any>,
    val items: List<Any>,
    val footer: List<Any>
) {

    /**
     * Header, items and footer in one list. For example header [h], items [a, b], footer [] gives
     * [h, a, b].
     */
    fun toList(): List<Any> = header + items + footer
}

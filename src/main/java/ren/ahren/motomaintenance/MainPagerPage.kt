/*
 * Three pager pages keyed by position, with reverse lookup from position to page.
 */
package ren.ahren.motomaintenance

enum class MainPagerPage(
    val index: Int,
) {
    Home(0),
    Fuel(1),
    Maintenance(2);

    companion object {
        const val COUNT = 3
        const val INITIAL_INDEX = 0

        /**
         * Any unmatched index, such as 5, yields Home.
         */
        fun fromIndex(index: Int): MainPagerPage =
            entries.firstOrNull { page -> page.index == index } ?: Home
    }
}

/*
 * Gives each wheel row a content type of null for every valid index, so all rows share one type.
 */
package ren.ahren.motomaintenance

internal class WheelItemContentType(
    private val items: List<Any>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = items[index]?.let { null }
}

/*
 * Builds each wheel row's key by passing the index and its item to the given key function.
 */
package ren.ahren.motomaintenance

internal class WheelItemKey(
    private val key: (Int, Any) -> Any,
    private val items: List<Any>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}

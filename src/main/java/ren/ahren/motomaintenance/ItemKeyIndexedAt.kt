/*
 * Turns an index-and-item key function into a lookup by list index alone.
 */
package ren.ahren.motomaintenance

private class ItemKeyIndexedAt(
    private val key: Function2<Int, Any?, Any?>,
    private val items: List<Any?>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = key.invoke(index, items[index])
}

/*
 * Key function that returns null for every item it receives.
 */
package ren.ahren.motomaintenance

private object NoItemKey : Function1<Any?, Void?> {
    override fun invoke(item: Any?): Void? = null
}

/*
 * Names two long-press kinds: plain Delete, or UnignoreOrDelete.
 */
package ren.ahren.motomaintenance

enum class FuelCardLongPressKind {
    Delete,
    UnignoreOrDelete
}

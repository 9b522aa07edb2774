/*
 * Tells an Automatic upload apart from a Manual one; the enum carries no other data.
 */
package ren.ahren.motomaintenance

internal enum class CloudUploadKind {
    Automatic,
    Manual,
}

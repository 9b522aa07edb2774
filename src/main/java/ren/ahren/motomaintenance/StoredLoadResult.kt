/*
 * Describes the outcome of loading stored app state: readable, unreadable with its raw text and a
 * fallback, or empty.
 */
package ren.ahren.motomaintenance

sealed class StoredLoadResult {
    data class Readable(val state: AppState) : StoredLoadResult()
    data class Unreadable(val raw: String, val fallback: AppState) : StoredLoadResult()
    data class Empty(val state: AppState) : StoredLoadResult()
}

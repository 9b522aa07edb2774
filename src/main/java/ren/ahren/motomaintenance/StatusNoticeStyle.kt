/*
 * Holds two flags that mark a status notice as an error or a success.
 */
package ren.ahren.motomaintenance

data class StatusNoticeStyle(
    val isError: Boolean,
    val isSuccess: Boolean
)

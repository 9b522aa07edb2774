/*
 * Holds one recent-list row; sourceId defaults to the id's text after its first hyphen, so
 * "fuel-42" gives "42", or to the whole id if it has no hyphen.
 */
package ren.ahren.motomaintenance

data class HomeRecentRecord(
    val id: String,
    val kind: HomeRecentKind,
    val createdAt: Long,
    val title: String,
    val detail: String,
    val dateText: String,
    val opensPage: MainPagerPage,
    val sourceId: String = id.substringAfter("-", id)
)

/*
 * Serializable request body holding Xtream credentials, a server id, an optional category filter
 * and paging sizes, with dns_id, category_id and per_page as snake_case wire names.
 */
package br.com.oblarel.tv.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class XtreamRequest(
    @SerialName("dns_id")
    val dnsId: Int,
    val username: String,
    val password: String,
    @SerialName("category_id")
    val categoryId: String? = null,
    val limit: Int = 24,
    @SerialName("per_page")
    val perPage: Int = 24,
)

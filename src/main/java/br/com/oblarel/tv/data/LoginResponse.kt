/*
 * Decodes a login answer; absent success reads false, absent dns null.
 */
package br.com.oblarel.tv.data

import kotlinx.serialization.Serializable

@Serializable
data class LoginResponse(
    val success: Boolean = false,
    val dns: DnsServer? = null,
    val message: String? = null
)

/*
 * Serializable QR login status; missing fields decode as pending and unsuccessful, with no
 * credentials, server or message.
 */
package br.com.oblarel.tv.data

import kotlinx.serialization.Serializable

@Serializable
data class QrLoginStatusResponse(
    val success: Boolean = false,
    val pending: Boolean = true,
    val username: String? = null,
    val password: String? = null,
    val dns: DnsServer? = null,
    val message: String? = null
)

package br.com.oblarel.tv.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** EPG request body. */
@Serializable
data class EpgRequest(
    @SerialName("dns_id")   val dnsId: Int,
    val username: String,
    val password: String,
    @SerialName("stream_id") val streamId: Int,
    val limit: Int = 12
)

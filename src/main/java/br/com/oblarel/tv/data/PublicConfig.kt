/*
 * Decodes the public config; each missing top-level section falls back to its default instead of
 * failing.
 */
package br.com.oblarel.tv.data

import kotlinx.serialization.Serializable

@Serializable
data class PublicConfig(
    val app: AppConfig = AppConfig(),
    val content: ContentConfig = ContentConfig(),
    val dns: List<DnsServer> = emptyList(),
    val platforms: Map<String, PlatformConfig> = emptyMap()
)

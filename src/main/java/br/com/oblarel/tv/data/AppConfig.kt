/*
 * Holds the app's branding settings, decoded with kotlinx.serialization, which maps snake_case
 * JSON keys onto these properties.
 */
package br.com.oblarel.tv.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so absent keys fall back instead of failing decoding, and image
 * URLs stay null.
 */
@Serializable
data class AppConfig(
    val name: String = "Red Plus TV",
    @SerialName("logo_url") val logoUrl: String? = null,
    @SerialName("splash_url") val splashUrl: String? = null,
    @SerialName("background_url") val backgroundUrl: String? = null,
    @SerialName("primary_color") val primaryColor: String = "#ff3045",
    @SerialName("secondary_color") val secondaryColor: String = "#111827",
)

package br.com.oblarel.tv.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Content visibility configuration.
 */
@Serializable
data class ContentConfig(
    @SerialName("show_live")   val showLive: Boolean = true,
    @SerialName("show_movies") val showMovies: Boolean = true,
    @SerialName("show_series") val showSeries: Boolean = true,
    @SerialName("show_adult")  val showAdult: Boolean = false,
    @SerialName("live_stream_format") val liveStreamFormat: String = "ts"
)

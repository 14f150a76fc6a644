/*
 * Defines the JSON shapes the app decodes with kotlinx.serialization: catalogue entries, streams
 * and episodes, EPG listings, synopsis text, DNS servers and the QR login start. @SerialName binds
 * each property to its JSON key, and MediaItemDto and Episode declare the snake_case and camelCase
 * spellings of one key as separate properties, so whichever spelling a server sends fills its own
 * field while the others stay null. Most fields have defaults, so an absent key decodes to null,
 * false, zero or an empty collection. Category and DnsServer have required fields whose absence
 * makes decoding throw. EpgResponse and SeriesInfoResponse wrap lists of EpgProgram and Episode.
 */
package br.com.oblarel.tv.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// Matches the fixed review account: user name case-insensitively, password exactly.
fun Session.isReviewUser(): Boolean =
    username.equals("reviewer@demo", ignoreCase = true) && password == "REVIEW_PASSWORD"

/**
 * Encoded and decoded by constant name, so JSON must carry the exact case-sensitive name, e.g.
 * "Movies"; renaming a constant breaks stored or received values.
 */
@Serializable
enum class Section { Home, Live, Movies, Series, Profile }

/**
 * Neither field has a default, so an object lacking category_id or category_name makes decoding
 * fail rather than producing an empty category.
 */
@Serializable
data class Category(
    @SerialName("category_id") val id: String,
    @SerialName("category_name") val name: String,
)

/**
 * id, name and url are required; primary falls back to false when the key is absent.
 * LoginResponse.dns and PublicConfig.dns both decode into this type.
 */
@Serializable
data class DnsServer(
    val id: Int,
    val name: String,
    val url: String,
    val primary: Boolean = false,
)

/** The platforms section of the config; the app reads none of its fields. */
@Serializable
class PlatformConfig

/**
 * title defaults to an empty string rather than null. The single category_id and the category_ids
 * list are kept side by side, and a missing list decodes as empty.
 */
@Serializable
data class FeaturedContent(
    val title: String = "",
    val description: String? = null,
    @SerialName("content_type") val contentType: String? = null,
    @SerialName("stream_id") val streamId: String? = null,
    @SerialName("image_url") val imageUrl: String? = null,
    @SerialName("broadcast_platform") val broadcastPlatform: String? = null,
    @SerialName("channel_filter") val channelFilter: String? = null,
    @SerialName("category_id") val categoryId: String? = null,
    @SerialName("category_ids") val categoryIds: List<String> = emptyList(),
)

/** A live channel, movie or series as the provider lists it; every field is optional. */
@Serializable
data class MediaItemDto(
    val id: Int? = null,
    val name: String? = null,
    val title: String? = null,
    @SerialName("stream_id") val streamId: Int? = null,
    @SerialName("streamId") val streamIdCamel: Int? = null,
    @SerialName("movie_id") val movieId: Int? = null,
    @SerialName("movieId") val movieIdCamel: Int? = null,
    @SerialName("vod_id") val vodId: Int? = null,
    @SerialName("vodId") val vodIdCamel: Int? = null,
    @SerialName("series_id") val seriesId: Int? = null,
    @SerialName("seriesId") val seriesIdCamel: Int? = null,
    @SerialName("stream_icon") val streamIcon: String? = null,
    @SerialName("streamIcon") val streamIconCamel: String? = null,
    val icon: String? = null,
    val cover: String? = null,
    @SerialName("container_extension") val containerExtension: String? = null,
    @SerialName("containerExtension") val containerExtensionCamel: String? = null,
    val extension: String? = null,
    val ext: String? = null,
    @SerialName("direct_source") val directSource: String? = null,
    @SerialName("directSource") val directSourceCamel: String? = null,
    @SerialName("direct_url") val directUrlSnake: String? = null,
    @SerialName("directUrl") val directUrlCamel: String? = null,
    val source: String? = null,
    @SerialName("stream_url") val streamUrl: String? = null,
    @SerialName("streamUrl") val streamUrlCamel: String? = null,
    @SerialName("play_url") val playUrl: String? = null,
    @SerialName("playUrl") val playUrlCamel: String? = null,
    @SerialName("video_url") val videoUrl: String? = null,
    @SerialName("videoUrl") val videoUrlCamel: String? = null,
    @SerialName("movie_url") val movieUrl: String? = null,
    @SerialName("movieUrl") val movieUrlCamel: String? = null,
    @SerialName("vod_url") val vodUrl: String? = null,
    @SerialName("vodUrl") val vodUrlCamel: String? = null,
    val url: String? = null,
    val link: String? = null,
)

/**
 * id defaults to 0, so 0 cannot be told apart from a missing id. episode_id and stream_id are
 * distinct keys, each in two spellings, and none is copied into another.
 */
@Serializable
data class Episode(
    val id: Int = 0,
    val title: String? = null,
    @SerialName("episode_num") val episodeNum: Int? = null,
    @SerialName("episode_id") val episodeId: Int? = null,
    @SerialName("episodeId") val episodeIdCamel: Int? = null,
    @SerialName("stream_id") val streamId: Int? = null,
    @SerialName("streamId") val streamIdCamel: Int? = null,
    @SerialName("container_extension") val containerExtension: String? = null,
    @SerialName("containerExtension") val containerExtensionCamel: String? = null,
    val extension: String? = null,
    val ext: String? = null,
    @SerialName("direct_source") val directSource: String? = null,
    @SerialName("directSource") val directSourceCamel: String? = null,
    @SerialName("direct_url") val directUrlSnake: String? = null,
    @SerialName("directUrl") val directUrlCamel: String? = null,
    val source: String? = null,
    @SerialName("stream_url") val streamUrl: String? = null,
    @SerialName("streamUrl") val streamUrlCamel: String? = null,
    @SerialName("play_url") val playUrl: String? = null,
    @SerialName("playUrl") val playUrlCamel: String? = null,
    @SerialName("video_url") val videoUrl: String? = null,
    @SerialName("videoUrl") val videoUrlCamel: String? = null,
    @SerialName("episode_url") val episodeUrl: String? = null,
    @SerialName("episodeUrl") val episodeUrlCamel: String? = null,
    val url: String? = null,
    val link: String? = null,
)

/**
 * start and end stay as the raw strings the server sent; nothing here parses them into times.
 */
@Serializable
data class EpgProgram(
    val title: String? = null,
    val start: String? = null,
    val end: String? = null,
)

/** Synopsis fields under the names that VOD info and TMDB answers use. */
@Serializable
data class TmdbInfo(
    val overview: String? = null,
    val description: String? = null,
    val descricao: String? = null,
    @SerialName("descrição") val descricaoAccent: String? = null,
    val plot: String? = null,
    val synopsis: String? = null,
    val sinopse: String? = null,
    val storyline: String? = null,
)

/**
 * A body without success reads as a failed start; code and qr_url stay null unless the server
 * supplies them.
 */
@Serializable
data class QrLoginStartResponse(
    val success: Boolean = false,
    val code: String? = null,
    @SerialName("qr_url") val qrUrl: String? = null,
    val message: String? = null,
)

/**
 * A body without an epg key decodes to an empty program list.
 */
@Serializable
data class EpgResponse(val epg: List<EpgProgram> = emptyList())

/**
 * Episodes are grouped under the string keys of a JSON object; a missing episodes key yields an
 * empty map.
 */
@Serializable
data class SeriesInfoResponse(val episodes: Map<String, List<Episode>> = emptyMap())

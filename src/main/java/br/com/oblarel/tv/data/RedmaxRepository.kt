/*
 * Wraps the service's public JSON API. Each public method names a path, builds a JSON body when it
 * posts, and decodes the reply into its type through the shared get, post and call helpers. Every
 * Xtream body carries the session's server id, username and password. The network work runs on the
 * IO dispatcher, so these suspend methods can be called from the main thread.
 */
package br.com.oblarel.tv.data

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

/**
 * The service's API under /api/public/; the Xtream calls go through its proxy. Every call throws on
 * a network error or an HTTP status outside 2xx.
 */
class RedmaxRepository {
    /**
     * Unknown reply keys are ignored, so extra server fields do not break decoding, and null
     * values are left out of encoded bodies, so for example a null categoryId is not sent.
     */
    private val json = Json { ignoreUnknownKeys = true; explicitNulls = false }

    suspend fun config(): PublicConfig = get("config")

    suspend fun featured(): List<FeaturedContent> = get("featured")

    suspend fun login(username: String, password: String): LoginResponse =
        post("login", json.encodeToString(mapOf("username" to username, "password" to password)))

    suspend fun qrLoginStart(): QrLoginStartResponse = post("qr-login/start", "{}")

    suspend fun qrLoginStatus(code: String): QrLoginStatusResponse = get("qr-login/status?code=${encode(code)}")

    suspend fun categories(section: Section, session: Session): List<Category> =
        post("xtream/${section.path}/categories", json.encodeToString(request(session)))

    /**
     * Library lists ask for 500 items per call by default, while the other Xtream bodies use the
     * default of 24.
     */
    suspend fun items(section: Section, session: Session, categoryId: String?, limit: Int = 500): List<MediaItemDto> =
        post("xtream/${section.path}/items", json.encodeToString(request(session, categoryId, limit)))

    suspend fun epg(session: Session, streamId: Int): EpgResponse =
        post("xtream/epg", json.encodeToString(EpgRequest(session.dns.id, session.username, session.password, streamId)))

    suspend fun seriesEpisodes(session: Session, seriesId: Int): SeriesInfoResponse =
        post("xtream/series-info?series_id=$seriesId", json.encodeToString(request(session)))

    suspend fun vodInfo(session: Session, movieId: Int): TmdbInfo =
        post("xtream/vod-info?vod_id=$movieId", json.encodeToString(request(session)))

    suspend fun movieInfo(title: String): TmdbInfo = get("tmdb/movie?title=${encode(title)}")

    suspend fun seriesInfo(title: String): TmdbInfo = get("tmdb/series?title=${encode(title)}")

    /**
     * The path follows the enum name, so Section.Movies calls xtream/movies/categories and
     * xtream/movies/items.
     */
    private val Section.path get() = name.lowercase()

    /**
     * limit fills two slots of XtreamRequest; what each slot means is defined by that class.
     */
    private fun request(session: Session, categoryId: String? = null, limit: Int = 24) =
        XtreamRequest(session.dns.id, session.username, session.password, categoryId, limit, limit)

    /**
     * Query values are URL-encoded as UTF-8, so codes and titles with spaces or accents reach the
     * server intact. The numeric ids are put into their paths without encoding.
     */
    private fun encode(value: String) = URLEncoder.encode(value, Charsets.UTF_8.name())

    private suspend inline fun <reified T> get(path: String): T = json.decodeFromString(call(path, null))

    private suspend inline fun <reified T> post(path: String, body: String): T = json.decodeFromString(call(path, body))

    private suspend fun call(path: String, body: String?): String = withContext(Dispatchers.IO) {
        val connection = URL("${RedmaxUrls.apiBase}/api/public/$path").openConnection() as HttpURLConnection
        try {
            // The connection waits up to 15 seconds to connect and up to 30 seconds for each read.
            connection.connectTimeout = 15_000
            connection.readTimeout = 30_000
            connection.setRequestProperty("Accept", "application/json")
            // A body switches the request to POST with a JSON content type; with a null body the
            // request stays a GET.
            if (body != null) {
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                connection.outputStream.use { it.write(body.toByteArray()) }
            }
            val code = connection.responseCode
            // Error replies are read from errorStream so that their text goes into the exception;
            // a missing stream yields an empty string.
            val stream = if (code in 200..299) connection.inputStream else connection.errorStream
            val text = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
            if (code !in 200..299) throw IllegalStateException("HTTP $code: $text")
            text
        } finally {
            // disconnect runs in finally, so it happens on success, on an HTTP error and on an
            // exception alike.
            connection.disconnect()
        }
    }
}

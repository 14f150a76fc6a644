/*
 * Rewrites stream and image addresses into absolute URLs. Both public functions first pass input
 * through clean, which turns blank or placeholder text into null. Root-relative paths are resolved
 * against apiBase, and chosen absolute addresses are wrapped in the API proxy endpoints with the
 * original URL encoded as a query value.
 */
package br.com.oblarel.tv.data

import java.net.URLEncoder
import java.nio.charset.StandardCharsets

object RedmaxUrls {
    // The system property "redmax.api" points the app at another server, such as the stand-in.
    internal val apiBase = System.getProperty("redmax.api", "https://api.streamapp.example/").trimEnd('/')

    /**
     * A rejected input comes back unchanged rather than as null. Branch order matters because
     * specific prefixes must match before the generic https and http cases.
     */
    fun stream(rawUrl: String): String {
        val url = rawUrl.clean() ?: return rawUrl
        return when {
            // Already proxied URLs are returned as they are, so they are never wrapped twice.
            url.contains("/api/public/stream?url=") -> url
            url.startsWith("/api/public/stream") -> absolute(url)
            url.startsWith("/") -> absolute(url)
            // Legacy play paths point straight at the provider host
            url.startsWith("https://play.streamapp.example/xtream/provider", ignoreCase = true) ->
                url.replaceFirst(
                    "https://play.streamapp.example/xtream/provider",
                    "https://tv.provider.example",
                    ignoreCase = true
                )
            url.startsWith("http://play.streamapp.example/xtream/provider", ignoreCase = true) ->
                url.replaceFirst(
                    "http://play.streamapp.example/xtream/provider",
                    "https://tv.provider.example",
                    ignoreCase = true
                )
            // Other https addresses pass through untouched. The provider rewrites above must come
            // first or this branch would catch them.
            url.startsWith("https://", ignoreCase = true) -> url
            // This host is upgraded to https in place instead of being proxied, because this case
            // sits before the generic http one.
            url.startsWith("http://tv.provider.example", ignoreCase = true) ->
                url.replaceFirst("http://", "https://", ignoreCase = true)
            // Other plain http streams go through the API proxy
            url.startsWith("http://", ignoreCase = true) -> absolute("/api/public/stream?url=${encode(url)}")
            else -> url
        }
    }

    /**
     * Unlike stream, a rejected input yields null, and both http and https addresses go through
     * the image proxy.
     */
    fun image(rawUrl: String?): String? {
        val url = rawUrl.clean() ?: return null
        return when {
            url.contains("/api/public/image?url=") -> url
            url.startsWith("/api/public/image") -> absolute(url)
            url.startsWith("/") -> absolute(url)
            url.startsWith("http://", ignoreCase = true) || url.startsWith("https://", ignoreCase = true) ->
                absolute("/api/public/image?url=${encode(url)}")
            else -> url
        }
    }

    private fun absolute(path: String): String {
        // Leading slashes are dropped, so "/a" and "a" both become apiBase + "/a".
        val clean = path.trimStart('/')
        return "$apiBase/$clean"
    }

    private fun encode(value: String): String =
        URLEncoder.encode(value, StandardCharsets.UTF_8.toString())

    private fun String?.clean(): String? {
        val value = this?.trim().orEmpty()
        if (value.isBlank()) return null
        if (value.equals("none", ignoreCase = true)) return null
        if (value.equals("null", ignoreCase = true)) return null
        if (value.equals("undefined", ignoreCase = true)) return null
        if (value.endsWith("none", ignoreCase = true)) return null
        if (value.endsWith("null", ignoreCase = true)) return null
        if (value.endsWith("undefined", ignoreCase = true)) return null
        return value
    }
}

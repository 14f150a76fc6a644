package br.com.oblarel.tv.ui

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import br.com.oblarel.tv.data.DnsServer
import br.com.oblarel.tv.data.MediaItemDto
import br.com.oblarel.tv.data.Section
import br.com.oblarel.tv.data.Session
import java.text.Normalizer
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

class RedmaxViewModel(application: Application) : AndroidViewModel(application) {
    private val preferences = application.getSharedPreferences("redmax_tv", Context.MODE_PRIVATE)

    private val _state = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = _state

    private val sectionAllCache = mutableMapOf<Section, List<MediaItemDto>>()
    private val recentItemCache = mutableMapOf<String, TypedItem>()

    fun toggleFavorite(section: Section, item: MediaItemDto) {
        val key = mediaKey(section, item)
        val next = _state.value.favoriteKeys.toMutableSet().apply {
            if (!add(key)) remove(key)
        }.toSet()
        preferences.edit().putStringSet("favorites", next).apply()
        _state.update { it.copy(favoriteKeys = next) }
        if (_state.value.libraryMode == LibraryMode.Favorites) {
            selectLibraryMode(LibraryMode.Favorites)
        }
    }

    fun isFavorite(section: Section, item: MediaItemDto): Boolean =
        mediaKey(section, item) in _state.value.favoriteKeys

    private fun recordRecent(section: Section, item: MediaItemDto) {
        val canonicalKey = mediaKey(section, item)
        recentItemCache[canonicalKey] = TypedItem(section, item)
        val recents = (listOf(canonicalKey) + _state.value.recentKeys.filterNot { it == canonicalKey })
            .take(60)
        preferences.edit()
            .putString("recent", recents.joinToString(","))
            .apply()
        saveRecentItems(recents)
        _state.update {
            val liveItems = sectionAllCache[Section.Live].orEmpty()
            val movieItems = sectionAllCache[Section.Movies].orEmpty()
            val seriesItems = sectionAllCache[Section.Series].orEmpty()
            it.copy(
                recentKeys = recents,
                homeContinue = buildHomeContinue(recents, liveItems, movieItems, seriesItems)
            )
        }
    }

    private fun buildHomeContinue(
        recentKeys: List<String>,
        live: List<MediaItemDto>,
        movies: List<MediaItemDto>,
        series: List<MediaItemDto>
    ): List<TypedItem> {
        val indexed = buildMap<String, TypedItem> {
            putAll(recentItemCache)
            live.forEach { put(mediaKey(Section.Live, it), TypedItem(Section.Live, it)) }
            movies.forEach { put(mediaKey(Section.Movies, it), TypedItem(Section.Movies, it)) }
            series.forEach { put(mediaKey(Section.Series, it), TypedItem(Section.Series, it)) }
        }
        return recentKeys.mapNotNull(indexed::get).take(8)
    }

    private fun itemsInRecentOrder(
        section: Section,
        items: List<MediaItemDto>,
        recentKeys: List<String>
    ): List<MediaItemDto> {
        val indexed = items.associateBy { mediaKey(section, it) }
        return recentKeys.mapNotNull(indexed::get)
    }

    private fun normalizeSearch(value: String): String {
        val normalized = Normalizer.normalize(value, Normalizer.Form.NFD)
            .replace(Regex("\\p{Mn}+"), "")
            .lowercase(Locale.ROOT)
        return normalized.replace(Regex("[^a-z0-9]+"), " ").trim()
    }

    private fun restoreSession(): Session? {
        val username = preferences.getString("session_username", null)?.takeIf(String::isNotBlank) ?: return null
        val password = preferences.getString("session_password", null)?.takeIf(String::isNotBlank) ?: return null
        val dnsUrl = preferences.getString("session_dns_url", null)?.takeIf(String::isNotBlank) ?: return null
        return Session(
            username = username,
            password = password,
            dns = DnsServer(
                id = preferences.getInt("session_dns_id", 0),
                name = preferences.getString("session_dns_name", "Online") ?: "Online",
                url = dnsUrl,
                primary = preferences.getBoolean("session_dns_primary", false)
            )
        )
    }

    private fun restoreRecentItems(): List<TypedItem> {
        val raw = preferences.getString("recent_items", null).orEmpty()
        if (raw.isBlank()) return emptyList()
        return runCatching {
            Json.decodeFromString(ListSerializer(RecentSnapshot.serializer()), raw)
                .map { TypedItem(it.section, it.item) }
        }.getOrDefault(emptyList())
    }

    private fun cacheKey(section: Section) = "cache_${section.name.lowercase(Locale.ROOT)}"

    private fun clearLargeSectionCaches() {
        preferences.edit().apply {
            LIBRARY_SECTIONS.forEach { section -> remove(cacheKey(section)) }
        }.apply()
    }

    private fun homeCacheKey(section: Section) = "home_cache_${section.name.lowercase(Locale.ROOT)}"

    private fun restoreHomeCache(section: Section): List<MediaItemDto> {
        val raw = preferences.getString(homeCacheKey(section), null).orEmpty()
        if (raw.isBlank()) return emptyList()
        return runCatching {
            Json.decodeFromString(SectionCacheSnapshot.serializer(), raw).items
        }.getOrDefault(emptyList())
    }

    private fun saveHomeCache(section: Section, items: List<MediaItemDto>) {
        preferences.edit()
            .putString(
                homeCacheKey(section),
                Json.encodeToString(
                    SectionCacheSnapshot.serializer(),
                    SectionCacheSnapshot(items = items.take(12))
                )
            )
            .apply()
    }

    private fun loadingTextFor(section: Section): String = when (section) {
        Section.Live -> "Preparando canais..."
        Section.Movies -> "Preparando filmes..."
        Section.Series -> "Preparando series..."
        else -> "Preparando informacoes..."
    }

    private fun saveRecentItems(recentKeys: List<String>) {
        val snapshots = recentKeys.mapNotNull { key ->
            recentItemCache[key]?.let { RecentSnapshot(it.section, it.item) }
        }
        preferences.edit()
            .putString(
                "recent_items",
                Json.encodeToString(ListSerializer(RecentSnapshot.serializer()), snapshots)
            )
            .apply()
    }

    private fun saveSession(session: Session) {
        preferences.edit()
            .putString("session_username", session.username)
            .putString("session_password", session.password)
            .putInt("session_dns_id", session.dns.id)
            .putString("session_dns_name", session.dns.name)
            .putString("session_dns_url", session.dns.url)
            .putBoolean("session_dns_primary", session.dns.primary)
            .apply()
    }

    private fun clearSavedSession() {
        preferences.edit()
            .remove("session_username")
            .remove("session_password")
            .remove("session_dns_id")
            .remove("session_dns_name")
            .remove("session_dns_url")
            .remove("session_dns_primary")
            .apply()
    }

    companion object {
        private val LIBRARY_SECTIONS = setOf(Section.Live, Section.Movies, Section.Series)
    }
}

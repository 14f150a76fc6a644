package br.com.oblarel.tv.ui

import android.app.Application
import android.content.SharedPreferences
import android.widget.Toast
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import br.com.oblarel.tv.data.Episode
import br.com.oblarel.tv.data.MediaItemDto
import br.com.oblarel.tv.data.RedmaxRepository
import br.com.oblarel.tv.data.Section
import br.com.oblarel.tv.data.Session
import java.net.URLEncoder
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class RedmaxViewModel(application: Application) : AndroidViewModel(application) {
    private lateinit var preferences: SharedPreferences
    private lateinit var repository: RedmaxRepository
    private val sectionAllCache = mutableMapOf<Section, List<MediaItemDto>>()
    private lateinit var recentItemCache: MutableMap<String, TypedItem>

    private lateinit var _state: MutableStateFlow<UiState>
    val state: StateFlow<UiState> get() = _state.asStateFlow()

    private var searchJob: Job? = null
    private fun getSeriesStreamId(item: MediaItemDto): Int? = item.seriesId ?: item.seriesIdCamel ?: item.streamId ?: item.streamIdCamel ?: item.id
    // An id of zero or below counts as missing.
    private fun getPlayableId(item: Episode): Int? = item.id.takeIf { it > 0 } ?: item.episodeId ?: item.episodeIdCamel ?: item.streamId ?: item.streamIdCamel
    private fun getPlayExtension(item: MediaItemDto): String? = item.containerExtension ?: item.containerExtensionCamel ?: item.extension ?: item.ext
    private fun getPlayExtension(item: Episode): String? = item.containerExtension ?: item.containerExtensionCamel ?: item.extension ?: item.ext
    // First candidate field that holds an http(s) URL.
    private fun getDirectUrl(item: MediaItemDto): String? = listOf(item.directSource, item.directSourceCamel, item.directUrlSnake, item.directUrlCamel, item.source, item.streamUrl, item.streamUrlCamel, item.playUrl, item.playUrlCamel, item.videoUrl, item.videoUrlCamel, item.movieUrl, item.movieUrlCamel, item.vodUrl, item.vodUrlCamel, item.url, item.link).firstOrNull { value -> value?.startsWith("http", ignoreCase = true) == true }
    private fun getDirectUrl(item: Episode): String? = listOf(item.directSource, item.directSourceCamel, item.directUrlSnake, item.directUrlCamel, item.source, item.streamUrl, item.streamUrlCamel, item.playUrl, item.playUrlCamel, item.videoUrl, item.videoUrlCamel, item.episodeUrl, item.episodeUrlCamel, item.url, item.link).firstOrNull { value -> value?.startsWith("http", ignoreCase = true) == true }

    private fun vodUrl(session: Session, mediaType: String, id: Int, extension: String?, encodeCredentials: Boolean): String {
        val base = session.dns.url.trimEnd('/')
        val username = if (encodeCredentials) encodePath(session.username) else session.username
        val password = if (encodeCredentials) encodePath(session.password) else session.password
        // With mediaType "movie", id 7 and extension "mp4", this gives base/movie/user/pass/7.mp4.
        // A null extension adds no dot.
        return "$base/$mediaType/$username/$password/$id${extension?.let { ".$it" }.orEmpty()}"
    }
    /**
     * URLEncoder uses form encoding, which turns spaces into "+". A literal "+" is already encoded
     * as %2B, so this replace only changes spaces, making them %20 for use in a path.
     */
    private fun encodePath(value: String): String = URLEncoder.encode(value, Charsets.UTF_8.name()).replace("+", "%20")
    private fun showToast(message: String) {
        Toast.makeText(getApplication<Application>(), message, Toast.LENGTH_LONG).show()
    }
    /**
     * The requested extension is tried first. distinct() stops "m3u8" or "ts" from being tried
     * twice.
     */
    private fun liveFallbackUrls(session: Session, streamId: Int, requestedExtension: String): List<String> =
        listOf(requestedExtension, "m3u8", "ts")
            .distinct()
            .map { extension -> "${session.dns.url}/live/${session.username}/${session.password}/$streamId.$extension" }
    /**
     * " .MP4 " becomes "mp4". Null, blank or "." gives null.
     */
    private fun cleanExtension(extension: String?): String? = extension
        ?.trim()
        ?.removePrefix(".")
        ?.lowercase()
        ?.takeIf { it.isNotBlank() }
    fun closePlayer() {
        val playback = state.value.playback
        _state.update {
            val closingSection = playback?.section ?: it.activeSection
            val playbackSection = playback?.section
            it.copy(
                playback = null,
                activeSection = closingSection,
                mediaCast = emptyList(),
                restoreFocusKey = if (playbackSection == Section.Live) null else playback?.focusKey ?: it.restoreFocusKey,
                showLiveChannelPanel = playbackSection == Section.Live
            )
        }
    }
    fun playNextLiveChannel() = playAdjacentLiveChannel(1)
    fun playPreviousLiveChannel() = playAdjacentLiveChannel(-1)

    // Steps through the live channel list, wrapping around at both ends.
    private fun playAdjacentLiveChannel(direction: Int) {
        val playback = state.value.playback ?: return
        val currentStreamId = playback.liveStreamId ?: return
        // The visible list is used only while Live is the active section and it is not empty;
        // otherwise the cached full Live list is used.
        val currentItems = state.value.items
            .takeIf { state.value.activeSection == Section.Live && it.isNotEmpty() }
            ?: sectionAllCache[Section.Live]
            .orEmpty()
        if (currentItems.isEmpty()) return

        // A stream that is missing from the list counts as index 0, so next plays index 1 and
        // previous plays the last entry.
        val currentIndex = currentItems
            .indexOfFirst { it.streamId == currentStreamId }
            .takeIf { index -> index >= 0 }
            ?: 0
        // The wrap must also work for direction -1, so a plain remainder is not used; floorMod
        // keeps the index inside 0 until size.
        val nextIndex = floorMod(currentIndex + direction, currentItems.size)
        val nextChannel = currentItems[nextIndex]
        // A neighbour without a streamId ends the step, and nothing is recorded as recent.
        val nextStreamId = nextChannel.streamId ?: return
        recordRecent(Section.Live, nextChannel)
        playLive(nextStreamId, nextChannel.displayTitle)
    }

    fun search(query: String) {
        val sourceSection = state.value.activeSection
        // Outside library sections the call is ignored, and the query and mode stay unchanged.
        if (sourceSection !in LIBRARY_SECTIONS) return
        _state.update {
            it.copy(
                searchQuery = query,
                libraryMode = LibraryMode.Search
            )
        }
        // Each keystroke starts a new search, so the earlier job is cancelled first.
        searchJob?.cancel()
        searchJob = viewModelScope.launch {
            runSearch(query, sourceSection)
        }
    }

    fun appendSearch(value: String) = search(state.value.searchQuery + value)
    fun removeSearchCharacter() = search(state.value.searchQuery.dropLast(1))
    fun clearSearch() = search("")
    fun clearLocalData() {
        preferences.edit().remove("favorites").remove("recent").remove("recent_items").apply()
        recentItemCache.clear()
        _state.update { it.copy(recentItems = emptyList(), favorites = emptySet(), recent = emptyList()) }
    }

    fun testConnection() {
        viewModelScope.launch {
            _state.update { it.copy(authenticating = true, error = null) }
            runCatching {
                repository.config()
                // Without a session only the config is checked, and a null result still counts as
                // success.
                val session = state.value.session ?: return@runCatching null
                repository.categories(Section.Live, session)
            }.onSuccess {
                _state.update {
                    it.copy(
                        authenticating = false,
                        error = null
                    )
                }
                if (state.value.activeSection == Section.Home) loadHomeContent()
            }.onFailure { error ->
                _state.update {
                    it.copy(
                        authenticating = false,
                        error = error.message ?: "Falha no teste"
                    )
                }
            }
        }
    }

}

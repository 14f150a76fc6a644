package br.com.oblarel.tv.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import br.com.oblarel.tv.data.Episode
import br.com.oblarel.tv.data.MediaItemDto
import br.com.oblarel.tv.data.RedmaxRepository
import br.com.oblarel.tv.data.RedmaxUrls
import br.com.oblarel.tv.data.Section
import br.com.oblarel.tv.data.Session
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class RedmaxViewModel(application: Application) : AndroidViewModel(application) {
    private val repository = RedmaxRepository(application)
    private val _state = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = _state

    // *** PLAY / MODAL ***
    fun playFromDetails() {
        val details = state.value.details ?: return
        when (details.section) {
            Section.Movies -> {
                recordRecent(details.section, details.item)
                details.item.movieStreamId?.let {
                    playMovie(it, details.item.displayTitle, details.item.playExtension, details.item.directUrl)
                }
            }
            Section.Series -> {
                // Takes the first playable episode across all seasons, in the map's iteration
                // order.
                val first = details.episodes.values.flatten().firstOrNull { it.playableId != null }
                if (first != null) {
                    recordRecent(details.section, details.item)
                    first.playableId?.let {
                        playEpisode(it, first.title ?: "Episodio ${first.episodeNum ?: ""}", first.playExtension, first.directUrl)
                    }
                    return
                }
                // No playable episode loaded yet: fetch the episode list, then play the first playable one.
                viewModelScope.launch {
                    val session = state.value.session ?: return@launch
                    val seriesId = details.item.seriesStreamId ?: return@launch
                    // A failed fetch becomes an empty map, and the next line then returns without
                    // changing state.
                    val episodes = runCatching { repository.seriesEpisodes(session, seriesId).episodes }.getOrDefault(emptyMap())
                    val firstEpisode = episodes.values.flatten().firstOrNull { it.playableId != null } ?: return@launch
                    // The fetched episodes are stored only if details is still open. Playback
                    // starts either way.
                    _state.update { it.copy(details = it.details?.copy(episodes = episodes)) }
                    firstEpisode.playableId?.let { id ->
                        playEpisode(id, firstEpisode.title ?: "Episodio ${firstEpisode.episodeNum ?: ""}",
                            firstEpisode.playExtension, firstEpisode.directUrl)
                    }
                }
            }
            else -> Unit
        }
    }

    fun playEpisode(episodeId: Int, title: String, extension: String?, directSource: String? = null) {
        val session = state.value.session ?: return
        // Recorded before the state update, which sets details to null.
        state.value.details?.let { recordRecent(Section.Series, it.item) }

        var assignedUrl: String? = null
        // A direct source is used only when it starts with "http", ignoring case. Otherwise the
        // URL is built from the session.
        if (!directSource.isNullOrBlank() && directSource.startsWith("http", true)) {
            assignedUrl = RedmaxUrls.stream(directSource)
        }

        _state.update { current ->
            current.copy(
                details = null,
                playback = PlaybackState(
                    title = title,
                    url = assignedUrl ?: RedmaxUrls.stream(
                        vodUrl(
                            session,
                            "series",
                            episodeId,
                            cleanExtension(extension) ?: "mp4",
                            encodeCredentials = false
                        )
                    ),
                    section = Section.Series,
                    focusKey = state.value.details?.let { mediaKey(Section.Series, it.item) } ?: state.value.focusedItem?.let { mediaKey(Section.Series, it) } ?: "Series:$episodeId",
                    fallbackUrls = vodFallbackUrls(session, "series", episodeId, extension, assignedUrl)
                )
            )
        }
    }

    fun playLive(streamId: Int, title: String) {
        val session = state.value.session ?: return
        val preferredLiveFormat = state.value.config.content.liveStreamFormat.lowercase()
        // Only "hls" or "m3u8" select m3u8. Any other value, including empty, falls back to ts.
        val liveExtension = if (preferredLiveFormat == "hls" || preferredLiveFormat == "m3u8") "m3u8" else "ts"
        _state.update {
            it.copy(
                playback = PlaybackState(
                    title = title,
                    url = "${session.dns.url}/live/${session.username}/${session.password}/$streamId.$liveExtension",
                    section = Section.Live,
                    focusKey = state.value.focusedItem?.let { mediaKey(Section.Live, it) } ?: "Live:$streamId",
                    streamId = streamId,
                    fallbackUrls = liveFallbackUrls(
                        session = session,
                        streamId = streamId,
                        preferredExtension = liveExtension
                    )
                )
            )
        }
        // EPG loads after playback is set, so playback does not wait on it. Errors give an empty
        // list, and only the first two entries are kept.
        viewModelScope.launch {
            val epg = runCatching { repository.epg(session, streamId).epg.take(2) }.getOrDefault(emptyList())
            _state.update { it.copy(epg = epg) }
        }
    }

    private fun playMovie(movieId: Int, title: String, extension: String?, directSource: String? = null) {
        val session = state.value.session ?: return

        var assignedUrl: String? = null
        if (!directSource.isNullOrBlank() && directSource.startsWith("http", true)) {
            assignedUrl = RedmaxUrls.stream(directSource)
        }

        // The focus key is computed before the update because the update clears details.
        val focusPrefix = state.value.details?.let { mediaKey(Section.Movies, it.item) } ?: state.value.focusedItem?.let { mediaKey(Section.Movies, it) } ?: "Movies:$movieId"
        _state.update { current ->
            current.copy(
                details = null,
                playback = PlaybackState(
                    title = title,
                    url = assignedUrl ?: RedmaxUrls.stream(
                        vodUrl(
                            session,
                            "movie",
                            movieId,
                            cleanExtension(extension) ?: "mp4",
                            encodeCredentials = false
                        )
                    ),
                    section = Section.Movies,
                    focusKey = focusPrefix,
                    fallbackUrls = vodFallbackUrls(session, "movie", movieId, extension, assignedUrl)
                )
            )
        }
    }

    private fun vodFallbackUrls(session: Session, type: String, id: Int, preferredExtension: String?, directUrl: String? = null): List<String> {
        val preferred = cleanExtension(preferredExtension)
        // The preferred extension goes first so it is tried before the fixed list. Duplicates such
        // as a preferred "mp4" are removed by distinct().
        val extensions = listOfNotNull(preferred) + listOf("mp4", "mkv", "avi", "ts", "m3u8")
        // Each extension yields four URLs: plain and encoded credentials, with and without the
        // extension. The extensionless pair repeats for every extension, so the distinct at the
        // return collapses it. For preferred "mkv" the extensions are mkv, mp4, avi, ts, m3u8,
        // which gives 20 URLs and at most 12 after dedupe.
        val generatedUrls = extensions.distinct().flatMap { extension ->
            listOf(
                RedmaxUrls.stream(vodUrl(session, type, id, extension, encodeCredentials = false)),
                RedmaxUrls.stream(vodUrl(session, type, id, extension, encodeCredentials = true)),
                RedmaxUrls.stream(vodUrl(session, type, id, null, encodeCredentials = false)),
                RedmaxUrls.stream(vodUrl(session, type, id, null, encodeCredentials = true))
            )
        }

        // The direct URL stays first, and distinct() keeps the first occurrence, so the player
        // tries the source URL before any generated one.
        return (listOfNotNull(directUrl) + generatedUrls).distinct()
    }

    fun playEpisodeItem(episode: Episode) {
        val playableId = episode.playableId
        // Without a playable ID there is nothing to build a URL from, so the user gets a toast
        // instead.
        if (playableId == null) {
            showToast("Episodio sem ID de reproducao.")
            return
        }
        playEpisode(playableId, episode.title ?: "Episodio ${episode.episodeNum ?: ""}", episode.playExtension, episode.directUrl)
    }

    val MediaItemDto.movieStreamId: Int?
        get() = streamId ?: streamIdCamel ?: movieId ?: movieIdCamel ?: vodId ?: vodIdCamel ?: id

    companion object
}

package br.com.oblarel.tv.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import br.com.oblarel.tv.data.Category
import br.com.oblarel.tv.data.FeaturedContent
import br.com.oblarel.tv.data.MediaItemDto
import br.com.oblarel.tv.data.RedmaxRepository
import br.com.oblarel.tv.data.Section
import br.com.oblarel.tv.data.Session
import br.com.oblarel.tv.data.TmdbInfo
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class RedmaxViewModel(application: Application) : AndroidViewModel(application) {
    private val repository = RedmaxRepository(application)
    private val _state = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = _state.asStateFlow()
    private val sectionAllCache = mutableMapOf<Section, List<MediaItemDto>>()

    companion object

    private fun resolveFeaturedCategoryId(
        featured: FeaturedContent,
        categories: List<Category>
    ): String? {
        val fallbackCategoryIds = featured.fallbackCategoryIds
        val existingCategoryIds = categories.mapTo(mutableSetOf()) { it.id }
        // Resolution order is the category matching the featured content, then the first fallback
        // id that exists in the list, then the first fallback id even if absent. The result is
        // null only when nothing matches and the fallback list is empty.
        return categories.firstOrNull { it.matchesFeatured(featured) }?.id
            ?: fallbackCategoryIds.firstOrNull { it in existingCategoryIds }
            ?: fallbackCategoryIds.firstOrNull()
    }

    fun openDetails(section: Section, item: MediaItemDto) {
        if (section == Section.Live) {
            recordRecent(section, item)
            // A live item is recorded as recent even without a stream id, but then nothing plays.
            val streamId = item.streamId ?: return
            playLive(streamId, item.displayTitle)
            return
        }
        // Related items come from the section's cached list, without the opened item.
        // The restore key lets focus return to the opened card once the details close.
        val alreadyLoaded = sectionAllCache[section].orEmpty()
        val sameGenre = alreadyLoaded
            .filterNot { mediaKey(section, it) == mediaKey(section, item) }
            .take(16)
        _state.update {
            it.copy(
                details = DetailsState(section, item, related = sameGenre),
                restoreFocusKey = mediaKey(section, item)
            )
        }
        viewModelScope.launch {
            val tmdb = movieInfoWithFallback(
                item.title,
                _state.value.activePlaylist,
                item.streamId ?: item.seriesId
            )
            // The lookup may finish after the details were closed or another item opened, so the
            // result is applied only if the same item is still shown.
            _state.update { current ->
                if (current.details?.item == item) {
                    current.copy(details = current.details?.copy(tmdb = tmdb))
                } else {
                    current
                }
            }
            val seasons = if (section == Section.Series && item.seriesId != null) {
                repository.seriesSeasons(_state.value.activePlaylist, item.seriesId)
                    .onFailure { error ->
                        _state.update { current ->
                            current.copy(error = "Erro ao olhar temporadas: ${error.message}")
                        }
                    }
                    .getOrDefault(emptyList())
            } else {
                emptyList()
            }
            // Same guard as above, because the season request can outlast the details it was
            // started for.
            _state.update { current ->
                if (current.details?.item == item) {
                    // The first returned season starts selected. With no seasons,
                    // seriesDetailsState is cleared.
                    val selectedSeason = seasons.firstOrNull()?.number
                    current.copy(
                        details = current.details?.copy(
                            showSeasons = seasons
                        ),
                        seriesDetailsState = selectedSeason?.let { seasonNo ->
                            SeriesDetailsState(seasons, seasonNo)
                        }
                    )
                } else current
            }
        }
    }

    /**
     * Tries the provider's VOD info first, then each title candidate, and returns the
     * first result with a synopsis. Otherwise returns the first result found, or the
     * VOD info when no candidate gave anything. Failed lookups count as no result.
     */
    private suspend fun movieInfoWithFallback(
        title: String,
        session: Session?,
        movieId: Int?
    ): TmdbInfo? {
        if (session != null && movieId != null) {
            val vodInfo = runCatching { repository.vodInfo(session, movieId) }.getOrNull()
            if (vodInfo != null && vodInfo.hasSynopsis) return vodInfo
        }
        var fallback: TmdbInfo? = null
        for (candidate in titleCandidates(title)) {
            val info = runCatching { repository.movieInfo(candidate) }.getOrNull() ?: continue
            if (info.hasSynopsis) return info
            if (fallback == null) fallback = info
        }
        // The VOD info is requested again when no title candidate returned anything. Its earlier
        // answer lacked a synopsis or failed, but it is still better than nothing.
        if (fallback == null && session != null && movieId != null) {
            return runCatching { repository.vodInfo(session, movieId) }.getOrNull()
        }
        return fallback
    }

    private val TmdbInfo.hasSynopsis: Boolean
        get() = listOf(
            overview,
            description,
            descricao,
            descricaoAccent,
            plot,
            synopsis,
            sinopse,
            storyline
        ).any {
            // The literal strings "null" and "none" count as a missing synopsis.
            !it.isNullOrBlank() && !it.equals("null", ignoreCase = true) &&
                !it.equals("none", ignoreCase = true)
        }

    private fun titleCandidates(title: String): List<String> {
        val cleanTitle = title
            .replace(Regex("\\(\\d{4}\\)"), " ")
            .replace(Regex("\\[\\d{4}\\]"), " ")
            .replace(Regex("\\b\\d{4}\\b"), " ")
            .replace(Regex("\\s+"), " ")
            .trim()
        // For example, "Matrix (1999)" gives ["Matrix (1999)", "Matrix"]. distinct() keeps a title
        // without a year from being looked up twice.
        return listOf(title.trim(), cleanTitle).filter { it.isNotBlank() }.distinct()
    }

    fun closeDetails() {
        // Read before the update, so closing returns to the section and card of the details just
        // closed.
        val details = state.value.details
        _state.update {
            it.copy(
                details = null,
                activeSection = details?.section ?: it.activeSection,
                restoreFocusKey = details?.let { current -> mediaKey(current.section, current.item) }
                    ?: it.restoreFocusKey
            )
        }
    }

}

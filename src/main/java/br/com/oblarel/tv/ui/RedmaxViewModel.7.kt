package br.com.oblarel.tv.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import br.com.oblarel.tv.data.FeaturedContent
import br.com.oblarel.tv.data.MediaItemDto
import br.com.oblarel.tv.data.RedmaxRepository
import br.com.oblarel.tv.data.Section
import br.com.oblarel.tv.data.Session
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

// Excerpt: this file shows part of RedmaxViewModel. It covers loading more library
// items, starting playback of a media item, and opening featured content.
// Members used here and declared elsewhere in the class:
//   private fun resolveFeaturedCategoryId(featured: FeaturedContent, categories: List<Category>): String?
//   fun openDetails(section: Section, item: MediaItemDto)
//   fun playLive(streamId: Int, title: String)
//   val MediaItemDto.movieStreamId: Int?
//   val MediaItemDto.seriesStreamId: Int?
//   private fun showToast(message: String)
//   private fun recordRecent(section: Section, item: MediaItemDto)
//   private fun itemsInRecentOrder(section: Section, items: List<MediaItemDto>, recentKeys: List<String>): List<MediaItemDto>
class RedmaxViewModel(application: Application) : AndroidViewModel(application) {
    private val repository = RedmaxRepository()

    private val _state = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = _state

    private val sectionAllCache = mutableMapOf<Section, List<MediaItemDto>>()

    fun loadMoreItems() {
        val current = state.value
        val session = current.session ?: return
        val section = current.activeSection
        if (section !in LIBRARY_SECTIONS || current.loading || current.loadingMoreItems || !current.hasMoreItems) {
            return
        }
        // Only the All and Category lists page, so other library modes such as Recent are left
        // unchanged.
        if (current.libraryMode !in listOf(LibraryMode.All, LibraryMode.Category)) return

        val categoryId = current.selectedCategoryId
        // Each call re-requests the whole list with a limit 18 larger instead of fetching only the
        // next page, so the result replaces the current items. For example, 18 becomes 36.
        val nextLimit = current.itemLimit + 18
        viewModelScope.launch {
            _state.update { it.copy(loadingMoreItems = true) }
            runCatching {
                repository.items(section, session, categoryId, nextLimit)
            }.onSuccess { loaded ->
                val distinct = loaded.distinctBy { mediaKey(section, it) }
                // An empty result never overwrites the cache or the shown items, so a blank
                // response keeps the previous list.
                if (distinct.isNotEmpty()) sectionAllCache[section] = distinct
                _state.update {
                    it.copy(
                        loadingMoreItems = false,
                        items = distinct.ifEmpty { it.items },
                        itemLimit = nextLimit,
                        hasMoreItems = distinct.size >= nextLimit && distinct.size > it.items.size
                    )
                }
            }.onFailure {
                // Any failure turns paging off until something else sets hasMoreItems again.
                _state.update { it.copy(loadingMoreItems = false, hasMoreItems = false) }
            }
        }
    }


    fun playMediaItem(section: Section, item: MediaItemDto) {
        val current = state.value
        // Tapping a movie or series from Home switches the screen to that section's Recent list
        // before opening it.
        if (current.activeSection == Section.Home && section in setOf(Section.Movies, Section.Series)) {
            recordRecent(section, item)
            // The tapped item goes first so it is in the list even with an empty cache, and
            // distinctBy keeps this copy over a cached duplicate.
            val source = listOf(item) + (sectionAllCache[section] ?: emptyList())
            // recentKeys is read from state again after recordRecent, not from the earlier
            // snapshot.
            val orderedRecents = itemsInRecentOrder(section, source.distinctBy { mediaKey(section, it) }, state.value.recentKeys)
            _state.update {
                it.copy(
                    activeSection = section,
                    selectedCategoryId = null,
                    libraryMode = LibraryMode.Recent,
                    items = orderedRecents,
                    selectedItem = item,
                    selectedItemKey = mediaKey(section, item)
                )
            }
        }
        when (section) {
            Section.Live -> {
                recordRecent(section, item)
                item.streamId?.let { playLive(it, getDisplayTitle(item)) }
            }
            Section.Movies -> {
                if (item.movieStreamId != null) openDetails(Section.Movies, item)
                else { showToast("Filme sem ID de reproducao."); return }
            }
            Section.Series -> {
                if (item.seriesStreamId != null) openDetails(Section.Series, item)
                else { showToast("Serie sem ID de reproducao."); return }
            }
            else -> openDetails(section, item)
        }
    }

    fun openFeatured(featured: FeaturedContent) {
        when (featured.contentType) {
            "movie" -> {
                // A missing or non-numeric id means nothing opens for movies and series. An
                // unmatched contentType also does nothing.
                val streamId = featured.streamId?.toIntOrNull()
                if (streamId != null) {
                    openDetails(
                        Section.Movies,
                        MediaItemDto(streamId = streamId, streamIcon = featured.imageUrl, name = featured.title)
                    )
                }
            }
            "series" -> {
                val seriesId = featured.streamId?.toIntOrNull()
                if (seriesId != null) {
                    openDetails(
                        Section.Series,
                        MediaItemDto(seriesId = seriesId, cover = featured.imageUrl, name = featured.title)
                    )
                }
            }
            "live", "football" -> {
                val streamId = featured.streamId?.toIntOrNull()
                if (streamId != null) {
                    val liveItem = MediaItemDto(streamId = streamId, streamIcon = featured.imageUrl, name = getDisplayTitle(featured))
                    recordRecent(Section.Live, liveItem)
                    playLive(streamId, getDisplayTitle(featured))
                } else {
                    // Live or football entries without a numeric stream id fall back to opening a
                    // live category.
                    openLiveCategory(featured)
                }
            }
        }
    }

    private fun openLiveCategory(featured: FeaturedContent) {
        val session = state.value.session ?: return
        // The first fallback id is shown right away, before the categories load, and is replaced
        // by the resolved id or null.
        _state.update {
            it.copy(
                loading = true,
                activeSection = Section.Live,
                libraryMode = LibraryMode.Category,
                items = emptyList(),
                selectedCategoryId = getFallbackCategoryIds(featured).firstOrNull(),
                searchQuery = ""
            )
        }
        viewModelScope.launch {
            // A failed categories request counts as no categories, so the screen still leaves its
            // loading state.
            val categories = runCatching { repository.categories(Section.Live, session) }.getOrDefault(emptyList())
            val categoryId = resolveFeaturedCategoryId(featured, categories)
            if (categoryId == null) {
                _state.update {
                    it.copy(
                        loading = false,
                        activeSection = Section.Live,
                        categories = categories,
                        selectedCategoryId = null,
                        items = emptyList()
                    )
                }
                return@launch
            }
            // The first load uses 18, the same step loadMoreItems adds. A failure shows an empty
            // list.
            val items = runCatching { repository.items(Section.Live, session, categoryId, 18) }.getOrDefault(emptyList())
            _state.update {
                it.copy(
                    loading = false,
                    activeSection = Section.Live,
                    categories = categories,
                    selectedCategoryId = categoryId,
                    libraryMode = LibraryMode.Category,
                    items = items,
                    selectedItem = items.firstOrNull()
                )
            }
        }
    }

    companion object {
        // Sections whose library list is loaded in pages.
        private val LIBRARY_SECTIONS = setOf(Section.Live, Section.Movies, Section.Series)
    }
}

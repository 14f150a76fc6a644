package br.com.oblarel.tv.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import br.com.oblarel.tv.data.MediaItemDto
import br.com.oblarel.tv.data.RedmaxRepository
import br.com.oblarel.tv.data.Section
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class RedmaxViewModel(application: Application) : AndroidViewModel(application) {
    private val repository = RedmaxRepository()

    private val _state = MutableStateFlow(UiState())

    val state: StateFlow<UiState> = _state

    private val sectionAllCache = mutableMapOf<Section, List<MediaItemDto>>()
    private var previewEpgJob: Job? = null

    fun selectCategory(section: Section, categoryId: String) {
        // Without a session nothing is loaded and the state is left as it is.
        val session = _state.value.session ?: return
        // Current items stay visible while the category page loads.
        _state.update {
            it.copy(
                isLoading = false,
                loadingMessage = null,
                selectedCategoryId = categoryId,
                libraryMode = LibraryMode.Category,
                items = it.items,
                isLoadingItems = true,
                focusedItem = null,
                searchQuery = "",
                showDetails = false
            )
        }
        viewModelScope.launch {
            runCatching { repository.items(section, session, categoryId, 18) }
                .onSuccess { items ->
                    _state.update {
                        it.copy(
                            isLoading = false,
                            loadingMessage = null,
                            items = items,
                            nextPage = 18,
                            hasMore = items.size >= 18,
                            isLoadingItems = false,
                            focusedItem = items.firstOrNull(),
                            showDetails = false
                        )
                    }
                }
                .onFailure { error ->
                    _state.update {
                        it.copy(isLoading = false, loadingMessage = null, errorMessage = error.message)
                    }
                }
        }
    }

    fun selectLibraryMode(mode: LibraryMode) {
        val section = _state.value.activeSection
        if (section !in LIBRARY_SECTIONS) return
        // Search keeps the current items and waits for a query.
        if (mode == LibraryMode.Search) {
            _state.update {
                it.copy(
                    selectedCategoryId = null,
                    libraryMode = mode,
                    focusedItem = null,
                    searchQuery = "",
                    searchResults = emptyList()
                )
            }
            return
        }
        // Favorites and Recent are built from the cached full list for this section, so with no
        // cache they come out empty.
        val all = sectionAllCache[section].orEmpty()
        val filtered = when (mode) {
            LibraryMode.Favorites -> all.filter { mediaKey(section, it) in _state.value.favoriteKeys }
            LibraryMode.Recent -> itemsInRecentOrder(section, all, _state.value.recentKeys)
            else -> all
        }
        _state.update {
            it.copy(
                selectedCategoryId = null,
                libraryMode = mode,
                items = filtered,
                focusedItem = filtered.firstOrNull(),
                searchQuery = "",
                searchResults = emptyList()
            )
        }
    }

    fun focusItem(item: MediaItemDto) {
        _state.update {
            // The old channel's preview is cleared only when a different Live stream gains focus,
            // so refocusing the same stream keeps it.
            val clearPreview = it.activeSection == Section.Live &&
                it.focusedItem?.streamId != item.streamId
            it.copy(
                focusedItem = item,
                previewEpg = if (clearPreview) emptyList() else it.previewEpg,
                showDetails = false
            )
        }
    }

    fun loadPreviewEpg(item: MediaItemDto) {
        if (_state.value.focusedItem?.streamId != item.streamId) return
        if (_state.value.activeSection != Section.Live) return
        val session = _state.value.session ?: return
        val id = item.streamId ?: return
        // Only the newest preview request may finish; rapid focus changes cancel the previous
        // fetch.
        previewEpgJob?.cancel()
        previewEpgJob = viewModelScope.launch {
            // A failed request shows an empty preview rather than an error. Only the first two
            // programmes are kept.
            val programmes = runCatching { repository.epg(session, id).epg.take(2) }
                .getOrDefault(emptyList())
            // Focus may have moved while the request ran, so a late result for an earlier channel
            // is dropped instead of overwriting the preview.
            if (_state.value.focusedItem?.streamId == id) {
                _state.update { it.copy(previewEpg = programmes) }
            }
        }
    }

    fun clearRestoreFocus() {
        _state.update { it.copy(restoreFocus = null) }
    }

    fun clearRestoreCategoryFocus() {
        _state.update { it.copy(restoreCategoryFocus = false) }
    }

    companion object {
        private val LIBRARY_SECTIONS = setOf(Section.Live, Section.Movies, Section.Series)
    }
}

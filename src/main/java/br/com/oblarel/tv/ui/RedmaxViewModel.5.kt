package br.com.oblarel.tv.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import br.com.oblarel.tv.data.Category
import br.com.oblarel.tv.data.MediaItemDto
import br.com.oblarel.tv.data.RedmaxRepository
import br.com.oblarel.tv.data.Section
import br.com.oblarel.tv.data.Session
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class RedmaxViewModel(application: Application) : AndroidViewModel(application) {
    private val repository = RedmaxRepository(AppContainer.api())
    private val _state = MutableStateFlow(UiState(showSplash = AppContainer.token() == null))
    private val recentItemCache = mutableMapOf<String, TypedItem>()
    private val sectionAllCache = mutableMapOf<Section, List<MediaItemDto>>()
    val state: StateFlow<UiState> = _state

    companion object {
        private const val LIBRARY_PAGE_SIZE = 18
        private const val DIRECT_ITEM_LIMIT = 500
    }

    private fun loadLibrary(section: Section) {
        val session = state.value.session ?: return
        viewModelScope.launch {
            _state.update {
                it.copy(
                    showSplash = false,
                    errorMessage = null,
                    selectedSeriesDetail = null,
                    isLoading = true,
                )
            }

            val categories = runCatching { repository.categories(section, session) }.getOrDefault(emptyList())
            // Live never preselects a category and always opens in All mode.
            val initialCategoryId = categories.firstOrNull()?.id?.takeIf { section != Section.Live }
            val initialLibraryMode = when {
                section == Section.Live -> LibraryMode.All
                initialCategoryId != null -> LibraryMode.Category
                else -> LibraryMode.All
            }
            // Clears the previous section's items before fetching, so stale items are not shown
            // while loading.
            _state.update {
                it.copy(
                    showSplash = false,
                    errorMessage = null,
                    selectedMainNav = section,
                    categories = categories,
                    selectedCategoryId = initialCategoryId,
                    selectedLibraryMode = initialLibraryMode,
                    libraryItems = emptyList(),
                    visibleLibraryLimit = LIBRARY_PAGE_SIZE,
                    libraryHasMore = false,
                    isLoading = true,
                    selectedMediaItem = null,
                    isLibraryLoadingMore = false,
                )
            }
            val allItems = runCatching {
                repository.items(section, session, initialCategoryId, LIBRARY_PAGE_SIZE)
            }.getOrDefault(emptyList()).distinctBy { mediaKey(section, it) }

            // An empty or failed result is not cached, so loadAllItems will fetch again.
            if (allItems.isNotEmpty()) {
                sectionAllCache[section] = allItems
            }

            allItems.forEach { item ->
                val key = mediaKey(section, item)
                // Only items already in recentKeys are cached.
                if (key in state.value.recentKeys) {
                    recentItemCache[key] = TypedItem(section, item)
                }
            }

            // A full page (18 items) sets libraryHasMore; 17 or fewer means no further page.
            _state.update {
                it.copy(
                    showSplash = false,
                    errorMessage = null,
                    selectedMainNav = section,
                    categories = categories,
                    selectedCategoryId = initialCategoryId,
                    selectedLibraryMode = initialLibraryMode,
                    isLoading = false,
                    libraryItems = allItems,
                    visibleLibraryLimit = LIBRARY_PAGE_SIZE,
                    libraryHasMore = allItems.size >= LIBRARY_PAGE_SIZE,
                    selectedMediaItem = allItems.firstOrNull(),
                    isLibraryLoadingMore = false,
                )
            }
        }
    }

    // A complete direct listing is used as is; otherwise items are also gathered category by category.
    private suspend fun loadAllItems(
        section: Section,
        session: Session,
        knownCategories: List<Category> = emptyList(),
        ignoreCache: Boolean = false,
    ): List<MediaItemDto> {
        if (!ignoreCache) {
            // Only non-empty lists are ever cached, so an empty entry falls through to a fresh
            // fetch; ignoreCache skips the cache entirely.
            sectionAllCache[section]?.takeIf { it.isNotEmpty() }?.let { return it }
        }
        val direct = runCatching { repository.items(section, session, null) }.getOrDefault(emptyList())
        // A direct listing under DIRECT_ITEM_LIMIT counts as complete. An empty one, or one of 500
        // or more, is treated as possibly truncated, so categories are fetched too.
        if (direct.isNotEmpty() && direct.size < DIRECT_ITEM_LIMIT) {
            return direct.distinctBy { mediaKey(section, it) }
        }

        val categories = knownCategories.ifEmpty {
            runCatching { repository.categories(section, session) }.getOrDefault(emptyList())
        }

        // Each category fetch turns its own failure into an empty list, so one failing category
        // neither cancels the others nor fails the scope.
        val byCategory = coroutineScope {
            categories.map { category ->
                async {
                    runCatching { repository.items(section, session, category.id) }.getOrDefault(emptyList())
                }
            }.awaitAll().flatten()
        }

        // distinctBy keeps the first occurrence, so direct entries win over category copies with
        // the same key.
        return (direct + byCategory).distinctBy { mediaKey(section, it) }
    }

}

package br.com.oblarel.tv.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import br.com.oblarel.tv.data.MediaItemDto
import br.com.oblarel.tv.data.RedmaxRepository
import br.com.oblarel.tv.data.Section
import br.com.oblarel.tv.data.Session
import br.com.oblarel.tv.data.isReviewUser
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class RedmaxViewModel(application: Application) : AndroidViewModel(application) {
    private val repository = RedmaxRepository()
    private val preferences = application.getSharedPreferences("redmax_native", 0)
    private val _state = MutableStateFlow(
        UiState(
            loading = true,
            login = preferences.getString("login", "usuario_demo") ?: "usuario_demo",
            recentKeys = preferences.getString("recents", "")
                ?.split("\n")
                ?.filter { it.isNotBlank() }
                ?.take(6)
                .orEmpty(),
        )
    )
    val state: StateFlow<UiState> = _state
    private val sectionAllCache = mutableMapOf<Section, List<MediaItemDto>>()
    private var homeJob: Job? = null

    companion object

    fun refreshHome() {
        if (_state.value.session?.isReviewUser() == true) return
        viewModelScope.launch {
            val currentSession = _state.value.session ?: return@launch
            // Caches are cleared first, so the loadQuickItems calls below must hit the repository.
            sectionAllCache.clear()
            clearLargeSectionCaches()
            preferences.edit()
                .remove(homeCacheKey(Section.Movies))
                .remove(homeCacheKey(Section.Series))
                .apply()
            _state.update {
                it.copy(
                    loading = true,
                    loadingOverlay = "Atualizando listas de canais, filmes e series...",
                    error = null,
                    categories = emptyList(),
                    items = emptyList(),
                    hasMoreItems = false,
                    activeCategoryId = null,
                )
            }
            // The three sections load at the same time, so the wait is the slowest one, not the
            // sum.
            val liveDeferred = async { loadQuickItems(Section.Live, currentSession) }
            val moviesDeferred = async { loadQuickItems(Section.Movies, currentSession) }
            val seriesDeferred = async { loadQuickItems(Section.Series, currentSession) }
            val homeLive = liveDeferred.await()
            val homeMovies = moviesDeferred.await()
            val homeSeries = seriesDeferred.await()
            // Empty results are not persisted, so a failed section leaves no stored home cache.
            if (homeMovies.isNotEmpty()) saveHomeCache(Section.Movies, homeMovies)
            if (homeSeries.isNotEmpty()) saveHomeCache(Section.Series, homeSeries)
            _state.update { current ->
                current.copy(
                    loading = false,
                    loadingOverlay = null,
                    homeLoading = false,
                    homeMovies = homeMovies.take(12),
                    homeSeries = homeSeries.take(12),
                    homeContinue = buildHomeContinue(current.recentKeys, homeLive, homeMovies, homeSeries),
                )
            }
        }
    }

    private fun loadHomeContent(showOverlay: Boolean = false) {
        val snapshot = state.value
        val session = snapshot.session ?: return
        if (session.isReviewUser()) return
        // The previous load is cancelled so an older, slower result cannot overwrite a newer one.
        homeJob?.cancel()
        homeJob = viewModelScope.launch {
            if (showOverlay) _state.update { it.copy(homeLoading = true) }
            val liveDeferred = async { loadQuickItems(Section.Live, session) }
            val moviesDeferred = async { loadQuickItems(Section.Movies, session) }
            val seriesDeferred = async { loadQuickItems(Section.Series, session) }
            val homeLive = liveDeferred.await()
            val homeMovies = moviesDeferred.await()
            val homeSeries = seriesDeferred.await()
            _state.update { current ->
                current.copy(
                    homeLoading = false,
                    homeMovies = homeMovies,
                    homeSeries = homeSeries,
                    homeContinue = buildHomeContinue(current.recentKeys, homeLive, homeMovies, homeSeries),
                )
            }
        }
    }

    // First 12 items of the section's first category; reuses the full section cache when filled.
    private suspend fun loadQuickItems(section: Section, session: Session): List<MediaItemDto> {
        // A non-empty section cache skips the network. An empty entry counts as missing, so the
        // section is fetched again.
        sectionAllCache[section]?.takeIf { it.isNotEmpty() }?.let { return it.take(12) }
        // Only the first category is used. No categories, or a failed call, gives an empty home
        // row instead of an error.
        val category = runCatching { repository.categories(section, session).firstOrNull() }
            .getOrNull()
            ?: return emptyList()
        // A failed fetch becomes an empty list. Duplicates by mediaKey are dropped, keeping the
        // first one.
        val items = runCatching { repository.items(section, session, category.id, 12) }
            .getOrDefault(emptyList())
            .distinctBy { mediaKey(section, it) }
        // Only non-empty results are cached, so a failed load never blocks a later retry.
        if (items.isNotEmpty()) sectionAllCache[section] = items
        return items.take(12)
    }
}

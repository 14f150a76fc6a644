/*
 * Refreshes the home screen's movie and series rows. Cached rows are shown first, then both
 * sections are fetched at the same time, saved to cache and published. An optional overlay
 * coroutine rotates loading messages during the fetch. sectionAllCache holds the full lists that
 * buildHomeContinue reads to rebuild the continue row.
 */
package br.com.oblarel.tv.ui

import br.com.oblarel.tv.data.Section
import br.com.oblarel.tv.data.Session
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

internal suspend fun RedmaxViewModel.loadHomeContentBody(scope: CoroutineScope, showOverlay: Boolean, session: Session) {
    val overlayJob = if (showOverlay) scope.launch { rotateHomeMessages(this@loadHomeContentBody) } else null
    // With no overlay, loading keeps its current value and is not forced to true. The continue row
    // is rebuilt here from the lists cached so far.
    _state.update { it.copy(
        loading = showOverlay || it.loading,
        loadingMessage = if (showOverlay) "Atualizando destaques, filmes, series e jogos..." else it.loadingMessage,
        homeContinue = buildHomeContinue(it.recentKeys, sectionAllCache[Section.Live].orEmpty(), sectionAllCache[Section.Movies].orEmpty(), sectionAllCache[Section.Series].orEmpty()),
        homeContentLoading = true,
    ) }
    val cfg = state.value.config.content
    // A cached list is used only when its section is enabled and the list is not empty. Rows show
    // at most 12 items, so 40 cached movies give a row of the first 12.
    val cachedMovies = restoreHomeCache(Section.Movies).takeIf { cfg.showMovies && it.isNotEmpty() }
    if (cachedMovies != null) {
        sectionAllCache[Section.Movies] = cachedMovies
        _state.update { it.copy(homeMovies = cachedMovies.take(12)) }
    }
    val cachedSeries = restoreHomeCache(Section.Series).takeIf { cfg.showSeries && it.isNotEmpty() }
    if (cachedSeries != null) {
        sectionAllCache[Section.Series] = cachedSeries
        _state.update { it.copy(homeSeries = cachedSeries.take(12)) }
    }
    val moviesDeferred = scope.async { loadHomeMovies(this@loadHomeContentBody, cfg.showMovies, session) }
    val seriesDeferred = scope.async { loadHomeSeries(this@loadHomeContentBody, cfg.showSeries, session) }
    // Both asyncs start before either await, so the movie and series loads overlap.
    val movies = moviesDeferred.await()
    val series = seriesDeferred.await()
    overlayJob?.cancel()
    // An empty result leaves the cache and stored copy untouched. The state update below still
    // sets the row to that empty list.
    if (movies.isNotEmpty()) {
        sectionAllCache[Section.Movies] = movies
        saveHomeCache(Section.Movies, movies)
    }
    if (series.isNotEmpty()) {
        sectionAllCache[Section.Series] = series
        saveHomeCache(Section.Series, series)
    }
    _state.update {
        it.copy(
            loading = false,
            loadingMessage = null,
            homeContentLoading = false,
            homeMovies = movies.take(12),
            homeSeries = series.take(12),
            homeContinue = buildHomeContinue(it.recentKeys, sectionAllCache[Section.Live].orEmpty(), movies, series),
        )
    }
}

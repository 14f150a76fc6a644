/*
 * Adds lookup results to open details: movies get one lookup with fallback, series get info and
 * episodes fetched concurrently, and other sections get nothing.
 */
package br.com.oblarel.tv.ui

import br.com.oblarel.tv.data.MediaItemDto
import br.com.oblarel.tv.data.Section
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.update

suspend fun CoroutineScope.loadDetails(model: RedmaxViewModel, item: MediaItemDto, section: Section) {
    val cleanName = item.displayTitle
    when (section) {
        Section.Movies -> {
            val session = model.state.value.session
            // The with block supplies the view model as receiver, which the movieStreamId
            // extension needs.
            val streamId = with(model) { item.movieStreamId }
            val tmdb = model.movieInfoWithFallback(cleanName, session, streamId)
            // If the details were closed meanwhile, state.details is null and the fetched result
            // is dropped.
            model._state.update { state ->
                state.copy(
                    details = state.details?.copy(
                        tmdb = tmdb
                    )
                )
            }
        }

        Section.Series -> {
            // Both lookups start together in this scope, so the wait lasts as long as the slower
            // one, not the sum of both.
            val tmdbTask = async { model.tmdbInfoOf(cleanName) }
            val episodeTask = async { model.seriesEpisodesOf(item) }
            // Both results are awaited only while details are still open.
            model._state.update { state ->
                state.copy(
                    details = state.details?.copy(
                        tmdb = tmdbTask.await(),
                        episodes = episodeTask.await()
                    )
                )
            }
        }

        else -> Unit
    }
}

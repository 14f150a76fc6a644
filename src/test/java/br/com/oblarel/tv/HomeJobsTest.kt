/*
 * Drives the home flow through the real view model and composed UI, using the AppTest helpers
 * launch, signIn, waitFor, state and model. The tests check the home shelves and their cache, the
 * continue-watching list, and how featured items lead to details, playback or a live category. A
 * new RedmaxViewModel built from model.getApplication() acts as a restart, so each check across a
 * restart reads only what the first model saved.
 */
package br.com.oblarel.tv

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import br.com.oblarel.tv.data.Section
import br.com.oblarel.tv.ui.LibraryMode
import br.com.oblarel.tv.ui.RedmaxViewModel
import br.com.oblarel.tv.ui.displayTitle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class HomeJobsTest : AppTest() {
    @Test
    fun homeShowsFeaturedMoviesAndSeriesRowsAndKeepsThemForTheNextStart() {
        launch()
        val messages = mutableSetOf<String>()
        // The loading message can change several times before waitFor looks at it, so a collector
        // on the immediate main dispatcher records every message it sees; either of the two texts
        // passes.
        val watcher = CoroutineScope(Dispatchers.Main.immediate).launch { model.state.collect { it.loadingMessage?.let(messages::add) } }
        model.login("maria", "senha123")
        waitFor { state.homeSeries.isNotEmpty() && !state.loading }
        watcher.cancel()
        assertTrue(messages.toString(), "Atualizando destaques, filmes, series e jogos..." in messages || "Preparando sua Home..." in messages)
        assertEquals(12, state.homeMovies.size)
        assertEquals(listOf("Sintonia", "Cidade Invisível"), state.homeSeries.map { it.displayTitle })
        compose.onNodeWithText("Flamengo x Palmeiras").assertIsDisplayed()
        compose.onNodeWithText("Ação Total").assertIsDisplayed()
        // The saved home cache must equal the list on screen, which is what the restarted model
        // below depends on.
        assertEquals(state.homeMovies, model.restoreHomeCache(Section.Movies))

        val restarted = RedmaxViewModel(model.getApplication())
        waitFor { restarted.state.value.homeMovies.isNotEmpty() }
        assertEquals(state.homeMovies, restarted.state.value.homeMovies)
    }

    @Test
    fun continueWatchingListsRecentItemsNewestFirstAtMostEightAcrossRestarts() {
        launch()
        signIn()
        val movies = state.homeMovies.take(9)
        // Each open, play and close cycle adds one recent entry. Nine items show that the shelf
        // stops at eight, while recentKeys keeps all nine, newest first.
        movies.forEach {
            model.openDetails(Section.Movies, it)
            model.playFromDetails()
            model.closePlayer()
        }
        assertEquals(movies.reversed().take(8), state.homeContinue.map { it.item })
        assertEquals(movies.reversed().map { "Movies:${it.streamId}" }, state.recentKeys)

        val restarted = RedmaxViewModel(model.getApplication())
        waitFor { restarted.state.value.homeContinue.isNotEmpty() && !restarted.state.value.loading }
        assertEquals(movies.reversed().take(8), restarted.state.value.homeContinue.map { it.item })
    }

    @Test
    fun refreshFetchesTheListsAgainAndReplacesTheCaches() {
        launch()
        signIn()
        val fresh = state.homeMovies
        val stale = fresh.take(2)
        // Both the in-memory cache and the saved cache are set to a two-item list, so the refresh
        // can be seen replacing both.
        model.sectionAllCache[Section.Movies] = stale
        model.saveHomeCache(Section.Movies, stale)
        compose.onNodeWithText("Atualizar").performClick()
        waitFor { !state.loading }
        assertEquals(fresh, state.homeMovies)
        assertEquals(fresh, model.restoreHomeCache(Section.Movies))
        assertEquals(fresh, model.sectionAllCache[Section.Movies])

        // With movies hidden the answer is empty, and the cache and its saved copy stay.
        model._state.update { it.copy(config = it.config.copy(content = it.config.content.copy(showMovies = false))) }
        // With showMovies off, a load must empty the movie shelf without touching either cache.
        model.loadHomeContent()
        waitFor { !state.homeContentLoading }
        assertEquals(emptyList<Any>(), state.homeMovies)
        assertEquals(fresh, model.restoreHomeCache(Section.Movies))
        assertEquals(fresh, model.sectionAllCache[Section.Movies])
    }

    @Test
    fun openingFeaturedItemsOpensDetailsPlaysLiveOrOpensTheLiveCategory() {
        launch()
        signIn()
        // The featured list is destructured in order as movie, series, live channel and football
        // entry, so it must hold at least four items.
        val (movie, series, live, football) = state.featured
        model.openFeatured(movie)
        assertEquals(Section.Movies to 201, state.details?.let { it.section to it.item.streamId })
        waitFor { state.details?.tmdb != null }
        model.closeDetails()
        model.openFeatured(series)
        waitFor { state.details?.episodes?.isNotEmpty() == true }
        assertEquals(Section.Series, state.details?.section)
        model.closeDetails()

        model.openFeatured(live)
        // A live featured item plays at once, without details, and becomes the newest recent key.
        assertEquals(102, state.playback?.liveStreamId)
        assertEquals("Live:102", state.recentKeys.first())
        model.closePlayer()

        // No stream id: the channel "Premiere" matches the category "Premiere PPV".
        model.openFeatured(football)
        waitFor { !state.loading }
        assertEquals(Section.Live, state.activeSection)
        assertEquals(LibraryMode.Category, state.libraryMode)
        assertEquals("12", state.selectedCategoryId)
        assertEquals(listOf("Premiere Clubes"), state.items.map { it.displayTitle })
    }
}

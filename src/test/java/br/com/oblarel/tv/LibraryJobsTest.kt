/*
 * Checks the library screens through the same view model and UI. The tests cover the category and
 * first page each section opens with, paging inside a category, favourites and recents kept across
 * a new view model, and search through the on-screen keyboard. They also cover the live programme
 * preview and the ordering and failure handling of loadAllItemsByCategory. open and StandIn come
 * from the shared test code.
 */
package br.com.oblarel.tv

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertWidthIsEqualTo
import androidx.compose.ui.test.getUnclippedBoundsInRoot
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.unit.dp
import br.com.oblarel.tv.data.Category
import br.com.oblarel.tv.data.Section
import br.com.oblarel.tv.ui.LibraryMode
import br.com.oblarel.tv.ui.RedmaxViewModel
import br.com.oblarel.tv.ui.displayTitle
import br.com.oblarel.tv.ui.loadAllItemsByCategory
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class LibraryJobsTest : AppTest() {
    @Test
    fun librariesOpenWithTheirCategoriesAndFirstPage() {
        launch()
        signIn()
        compose.onNodeWithText("Ao vivo").performClick()
        waitFor { !state.loading && state.items.isNotEmpty() }
        // Live opens in All mode with no category, while Movies and Series open straight into
        // their first category.
        assertEquals(LibraryMode.All to null, state.libraryMode to state.selectedCategoryId)
        assertEquals(listOf("SporTV", "Jornal 24h", "Premiere Clubes", "ESPN"), state.items.map { it.displayTitle })
        compose.onNodeWithText("Notícias").assertIsDisplayed()
        open(Section.Movies)
        assertEquals(LibraryMode.Category to "20", state.libraryMode to state.selectedCategoryId)
        assertEquals(18, state.items.size)
        // Every card of a row shows whole beside the menu on the 960 dp screen.
        state.items.take(6).forEach { compose.onNodeWithContentDescription(it.displayTitle).assertWidthIsEqualTo(140.dp) }
        open(Section.Series)
        assertEquals("30", state.selectedCategoryId)
        assertEquals(2, state.items.size)
    }

    @Test
    fun pickingACategoryAndLoadingMoreGrowTheListUntilAPageComesBackShort() {
        launch()
        signIn()
        open(Section.Movies)
        // Category 21 returns two items, fewer than a page, so hasMoreItems turns false; category
        // 20 fills its page and keeps it true.
        model.selectCategory(Section.Movies, "21")
        waitFor { !state.loadingMoreItems }
        assertEquals(listOf("Minha Mãe é uma Peça", "Se Eu Fosse Você"), state.items.map { it.displayTitle })
        assertFalse(state.hasMoreItems)
        model.selectCategory(Section.Movies, "20")
        waitFor { !state.loadingMoreItems }
        assertTrue(state.hasMoreItems)
        model.loadMoreItems()
        // One press of load more brings itemLimit to 36, and the 22 items returned, fewer than 36,
        // end the paging.
        waitFor { !state.loadingMoreItems && state.itemLimit == 36 }
        assertEquals(22, state.items.size)
        assertFalse(state.hasMoreItems)
    }

    @Test
    fun favouritesAndRecentsComeFromTheWholeSectionAndOutliveARestart() {
        launch()
        signIn()
        open(Section.Movies)
        // Favourites and recents are picked from the whole section cache of 24 items, not only
        // from the page on screen.
        val all = model.sectionAllCache[Section.Movies]!!
        assertEquals(24, all.size)
        val (comedy, other) = all.last() to all.first()
        model.toggleFavorite(Section.Movies, comedy)
        model.selectLibraryMode(LibraryMode.Favorites)
        assertEquals(listOf(comedy), state.items)
        // Only the All and Category lists page.
        assertTrue(state.hasMoreItems)
        // hasMoreItems is still true from the earlier page, yet the button is absent because the
        // screen also checks the mode.
        compose.onNodeWithText("Carregar mais").assertDoesNotExist()
        model.toggleFavorite(Section.Movies, comedy)
        assertEquals(emptyList<Any>(), state.items)
        model.toggleFavorite(Section.Movies, comedy)
        // Playing comedy and then other puts other first, since recents are kept newest first.
        listOf(comedy, other).forEach { model.openDetails(Section.Movies, it); model.playFromDetails(); model.closePlayer() }
        model.selectLibraryMode(LibraryMode.Recent)
        assertEquals(listOf(other, comedy), state.items)

        // Only a fresh model's state is read, so these favourites and recents must have come back
        // from storage.
        val restarted = RedmaxViewModel(model.getApplication()).state.value
        assertEquals(setOf("Movies:231"), restarted.favoriteKeys)
        assertEquals(listOf("Movies:201", "Movies:231"), restarted.recentKeys)
    }

    @Test
    fun searchTypesDeletesAndClearsIgnoringAccentsAndCase() {
        launch()
        signIn()
        open(Section.Movies)
        compose.onNodeWithText("Buscar").performClick()
        "ACAO".forEach { compose.onNodeWithText(it.toString()).performClick() }
        // The keyboard sends lowercase characters and accents are ignored, so the query acao finds
        // Ação Total.
        waitFor { state.searchResults.isNotEmpty() }
        assertEquals("acao", state.searchQuery)
        assertEquals(listOf("Ação Total"), state.searchResults.map { it.item.displayTitle })
        compose.onNodeWithText("Apagar").performClick()
        assertEquals("aca", state.searchQuery)
        compose.onNodeWithText("Limpar").performClick()
        // idle(300) lets any pending search work finish before the emptied query and results are
        // checked.
        idle(300)
        assertEquals("" to emptyList<Any>(), state.searchQuery to state.searchResults)
        // The example shows normalizeSearch trimming, lowercasing, dropping accents and removing
        // punctuation.
        assertEquals("joao e maria", model.normalizeSearch("  João e MARIA! "))
    }

    @Test
    fun focusingALiveChannelShowsItsNextTwoProgrammesAndDropsLateAnswers() {
        launch()
        signIn()
        open(Section.Live)
        // The first two live items are taken in list order; the first test lists them as SporTV
        // and Jornal 24h.
        val (sportv, news) = state.items
        model.focusItem(sportv)
        model.loadPreviewEpg(sportv)
        waitFor { state.previewEpg.isNotEmpty() }
        assertEquals(listOf("Futebol ao vivo", "Resenha"), state.previewEpg.map { it.title })
        compose.onNodeWithText("20:00 Futebol ao vivo").assertIsDisplayed()
        // The preview stands above the channels' rows, where it is seen while they have focus.
        val preview = compose.onNodeWithText("A seguir").getUnclippedBoundsInRoot().top
        assertTrue(preview < compose.onNodeWithContentDescription("SporTV").getUnclippedBoundsInRoot().top)

        // Focus moves to news and its preview load starts, then focus returns to SporTV before the
        // answer arrives. The preview must stay empty, because the late answer for news is dropped
        // and no load is started again for SporTV.
        model.focusItem(news)
        model.loadPreviewEpg(news)
        model.focusItem(sportv)
        idle(1_000)
        assertEquals(emptyList<Any>(), state.previewEpg)
    }

    @Test
    fun gatheringBySectionCategoriesKeepsOrderAndTurnsFailuresIntoNoItems() = runBlocking {
        launch()
        signIn()
        val session = state.session!!
        // Category 21 is listed twice, yet each item appears once in the result: 230 and 231 come
        // first, then 201 to 222, following the category order.
        val categories = listOf(Category("21", "Comédia"), Category("20", "Ação"), Category("21", "Comédia"))
        val items = loadAllItemsByCategory(categories, model, Section.Movies, session)
        assertEquals(listOf(230, 231) + (201..222), items.map { it.streamId })
        // Inside StandIn.down the same call must return an empty list rather than throw.
        StandIn.down {
            assertEquals(emptyList<Any>(), runBlocking { loadAllItemsByCategory(categories, model, Section.Movies, session) })
        }
    }
}

/*
 * Runs the sign-in lifecycle through MainActivity and RedmaxViewModel against the local server
 * started by StandIn. It covers the first load, password and QR sign-in, failed sign-ins, a
 * restricted account, sign-out versus clearing local data, and the connection test. Tests drive
 * the model or click labelled Compose nodes, then wait with waitFor for state to settle.
 * StandIn.down stops the server around a block to cause network failures and starts it again on
 * the same port afterwards. Session, favourites and recents persist in shared preferences, which
 * AppTest clears after each test.
 */
package br.com.oblarel.tv

import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import br.com.oblarel.tv.data.Section
import br.com.oblarel.tv.ui.RedmaxViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class SessionJobsTest : AppTest() {
    /**
     * Collects every text of a semantics node and its descendants in depth-first order; it is used
     * only to print what the first screen shows.
     */
    private fun texts(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + node.children.flatMap(::texts)

    /** The start: config and featured load and the sign-in screen shows (README's start command). */
    @Test
    fun start() {
        launch()
        assertEquals("Red Plus TV", state.config.app.name)
        // Featured content is loaded before sign-in, in the server's order.
        assertEquals(listOf("Matrix (1999)", "Sintonia", "Jornal 24h", "Flamengo x Palmeiras"), state.featured.map { it.title })
        compose.onNodeWithText("Entrar").assertIsDisplayed()
        println("First screen: " + texts(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode()).joinToString(" | "))
    }

    @Test
    fun signInWithPasswordOpensHomeAndTheSessionIsRestoredOnTheNextStart() {
        launch()
        // Index 0 picks the first node carrying that label, since more than one node can hold the
        // same text.
        compose.onAllNodesWithText("Usuario")[0].performTextInput("maria")
        compose.onAllNodesWithText("Senha")[0].performTextInput("senha123")
        compose.onNodeWithText("Entrar").performClick()
        waitFor { state.homeMovies.isNotEmpty() && !state.loading }
        assertEquals(Section.Home, state.activeSection)
        compose.onNodeWithText("Destaques").assertIsDisplayed()
        // Sign-in stores the username and the DNS URL in preferences, and the second launch reads
        // them back.
        assertEquals("maria", preferences.getString("session_username", null))
        assertEquals(StandIn.url, preferences.getString("session_dns_url", null))

        // The second launch closes the first activity and restores the saved session. It lands on
        // Home with the 12 home movies loaded, without signing in again.
        launch()
        assertEquals("maria", state.session?.username)
        assertEquals(1, state.session?.dns?.id)
        assertEquals(Section.Home, state.activeSection)
        assertEquals(12, state.homeMovies.size)
    }

    @Test
    fun signInFailuresShowTheServersMessageOrTheError() {
        launch()
        // A wrong password leaves no session and shows the server's message both in state and on
        // screen.
        model.login("maria", "errada")
        waitFor { state.error != null }
        assertEquals("Usuario ou senha invalidos", state.error)
        assertNull(state.session)
        compose.onNodeWithText("Usuario ou senha invalidos").assertIsDisplayed()
        // An account whose server has no DNS entry signs in without one: the default message.
        model.login("sem_servidor", "senha123")
        waitFor { state.error == "Login invalido" }
        assertNull(state.session)

        // With the server stopped the request fails. The wait excludes the old message, so it ends
        // only once a new error has replaced it.
        StandIn.down {
            model.login("maria", "senha123")
            waitFor { state.error != "Usuario ou senha invalidos" && !state.loading }
        }
        assertNotNull(state.error)
        assertNull(state.session)
    }

    @Test
    fun reviewAccountSkipsTheHomeLoadAndOpensOnlyHomeLiveAndProfile() {
        launch()
        // This account skips the home load, so the home list and the section cache stay empty.
        // Selecting Movies is then ignored, while Live and Profile open.
        signIn("Reviewer@Demo", "REVIEW_PASSWORD")
        assertEquals(Section.Home, state.activeSection)
        assertTrue(state.homeMovies.isEmpty() && model.sectionAllCache.isEmpty())
        model.selectSection(Section.Movies)
        assertEquals(Section.Home, state.activeSection)
        model.selectSection(Section.Live)
        waitFor { state.items.isNotEmpty() }
        assertEquals(Section.Live, state.activeSection)
        model.selectSection(Section.Profile)
        assertEquals(Section.Profile, state.activeSection)
    }

    @Test
    fun qrSignInTakesTheSessionOnceThePhoneApprovesTheCode() {
        launch()
        // A QR code is requested as soon as the sign-in screen shows, and its URL points to the
        // server's tv-login page with that code.
        waitFor { state.qrCode != null }
        val first = state.qrCode!!
        assertEquals("${StandIn.url}/tv-login?code=$first", state.qrUrl)
        compose.onNodeWithText("Codigo: $first").assertIsDisplayed()
        // A status request that fails leaves the polling going: the restarted server no longer
        // knows the code, and the next round says so.
        StandIn.down { idle(3_500) }
        waitFor { state.qrMessage == "QR Code expirado" }
        assertNull(state.session)
        // The new code must differ from the expired one. Approving it by POST returns 200, and the
        // polling then picks up the session and loads home.
        compose.onNodeWithText("Gerar novo QR Code").performClick()
        waitFor { state.qrCode != null }
        val code = state.qrCode!!
        assertNotEquals(first, code)
        assertEquals(200, StandIn.approve(code, "maria", "senha123"))
        waitFor { state.session != null && !state.loading }
        assertEquals("maria", state.session?.username)
        assertEquals(12, state.homeMovies.size)
    }

    @Test
    fun signOutKeepsFavouritesAndRecentsWhileClearingLocalDataRemovesThem() {
        launch()
        signIn()
        val movie = state.homeMovies.first()
        // Favouriting and playing the first home movie records its key in both lists. These lists
        // survive logout, while the saved username is removed.
        model.toggleFavorite(Section.Movies, movie)
        model.playMediaItem(Section.Movies, movie)
        model.logout()
        assertNull(state.session)
        assertNull(preferences.getString("session_username", null))
        assertEquals(setOf("Movies:201"), state.favoriteKeys)
        assertEquals(listOf("Movies:201"), state.recentKeys)
        // The sign-in screen comes back with a fresh QR code even though the old polling ran on.
        waitFor { state.qrCode != null }
        compose.onNodeWithText("Codigo: ${state.qrCode}").assertIsDisplayed()

        // Clearing local data empties both lists in memory and in storage: a fresh view model
        // built on the same application starts with none.
        model.clearLocalData()
        assertTrue(state.favoriteKeys.isEmpty() && state.recentKeys.isEmpty())
        val restarted = RedmaxViewModel(model.getApplication())
        assertTrue(restarted.state.value.favoriteKeys.isEmpty() && restarted.state.value.recentKeys.isEmpty())
    }

    @Test
    fun testConnectionWithAndWithoutSessionAndWithTheServerDown() {
        launch()
        // The connection test also runs without a session, and it sets no error while the server
        // is up.
        model.testConnection()
        waitFor { !state.loading }
        assertNull(state.error)
        signIn()
        model.selectSection(Section.Profile)
        compose.onNodeWithText("Testar conexao").performClick()
        waitFor { !state.loading }
        assertNull(state.error)
        // An error appears only while the server is stopped, and it is still shown on screen after
        // the server is back.
        StandIn.down {
            model.testConnection()
            waitFor { state.error != null }
        }
        compose.onNodeWithText(state.error!!).assertIsDisplayed()
    }
}

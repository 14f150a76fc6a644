package br.com.oblarel.tv

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.assertIsDisplayed
import br.com.oblarel.tv.data.Section
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class SessionJobsTest : AppTest() {
    @Test
    fun startShowsSignInThenSignInWithPasswordOpensHome() {
        launch()
        assertEquals("Red Plus TV", state.config.app.name)
        assertEquals(4, state.featured.size)
        compose.onNodeWithText("Entrar").assertIsDisplayed()
        compose.onAllNodesWithText("Usuario")[0].performTextInput("maria")
        compose.onAllNodesWithText("Senha")[0].performTextInput("senha123")
        compose.onNodeWithText("Entrar").performClick()
        waitFor { state.homeMovies.isNotEmpty() && !state.loading }
        assertEquals("maria", state.session?.username)
        assertEquals(Section.Home, state.activeSection)
        compose.onNodeWithText("Destaques").assertIsDisplayed()
    }
}

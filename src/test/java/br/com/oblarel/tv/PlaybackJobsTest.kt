/*
 * Drives the running app through its view model and Compose UI to check playback: movie and series
 * detail panels, how movie and live URLs and their fallback lists are built, live channel zapping
 * with the EPG, and the player moving to the next fallback URL after an error. Each test launches
 * MainActivity, signs in and opens a section through the AppTest helpers. It then reads the shared
 * UiState through state, while waitFor advances the main looper until asynchronous loads land.
 * Movie and series URLs are expected wrapped by proxied, and live URLs are expected unwrapped.
 */
package br.com.oblarel.tv

import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView
import br.com.oblarel.tv.data.RedmaxUrls
import br.com.oblarel.tv.data.Section
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.flow.update
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowToast

class PlaybackJobsTest : AppTest() {
    /**
     * Builds the URL the app is expected to hand the player for a proxied stream: the API base
     * plus the stream endpoint, with the source URL form-encoded so that colons and slashes become
     * percent escapes.
     */
    private fun proxied(url: String) = "${RedmaxUrls.apiBase}/api/public/stream?url=${URLEncoder.encode(url, "UTF-8")}"

    @Test
    fun movieDetailsTakeTheSynopsisFromVodInfoOrTmdbAndCloseBackToTheCard() {
        launch()
        signIn()
        open(Section.Movies)
        // Takes the first three items of the movie list and ignores the second.
        val (matrix, _, cidade) = state.items
        model.openDetails(Section.Movies, cidade)
        // Details arrive in steps, so the test waits for the TMDB part before reading the plot
        // that comes from it.
        waitFor { state.details?.tmdb != null }
        assertEquals("Buscape cresce na favela enquanto Ze Pequeno toma o trafico.", state.details?.tmdb?.plot)
        // The related list is expected to hold 16 items and to leave out stream 203.
        assertEquals(16, state.details?.related?.size)
        assertTrue(state.details!!.related.none { it.streamId == 203 })
        // The VOD info of "Matrix (1999)" has an empty plot; TMDB knows it only as "Matrix".
        model.openDetails(Section.Movies, matrix)
        // Waits for the TMDB overview rather than the plot, because the VOD plot is empty.
        // Clicking the synopsis text also proves it is on screen.
        waitFor { state.details?.tmdb?.overview != null }
        compose.onNodeWithText("Um hacker descobre que o mundo e uma simulacao.").performClick()
        compose.onNodeWithText("Fechar").performClick()
        assertNull(state.details)
        // Closing the details returns to Movies with the focus key Movies:201, the key of the item
        // whose details were just closed.
        assertEquals(Section.Movies to "Movies:201", state.activeSection to state.restoreFocusKey)
    }

    @Test
    fun seriesDetailsListEpisodesBySeasonAndPlayTheFirstPlayableOrAChosenOne() {
        launch()
        signIn()
        open(Section.Series)
        model.openDetails(Section.Series, state.items.last())
        // The episode map and the TMDB data load separately, so the wait needs both before the
        // season map is read.
        waitFor { state.details?.episodes?.isNotEmpty() == true && state.details?.tmdb != null }
        // Episodes are grouped under the season number as a string key, and season 1 lists its
        // trailer entry before the first episode.
        assertEquals(listOf("Trailer", "A Lenda"), state.details!!.episodes["1"]?.map { it.title })
        val trailer = state.details!!.episodes.getValue("1").first()
        // The trailer has no playable ID, so playing it only shows a toast and leaves playback
        // null.
        model.playEpisodeItem(trailer)
        assertEquals("Episodio sem ID de reproducao.", ShadowToast.getTextOfLatestToast())
        assertNull(state.playback)
        // The Assistir button plays the first playable episode, so it skips the trailer and builds
        // the URL of episode 601 from the session credentials.
        compose.onNodeWithText("Assistir").performClick()
        val base = state.session!!.dns.url
        assertEquals(proxied("$base/series/maria/senha123/601.mkv"), state.playback?.url)
        // Playing records the series, not the episode, at the front of the recents list.
        assertEquals("Series:302", state.recentKeys.first())
    }

    @Test
    fun aMovieUrlIsBuiltFromTheSessionOrTheDirectSourceWithFallbacks() {
        launch()
        signIn()
        open(Section.Movies)
        val base = state.session!!.dns.url
        // Opens the second movie in the list, stream 202.
        model.openDetails(Section.Movies, state.items[1])
        model.playFromDetails()
        val playback = state.playback!!
        assertEquals(proxied("$base/movie/maria/senha123/202.mkv"), playback.url)
        // The expected list is written in pairs and passed through distinct, which leaves six URLs
        // in this order: .mkv, no extension, .mp4, .avi, .ts, .m3u8. The playing URL is therefore
        // the first entry.
        assertEquals(
            listOf("mkv", "mkv", "", "", "mp4", "mp4", "avi", "avi", "ts", "ts", "m3u8", "m3u8").map { ext ->
                proxied("$base/movie/maria/senha123/202${if (ext.isEmpty()) "" else ".$ext"}")
            }.distinct(),
            playback.fallbackUrls,
        )
        // Reads the proxied URL over the real network to show the server answers it with the
        // content of movie 202.
        assertEquals("movie 202\n", URL(playback.url).readText())

        model.closePlayer()
        // Category 21 holds two movies. The last one's URL ends in .mp4 instead of .mkv, and that
        // URL still leads its fallback list.
        model.selectCategory(Section.Movies, "21")
        waitFor { state.items.size == 2 }
        model.openDetails(Section.Movies, state.items.last())
        model.playFromDetails()
        assertEquals(proxied("$base/movie/maria/senha123/231.mp4"), state.playback?.url)
        assertEquals(state.playback?.url, state.playback?.fallbackUrls?.first())
    }

    @Test
    fun liveChannelsPlayWithTheirEpgAndZapAroundTheListThenCloseBackToTheSection() {
        launch()
        signIn()
        open(Section.Live)
        model.playMediaItem(Section.Live, state.items.first())
        val base = state.session!!.dns.url
        // Live URLs are expected without the proxy, with .m3u8 first and .ts as the only fallback.
        assertEquals("$base/live/maria/senha123/101.m3u8", state.playback?.url)
        assertEquals(listOf("m3u8", "ts").map { "$base/live/maria/senha123/101.$it" }, state.playback?.fallbackUrls)
        // The EPG overlay loads after playback starts, so the test waits for it.
        waitFor { state.epgOverlay.isNotEmpty() }
        assertEquals(listOf("Futebol ao vivo", "Resenha"), state.epgOverlay.map { it.title })
        // Next goes from channel 101 to 102. The second step back goes before the first channel,
        // so the expected ESPN title relies on the index wrapping around the list.
        compose.onNodeWithText("Proximo canal").performClick()
        assertEquals(102, state.playback?.liveStreamId)
        compose.onNodeWithText("Canal anterior").performClick()
        compose.onNodeWithText("Canal anterior").performClick()
        assertEquals("ESPN", state.playback?.title)
        model.closePlayer()
        assertNull(state.playback)
        assertEquals(Section.Live, state.activeSection)
        // After the player closes, the section stays Live and focus is flagged to return to the
        // category list.
        assertTrue(state.restoreCategoryFocus)
    }

    /**
     * Searches the view tree depth-first and returns the first PlayerView found, or null when
     * there is none.
     */
    private fun playerView(view: View): PlayerView? = view as? PlayerView
        ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { playerView(group.getChildAt(it)) } }

    @Test
    fun videoPlayerMovesToTheNextFallbackWhenThePlayerReportsAnError() {
        launch()
        signIn()
        open(Section.Live)
        // The stand-in's placeholder is no HLS playlist, so the .m3u8 URL fails and .ts is next.
        model.playLive(101, "SporTV")
        val base = state.session!!.dns.url
        assertEquals("$base/live/maria/senha123/101.m3u8", state.playback?.url)
        // Reads the URI of the media item the player currently holds on the activity's thread
        // through activity(). It gives null until a player exists.
        val playing = { activity { playerView(it.window.decorView)?.player?.currentMediaItem?.localConfiguration?.uri?.toString() } }
        // The wait checks the player itself, not state.playback, so it shows the switch to the
        // fallback happened inside the player.
        waitFor { playing()?.endsWith(".ts") == true }
        assertEquals("$base/live/maria/senha123/101.ts", playing())

        // A .ts feed that plays reports no duration, as live feeds do, and is kept past the 8 s wait.
        model._state.update { it.copy(config = it.config.copy(content = it.config.content.copy(liveStreamFormat = "ts"))) }
        // With the configured live format set to ts, playLive is expected to start on the .ts URL.
        model.playLive(102, "Globo")
        // Waits until the .ts stream is loaded and reported ready, so the clock advance below
        // starts from a playing state.
        waitFor { playing()!!.endsWith("102.ts") && activity { playerView(it.window.decorView)?.player?.playbackState } == Player.STATE_READY }
        // 9000 ms is just past that wait. The assertion after it shows the player kept the URL
        // instead of moving to a fallback.
        compose.mainClock.advanceTimeBy(9000)
        assertEquals("$base/live/maria/senha123/102.ts", playing())
    }
}

/*
 * Checks, without launching the app, the plain functions the view model relies on: building media
 * keys, matching categories to featured content, rewriting stream and image URLs toward the API
 * proxy, and wrapping indices with floorMod. Each test calls the functions directly with
 * hand-built DTOs and compares exact results.
 */
package br.com.oblarel.tv

import br.com.oblarel.tv.data.Category
import br.com.oblarel.tv.data.FeaturedContent
import br.com.oblarel.tv.data.MediaItemDto
import br.com.oblarel.tv.data.RedmaxUrls
import br.com.oblarel.tv.data.Section
import br.com.oblarel.tv.ui.fallbackCategoryIds
import br.com.oblarel.tv.ui.floorMod
import br.com.oblarel.tv.ui.matchesFeatured
import br.com.oblarel.tv.ui.mediaKey
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The pure rules that the jobs rest on. */
class RulesTest {
    @Test
    fun mediaKeyTakesTheFirstIdWithTheSectionAndFallsBackToTheTitle() {
        // When several IDs are set, streamId wins over movieId and id, and seriesIdCamel wins over
        // id. An item with no ID falls back to the title's hashCode.
        assertEquals("Movies:7", mediaKey(Section.Movies, MediaItemDto(streamId = 7, movieId = 8, id = 9)))
        assertEquals("Series:8", mediaKey(Section.Series, MediaItemDto(seriesIdCamel = 8, id = 9)))
        assertEquals("Live:${"Canal".hashCode()}", mediaKey(Section.Live, MediaItemDto(name = "Canal")))
    }

    @Test
    fun featuredCategoriesMatchByNormalizedAliasesAndKeepFallbackIds() {
        val premiere = FeaturedContent(title = "Jogo", channelFilter = "PREMIERE Clubes")
        // The PPV category matches the filter through an alias, since it shares no word with it.
        assertTrue(Category("1", "Canais PPV").matchesFeatured(premiere))
        assertTrue(Category("2", "Premiere Clubes HD").matchesFeatured(premiere))
        assertFalse(Category("3", "Filmes").matchesFeatured(premiere))
        assertTrue(Category("4", "Esportes").matchesFeatured(FeaturedContent(broadcastPlatform = "SporTV")))
        // Matching ignores accents and case: the accented category name matches the plain
        // lowercase description.
        assertTrue(Category("5", "Ação e Aventura").matchesFeatured(FeaturedContent(description = "acao")))
        // Fallback IDs put categoryId first and then the other categoryIds, dropping blanks and
        // duplicates.
        assertEquals(listOf("9", "3"), FeaturedContent(categoryId = "9", categoryIds = listOf("", "3", "9")).fallbackCategoryIds)
    }

    @Test
    fun urlsGoThroughTheApiProxyWhenTheyNeedTo() {
        val api = RedmaxUrls.apiBase
        // Ordinary absolute URLs are wrapped in the proxy with form encoding, so a space becomes a
        // plus sign.
        assertEquals("$api/api/public/stream?url=http%3A%2F%2Fhost%2Fa+b.ts", RedmaxUrls.stream("http://host/a b.ts"))
        // Some known hosts are not proxied. The http one is upgraded to https, and one path prefix
        // on another host is stripped so the request goes to the same host directly.
        assertEquals("https://tv.provider.example/movie/1.mp4", RedmaxUrls.stream("http://tv.provider.example/movie/1.mp4"))
        assertEquals("https://tv.provider.example/live/2.ts", RedmaxUrls.stream("https://play.streamapp.example/xtream/provider/live/2.ts"))
        // Relative paths get the API base prepended, and the literal text null comes back
        // untouched.
        assertEquals("$api/x.m3u8", RedmaxUrls.stream("/x.m3u8"))
        assertEquals("null", RedmaxUrls.stream("null"))
        assertEquals("$api/api/public/image?url=https%3A%2F%2Fcdn%2Fp.png", RedmaxUrls.image("https://cdn/p.png"))
        // A value already pointing at the image proxy endpoint is left as it is, and a padded none
        // yields null.
        assertEquals("/api/public/image?url=x", RedmaxUrls.image("/api/public/image?url=x"))
        assertEquals("$api/p.png", RedmaxUrls.image("/p.png"))
        assertNull(RedmaxUrls.image(" none "))
    }

    @Test
    fun floorModWrapsNegativesIntoRange() {
        // Kotlin's % would give -1 here, while floorMod returns a value from 0 up to, but not
        // including, the divisor.
        assertEquals(4, (-1).floorMod(5))
        assertEquals(0, 5.floorMod(5))
    }
}

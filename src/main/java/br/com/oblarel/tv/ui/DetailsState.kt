/*
 * Holds a details screen's data: the item and its section, plus optional TMDB info, episode lists
 * grouped by a string key, and related items, defaulting to null or empty.
 */
package br.com.oblarel.tv.ui

import br.com.oblarel.tv.data.Episode
import br.com.oblarel.tv.data.MediaItemDto
import br.com.oblarel.tv.data.Section
import br.com.oblarel.tv.data.TmdbInfo

data class DetailsState(
    val section: Section,
    val item: MediaItemDto,
    val tmdb: TmdbInfo? = null,
    val episodes: Map<String, List<Episode>> = emptyMap(),
    val related: List<MediaItemDto> = emptyList(),
)

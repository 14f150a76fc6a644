/*
 * Returns a series item's episodes as a map. An empty map is returned if there is no stream id, no
 * session, or the call fails.
 */
package br.com.oblarel.tv.ui

import br.com.oblarel.tv.data.Episode
import br.com.oblarel.tv.data.MediaItemDto

internal suspend fun RedmaxViewModel.seriesEpisodesOf(item: MediaItemDto): Map<String, List<Episode>> {
    val id = getSeriesStreamId(item) ?: return emptyMap()
    val session = state.value.session ?: return emptyMap()
    // The trailing elvis covers a null episodes field.
    return runCatching { repository.seriesEpisodes(session, id).episodes }.getOrDefault(emptyMap()) ?: emptyMap()
}

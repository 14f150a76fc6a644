/*
 * Fetches quick movie items for the home screen, or returns an empty list without calling the
 * model when showMovies is false.
 */
package br.com.oblarel.tv.ui

import br.com.oblarel.tv.data.MediaItemDto
import br.com.oblarel.tv.data.Section
import br.com.oblarel.tv.data.Session

internal suspend fun loadHomeMovies(
    model: RedmaxViewModel,
    showMovies: Boolean,
    session: Session,
): List<MediaItemDto> = if (showMovies) model.loadQuickItems(Section.Movies, session) else emptyList()

/*
 * Fetches quick series items for the home screen, or returns an empty list without calling the
 * model when showSeries is false.
 */
package br.com.oblarel.tv.ui

import br.com.oblarel.tv.data.MediaItemDto
import br.com.oblarel.tv.data.Section
import br.com.oblarel.tv.data.Session

internal suspend fun loadHomeSeries(
    model: RedmaxViewModel,
    showSeries: Boolean,
    session: Session,
): List<MediaItemDto> = if (showSeries) model.loadQuickItems(Section.Series, session) else emptyList()

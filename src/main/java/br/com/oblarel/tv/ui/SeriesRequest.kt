/*
 * Loads the quick item list for the series section through the view model's loader.
 */
package br.com.oblarel.tv.ui

import br.com.oblarel.tv.data.MediaItemDto
import br.com.oblarel.tv.data.Section
import br.com.oblarel.tv.data.Session

suspend fun seriesRequest(model: RedmaxViewModel, s: Session): List<MediaItemDto> =
        model.loadQuickItems(Section.Series, s)

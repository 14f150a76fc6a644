/*
 * Loads the items of all categories in parallel and merges them into one list, with duplicates
 * removed by media key.
 */
package br.com.oblarel.tv.ui

import br.com.oblarel.tv.data.Category
import br.com.oblarel.tv.data.MediaItemDto
import br.com.oblarel.tv.data.Section
import br.com.oblarel.tv.data.Session
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

internal suspend fun loadAllItemsByCategory(
    categories: List<Category>,
    model: RedmaxViewModel,
    section: Section,
    session: Session,
): List<MediaItemDto> {
    return coroutineScope {
        // distinctBy keeps the first occurrence in category order, so an item listed in two
        // categories appears once.
        categories.map { category ->
            async { loadCategoryItems(model, section, session, category) }
        }.awaitAll().flatten().distinctBy { mediaKey(section, it) }
    }
}

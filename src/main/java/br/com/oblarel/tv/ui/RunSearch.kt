/*
 * Filters the section's items by normalized title substring after a short pause, stores up to 120
 * results and focuses the first one.
 */
package br.com.oblarel.tv.ui

import br.com.oblarel.tv.data.Section
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update

suspend fun runSearch(query: String, model: RedmaxViewModel, section: Section) {
    // Suspending here lets a cancelled search stop before it touches state.
    delay(120)
    if (query.isBlank()) {
        model._state.update {
            it.copy(searchResults = emptyList())
        }
        return
    }
    // Loaded items take priority, then the section's full cache, and otherwise nothing can match.
    val source = when {
        model.state.value.items.isNotEmpty() -> model.state.value.items
        !model.sectionAllCache[section].isNullOrEmpty() ->
            model.sectionAllCache[section]
                .orEmpty()
        else -> emptyList()
    }
    val normalizedQuery = model.normalizeSearch(query)
    val filtered = source
        .filter { model.normalizeSearch(it.displayTitle).contains(normalizedQuery) }
        .take(120)
        .map { TypedItem(section, it) }
    // Focus becomes null when nothing matches.
    model._state.update {
        it.copy(searchResults = filtered, focusedItem = filtered.firstOrNull()?.item)
    }
}

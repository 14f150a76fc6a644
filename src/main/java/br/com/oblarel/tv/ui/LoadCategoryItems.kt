package br.com.oblarel.tv.ui

import br.com.oblarel.tv.data.Category
import br.com.oblarel.tv.data.MediaItemDto
import br.com.oblarel.tv.data.Section
import br.com.oblarel.tv.data.Session

// A category that fails to load contributes no items instead of failing the whole load.
internal suspend fun loadCategoryItems(
    model: RedmaxViewModel,
    section: Section,
    session: Session,
    category: Category,
): List<MediaItemDto> = runCatching {
    // Any exception from the repository, whatever its type, becomes an empty list here.
    model.repository.items(section, session, category.id)
}.getOrElse { emptyList() }

package br.com.oblarel.tv.ui

import br.com.oblarel.tv.data.MediaItemDto
import br.com.oblarel.tv.data.Section

/** An item with the section it belongs to, since mediaKey needs both. */
data class TypedItem(val section: Section, val item: MediaItemDto)

/*
 * Bundles media items and categories into one serializable value.
 */
package br.com.oblarel.tv.ui

import br.com.oblarel.tv.data.Category
import br.com.oblarel.tv.data.MediaItemDto
import kotlinx.serialization.Serializable

/**
 * Defaults make either list optional when decoding.
 */
@Serializable
data class SectionCacheSnapshot(
    val items: List<MediaItemDto> = emptyList(),
    val categories: List<Category> = emptyList()
)

/*
 * Serializable pair of a section and an item, stored as one entry of the recent items list.
 */
package br.com.oblarel.tv.ui

import br.com.oblarel.tv.data.MediaItemDto
import br.com.oblarel.tv.data.Section
import kotlinx.serialization.Serializable

@Serializable
data class RecentSnapshot(
    val section: Section,
    val item: MediaItemDto
)

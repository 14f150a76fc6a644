/*
 * A serializable media entry for a Section, with a required title and optional image, ids,
 * extension and url.
 */
package br.com.oblarel.tv.ui

import br.com.oblarel.tv.data.Section
import kotlinx.serialization.Serializable

/**
 * Each field defaulting to null may be absent when decoded and then stays null.
 */
@Serializable
data class LocalMediaItem(
    val section: Section,
    val title: String,
    val image: String? = null,
    val streamId: Int? = null,
    val seriesId: Int? = null,
    val extension: String? = null,
    val url: String? = null,
)

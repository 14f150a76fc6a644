/*
 * Describes what to play, a titled URL plus an optional section, focus key, live stream id and
 * fallback URLs.
 */
package br.com.oblarel.tv.ui

import br.com.oblarel.tv.data.Section

data class PlaybackState(
    val title: String,
    val url: String,
    val section: Section? = null,
    val focusKey: String? = null,
    val liveStreamId: Int? = null,
    val fallbackUrls: List<String> = emptyList(),
)

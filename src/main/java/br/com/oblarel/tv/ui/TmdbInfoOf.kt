/*
 * Fetches TmdbInfo by title, giving null if the call throws.
 */
package br.com.oblarel.tv.ui

import br.com.oblarel.tv.data.TmdbInfo

internal suspend fun RedmaxViewModel.tmdbInfoOf(title: String): TmdbInfo? = runCatching { repository.seriesInfo(title) }.getOrNull()

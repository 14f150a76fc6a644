/*
 * Holds, in one immutable value, everything the screens render: loading and error status, config
 * and session, home rows, library category and paging fields, search, favorites and recents,
 * details, playback, programme guide lists, and QR code text.
 */
package br.com.oblarel.tv.ui

import br.com.oblarel.tv.data.Category
import br.com.oblarel.tv.data.EpgProgram
import br.com.oblarel.tv.data.FeaturedContent
import br.com.oblarel.tv.data.MediaItemDto
import br.com.oblarel.tv.data.PublicConfig
import br.com.oblarel.tv.data.Section
import br.com.oblarel.tv.data.Session

/**
 * Its defaults are the starting state: loading is true, the section is Home, every list or set is
 * empty, and the item limit is 18. Because every field is a val, an update means calling copy()
 * with the changed fields. Equality compares field values, so two copies holding the same values
 * are equal.
 */
data class UiState(
    val loading: Boolean = true,
    val loadingMessage: String? = null,
    val error: String? = null,
    val config: PublicConfig = PublicConfig(),
    val session: Session? = null,
    val activeSection: Section = Section.Home,
    val featured: List<FeaturedContent> = emptyList(),
    val homeContentLoading: Boolean = false,
    val homeMovies: List<MediaItemDto> = emptyList(),
    val homeSeries: List<MediaItemDto> = emptyList(),
    val homeContinue: List<TypedItem> = emptyList(),
    val categories: List<Category> = emptyList(),
    val selectedCategoryId: String? = null,
    val libraryMode: LibraryMode = LibraryMode.All,
    val items: List<MediaItemDto> = emptyList(),
    val itemLimit: Int = 18,
    val hasMoreItems: Boolean = false,
    val loadingMoreItems: Boolean = false,
    val focusedItem: MediaItemDto? = null,
    val searchQuery: String = "",
    val searchResults: List<TypedItem> = emptyList(),
    val favoriteKeys: Set<String> = emptySet(),
    val recentKeys: List<String> = emptyList(),
    val details: DetailsState? = null,
    val playback: PlaybackState? = null,
    val restoreFocusKey: String? = null,
    val epgOverlay: List<EpgProgram> = emptyList(),
    val previewEpg: List<EpgProgram> = emptyList(),
    val restoreCategoryFocus: Boolean = false,
    val livePreviewEnabled: Boolean = false,
    val qrCode: String? = null,
    val qrUrl: String? = null,
    val qrMessage: String? = null,
)

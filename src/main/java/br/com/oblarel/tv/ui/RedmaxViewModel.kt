/*
 * Holds the TV app's whole UI state in one MutableStateFlow and changes it in response to user
 * actions: password or QR login, moving between sections and categories, paged library loading,
 * search, details, and building playback URLs. Each public action updates _state through copy.
 * Where data is needed, it launches a coroutine in viewModelScope that calls the repository and
 * writes the result back into _state. Section lists are kept in sectionAllCache, which later feeds
 * related items, favorites, recents, channel zapping and the home continue row. Favorites, recent
 * keys, recent item snapshots, home row caches and the session live in one SharedPreferences file,
 * which the constructor reads before the initial state is built.
 */
package br.com.oblarel.tv.ui

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.widget.Toast
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import br.com.oblarel.tv.data.Category
import br.com.oblarel.tv.data.DnsServer
import br.com.oblarel.tv.data.Episode
import br.com.oblarel.tv.data.FeaturedContent
import br.com.oblarel.tv.data.MediaItemDto
import br.com.oblarel.tv.data.RedmaxRepository
import br.com.oblarel.tv.data.RedmaxUrls
import br.com.oblarel.tv.data.Section
import br.com.oblarel.tv.data.Session
import br.com.oblarel.tv.data.TmdbInfo
import br.com.oblarel.tv.data.isReviewUser
import java.net.URLEncoder
import java.text.Normalizer
import java.util.Locale
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * Falls back from name to title, then to a fixed placeholder, so every item has a printable title.
 */
val MediaItemDto.displayTitle: String
    get() = name ?: title ?: "Sem nome"

/**
 * Takes the first non-null image field in this order, and is null when the item has none of them.
 */
val MediaItemDto.poster: String?
    get() = streamIcon ?: streamIconCamel ?: icon ?: cover

/**
 * Builds the identity used for favorites, recents, focus restore and de-duplication. The first
 * non-null id field wins, so a Movies item with streamId 42 becomes "Movies:42". With no id at
 * all, the title hash is used, so two id-less items with equal titles share a key. The same item
 * under two sections gets two different keys.
 */
fun mediaKey(section: Section, item: MediaItemDto): String {
    val id = item.streamId ?: item.streamIdCamel ?: item.movieId ?: item.movieIdCamel ?: item.vodId ?: item.vodIdCamel ?: item.seriesId ?: item.seriesIdCamel ?: item.id ?: item.displayTitle.hashCode()
    return "${section.name}:$id"
}

/**
 * A blank title falls back to the platform, then to a fixed live label.
 */
private val FeaturedContent.displayTitle: String
    get() = title.takeIf { it.isNotBlank() } ?: broadcastPlatform ?: "Ao vivo"

/**
 * Puts the single categoryId first, then the list, drops blanks and keeps the first of any
 * duplicates. For example, categoryId "7" with categoryIds ["7","9",""] gives ["7","9"].
 */
internal val FeaturedContent.fallbackCategoryIds: List<String>
    get() = buildList {
        categoryId?.takeIf { it.isNotBlank() }?.let(::add)
        addAll(categoryIds.filter { it.isNotBlank() })
    }.distinct()

/**
 * Tests whether any alias occurs as a substring of the normalized category name, so alias "sports"
 * matches a category named "Sports HD".
 */
internal fun Category.matchesFeatured(featured: FeaturedContent): Boolean {
    val normalizedName = name.normalizedToken()
    return featured.categoryAliases.any { alias ->
        alias.isNotBlank() && normalizedName.contains(alias)
    }
}

// Normalized channel/platform names, extended with related genre and service keywords.
private val FeaturedContent.categoryAliases: List<String>
    get() {
        // Each raw value adds itself and its normalized form. The map below normalizes both again,
        // so the two end up identical and collapse in distinct.
        val aliases = listOfNotNull(channelFilter, broadcastPlatform, description)
            .flatMap { raw ->
                listOf(raw, raw.normalizedToken())
            }
            .map { it.normalizedToken() }
            .filter { it.isNotBlank() }
            .toMutableList()

        // Joins all aliases into one string so each keyword check can look across every alias at
        // once. The checks are substring tests, so any word that merely contains a keyword also
        // adds that keyword's group.
        val compact = aliases.joinToString(" ")
        if (compact.contains("premiere")) {
            aliases += listOf("premiere", "ppv", "pay per view")
        }
        if (compact.contains("sportv") || compact.contains("espn") || compact.contains("disney") || compact.contains("tnt")) {
            aliases += listOf("esporte", "esportes", "sports")
        }
        if (compact.contains("prime")) {
            aliases += listOf("prime", "amazon", "streaming")
        }
        if (compact.contains("paramount")) {
            aliases += listOf("paramount", "streaming")
        }
        if (compact.contains("max") || compact.contains("hbo")) {
            aliases += listOf("max", "hbo", "streaming")
        }
        if (compact.contains("caze") || compact.contains("cazetv")) {
            aliases += listOf("caze", "cazetv", "youtube")
        }
        // Removes the duplicate raw/normalized pairs and the words shared by several groups.
        return aliases.distinct()
    }

// Strips diacritics, lowercases and collapses non-alphanumeric runs into single spaces.
private fun String.normalizedToken(): String {
    // NFD splits accented letters into a base letter plus combining marks, and \p{Mn} drops those
    // marks, so "Séries" becomes "Series".
    val stripped = Normalizer.normalize(this, Normalizer.Form.NFD).replace("\\p{Mn}+".toRegex(), "")
    // Lowercasing runs before the ASCII filter so capital letters survive it. For example,
    // "Pay-Per View!" becomes "pay per view". Letters with no ASCII base turn into spaces.
    return stripped.lowercase().replace("[^a-z0-9]+".toRegex(), " ").trim()
}

/**
 * Unlike %, the result stays in 0 until size for a positive size. For example, (-1).floorMod(5) is
 * ((-1 % 5) + 5) % 5 = 4. A size of zero throws ArithmeticException.
 */
internal fun Int.floorMod(size: Int): Int = ((this % size) + size) % size

class RedmaxViewModel(application: Application) : AndroidViewModel(application) {
    internal val repository = RedmaxRepository()
    /**
     * Field initializers run top to bottom, so preferences and the restored values below must be
     * set before _state is built from them.
     */
    private val preferences = application.getSharedPreferences("redplus_tv_library", Application.MODE_PRIVATE)
    private val savedFavorites = preferences.getStringSet(KEY_FAVORITES, emptySet()).orEmpty().toSet()
    /**
     * The plain comma-joined key list. It is only used when restoring the item snapshots gives
     * nothing.
     */
    private val savedRecent = preferences.getString(KEY_RECENT, "").orEmpty().split(',').filter { it.isNotBlank() }
    private val savedRecentItems = restoreRecentItems()
    private val savedSession = restoreSession()
    /**
     * Single source of state for the UI; every change goes through update and copy. recentKeys
     * comes from the restored snapshots when there are any, otherwise from the comma-separated
     * list.
     */
    internal val _state = MutableStateFlow(
        UiState(
            session = savedSession,
            activeSection = if (savedSession != null && savedSession.isReviewUser()) {
                Section.Home
            } else if (savedSession != null) {
                Section.Home
            } else {
                Section.Home
            },
            favoriteKeys = savedFavorites,
            recentKeys = savedRecentItems.map { mediaKey(it.section, it.item) }.ifEmpty { savedRecent },
        ),
    )
    val state: StateFlow<UiState> = _state
    private var homeJob: Job? = null
    private var previewEpgJob: Job? = null
    /**
     * Per-section item lists shared by home rows, related items, the Favorites and Recent modes,
     * zapping and recordRecent. Depending on the last loader, an entry may hold a quick row, one
     * page or the full list. It lives only in memory and is cleared on logout and on refresh.
     */
    internal val sectionAllCache = mutableMapOf<Section, List<MediaItemDto>>()
    private var qrJob: Job? = null
    private var searchJob: Job? = null
    /**
     * Keyed by mediaKey so recordRecent and buildHomeContinue can find items that are not in any
     * loaded section list.
     */
    internal val recentItemCache = savedRecentItems
        .associateBy { mediaKey(it.section, it.item) }
        .toMutableMap()

    init {
        // Drops the persisted large section lists on every start; only the home row caches survive
        // this.
        clearLargeSectionCaches()
        viewModelScope.launch {
            runCatching {
                // Review users get no loading message.
                _state.update {
                    it.copy(
                        loadingMessage = if (savedSession != null && savedSession.isReviewUser()) null else "Preparando sua TV...",
                    )
                }
                // config and featured run one after the other. If either throws, onFailure clears
                // loading and shows the error, and home content is not loaded.
                val config = repository.config()
                val featured = repository.featured()
                _state.update {
                    it.copy(config = config, featured = featured)
                }
                // Only a restored non-review session starts home loading; otherwise the overlay is
                // simply cleared.
                if (savedSession != null && !savedSession.isReviewUser()) {
                    loadHomeContent(true)
                } else {
                    _state.update { it.copy(loading = false, loadingMessage = null) }
                }
            }.onFailure { error ->
                _state.update {
                    it.copy(loading = false, loadingMessage = null, error = error.message ?: "Erro ao carregar configuracao")
                }
            }
        }
    }

    fun login(username: String, password: String) {
        // Runs loginBody inside viewModelScope, so login returns at once.
        viewModelScope.launch { loginBody(username, password) }
    }

    companion object {
        private const val KEY_FAVORITES = "favorites"
        private const val KEY_RECENT = "recent"
        private const val KEY_RECENT_ITEMS = "recent_items"
        private const val KEY_SESSION_USERNAME = "session_username"
        private const val KEY_SESSION_PASSWORD = "session_password"
        private const val KEY_SESSION_DNS_NAME = "session_dns_name"
        private const val KEY_SESSION_DNS_URL = "session_dns_url"
        private const val KEY_SESSION_DNS_ID = "session_dns_id"
        private const val KEY_SESSION_DNS_PRIMARY = "session_dns_primary"
        // Sections whose library list is loaded in pages.
        private val LIBRARY_SECTIONS = setOf(
            Section.Live,
            Section.Movies,
            Section.Series,
        )
        /**
         * Library page size. The literal 18 in selectCategory, loadMoreItems, openLiveCategory and
         * the home row loaders matches this value.
         */
        private const val LIBRARY_PAGE_SIZE = 18
        private const val INITIAL_LIBRARY_LIMIT = 18
        private const val HOME_ROW_LIMIT = 12
        private const val HOME_CONTINUE_LIMIT = 8
        private const val API_PAGE_LIMIT_GUESS = 500
        /**
         * loadAllItems treats a direct listing of this many items or more as not final and also
         * loads category by category.
         */
        private const val DIRECT_ITEM_LIMIT = 500
    }

    fun startQrLogin() {
        // A QR flow that is still running is left alone, so repeated calls never start parallel
        // polling.
        if (qrJob?.isActive == true) return
        qrJob = viewModelScope.launch {
            // If starting fails, the error text goes into qrMessage and the job ends.
            val start = runCatching { repository.qrLoginStart() }.getOrElse { error ->
                _state.update { it.copy(qrMessage = error.message ?: "Falha ao iniciar login por QR Code") }
                return@launch
            }

            val qrCode = start.code
            if (!start.success || qrCode.isNullOrBlank()) {
                _state.update {
                    it.copy(
                        qrMessage = start.message ?: "Nao foi possivel gerar o QR Code",
                    )
                }
                return@launch
            }

            // A URL sent by the server wins; otherwise one is built from the code.
            val qrImageUrl = start.qrUrl ?: qrUrlForCode(qrCode)
            _state.update {
                it.copy(
                    qrCode = qrCode,
                    qrUrl = qrImageUrl,
                    qrMessage = "Aguardando leitura do QR Code",
                )
            }

            // Poll the login status every 3 seconds, up to 60 times.
            repeat(60) {
                // 60 rounds of 3000 ms give up after about 3 minutes, leaving the last message in
                // qrMessage.
                delay(3000)
                // A failed status call only skips this round; polling goes on.
                val status = runCatching { repository.qrLoginStatus(qrCode) }.getOrNull() ?: return@repeat
                val username = status.username
                val password = status.password
                val dns = status.dns
                // Login completes only when the status reports success and carries username,
                // password and dns together.
                if (status.success && username != null && password != null && dns != null) {
                    val session = Session(username = username, password = password, dns = dns)
                    // The session is stored before the state changes, so a restart restores the
                    // same session.
                    saveSession(session)
                    _state.update {
                        it.copy(
                            loading = !session.isReviewUser(),
                            loadingMessage = if (session.isReviewUser()) null else "Preparando sua Home...",
                            session = session,
                            activeSection = Section.Home,
                            qrMessage = null,
                        )
                    }
                    if (!session.isReviewUser()) {
                        loadHomeContent(showOverlay = true)
                    }
                    // Cancelling its own job makes the next delay throw, which ends the repeat
                    // loop after this round.
                    qrJob?.cancel()
                } else if (!status.pending && !status.message.isNullOrBlank()) {
                    _state.update { it.copy(qrMessage = status.message) }
                }
            }
        }
    }

    fun restartQrLogin() {
        // Cancels first, because otherwise startQrLogin would see the active job and return
        // without doing anything.
        qrJob?.cancel()
        _state.update { it.copy(qrCode = null, qrUrl = null, qrMessage = "Gerando QR Code...") }
        startQrLogin()
    }

    private fun qrUrlForCode(code: String): String = "https://play.tvservice.example/tv-login?code=$code"

    /**
     * Resets UiState to its defaults but keeps config, featured, favorites and recents. The
     * section cache and the stored session are cleared, and any home load in progress is
     * cancelled.
     */
    fun logout() {
        homeJob?.cancel()
        sectionAllCache.clear()
        clearSavedSession()
        _state.update { UiState(loading = false, config = it.config, featured = it.featured, favoriteKeys = it.favoriteKeys, recentKeys = it.recentKeys) }
    }

    fun selectSection(section: Section) {
        val session = _state.value.session
        // Review users are limited to Home, Live and Profile. Any other section sends them back to
        // Home without loading anything.
        if (session?.isReviewUser() == true && section !in listOf(Section.Home, Section.Live, Section.Profile)) {
            _state.update { it.copy(activeSection = Section.Home) }
            return
        }
        // Clears items, mode, category and query before loading, so a new section never shows the
        // previous section's list.
        _state.update { it.copy(activeSection = section, error = null, items = emptyList(), libraryMode = LibraryMode.All, selectedCategoryId = null, searchQuery = "") }
        if (section in LIBRARY_SECTIONS) {
            loadLibrary(section)
        } else if (section == Section.Home) {
            // Home reloads its rows each time it is selected.
            loadHomeContent()
        }
    }

    fun showHome() = selectSection(Section.Home)

    /**
     * Rebuilds the three quick home rows from scratch. Review users do nothing, and neither does a
     * state without a session.
     */
    fun refreshHome() {
        if (_state.value.session?.isReviewUser() == true) return
        viewModelScope.launch {
            val currentSession = _state.value.session ?: return@launch
            // Clearing the in-memory cache first forces loadQuickItems to go to the repository
            // instead of returning cached lists.
            sectionAllCache.clear()
            clearLargeSectionCaches()
            preferences.edit()
                .remove(homeCacheKey(Section.Movies))
                .remove(homeCacheKey(Section.Series))
                .apply()
            _state.update {
                it.copy(
                    loading = true,
                    loadingMessage = "Atualizando listas de canais, filmes e series...",
                    error = null,
                    categories = emptyList(),
                    items = emptyList(),
                    hasMoreItems = false,
                    selectedCategoryId = null,
                )
            }
            // The three sections load in parallel. Each loadQuickItems turns its own failures into
            // an empty list, so one failing section does not stop the others.
            val liveDeferred = async { loadQuickItems(Section.Live, currentSession) }
            val moviesDeferred = async { loadQuickItems(Section.Movies, currentSession) }
            val seriesDeferred = async { loadQuickItems(Section.Series, currentSession) }
            val homeLive = liveDeferred.await()
            val homeMovies = moviesDeferred.await()
            val homeSeries = seriesDeferred.await()
            // Empty results leave the cache keys removed above absent.
            if (homeMovies.isNotEmpty()) saveHomeCache(Section.Movies, homeMovies)
            if (homeSeries.isNotEmpty()) saveHomeCache(Section.Series, homeSeries)
            // The live list has no row of its own here but still feeds the continue row.
            _state.update { current ->
                current.copy(
                    loading = false,
                    loadingMessage = null,
                    homeContentLoading = false,
                    homeMovies = homeMovies.take(12),
                    homeSeries = homeSeries.take(12),
                    homeContinue = buildHomeContinue(current.recentKeys, homeLive, homeMovies, homeSeries),
                )
            }
        }
    }

    internal fun loadHomeContent(showOverlay: Boolean = false) {
        val snapshot = state.value
        val session = snapshot.session ?: return
        if (session.isReviewUser()) return
        // Cancels any earlier home load so only the latest run writes home state.
        homeJob?.cancel()
        homeJob = viewModelScope.launch {
            loadHomeContentBody(this, showOverlay, session)
        }
    }

    // First 12 items of the section's first category; reuses the full section cache when filled.
    internal suspend fun loadQuickItems(section: Section, session: Session): List<MediaItemDto> {
        // When the section is cached, its first 12 entries are returned without network calls.
        sectionAllCache[section]?.takeIf { it.isNotEmpty() }?.let { return it.take(12) }
        // A failure or an empty category list returns an empty list instead of throwing.
        val category = runCatching { repository.categories(section, session).firstOrNull() }
            .getOrNull()
            ?: return emptyList()
        val items = runCatching { repository.items(section, session, category.id, 12) }
            .getOrDefault(emptyList())
            .distinctBy { mediaKey(section, it) }
        // The quick items become the section cache, and later readers see them as the section list
        // until something replaces them.
        if (items.isNotEmpty()) sectionAllCache[section] = items
        return items.take(12)
    }

    /**
     * Works in two phases: the first page of 18 items is shown, then the full section list loads
     * in the background into sectionAllCache.
     */
    private fun loadLibrary(section: Section) {
        val session = state.value.session ?: return
        viewModelScope.launch {
            _state.update {
                it.copy(
                    error = null,
                    loading = true,
                )
            }

            val categories = runCatching { repository.categories(section, session) }.getOrDefault(emptyList())
            // Live opens on all channels; other sections open on their first category, or on all
            // items when no categories came back.
            val initialCategoryId = categories.firstOrNull()?.id?.takeIf { section != Section.Live }
            val initialLibraryMode = when {
                section == Section.Live -> LibraryMode.All
                initialCategoryId != null -> LibraryMode.Category
                else -> LibraryMode.All
            }
            _state.update {
                it.copy(
                    error = null,
                    activeSection = section,
                    categories = categories,
                    selectedCategoryId = initialCategoryId,
                    libraryMode = initialLibraryMode,
                    items = emptyList(),
                    itemLimit = LIBRARY_PAGE_SIZE,
                    hasMoreItems = false,
                    loading = true,
                    focusedItem = null,
                    loadingMoreItems = false,
                )
            }
            // A failure gives an empty page rather than an error message.
            val allItems = runCatching {
                repository.items(section, session, initialCategoryId, LIBRARY_PAGE_SIZE)
            }.getOrDefault(emptyList()).distinctBy { mediaKey(section, it) }

            if (allItems.isNotEmpty()) {
                sectionAllCache[section] = allItems
            }

            // Refreshes the snapshot of any item already in the recent list with its freshly
            // loaded data.
            allItems.forEach { item ->
                val key = mediaKey(section, item)
                if (key in state.value.recentKeys) {
                    recentItemCache[key] = TypedItem(section, item)
                }
            }

            // A full page (18 items) sets hasMoreItems; 17 or fewer means no further page.
            _state.update {
                it.copy(
                    error = null,
                    activeSection = section,
                    categories = categories,
                    selectedCategoryId = initialCategoryId,
                    libraryMode = initialLibraryMode,
                    loading = false,
                    items = allItems,
                    itemLimit = LIBRARY_PAGE_SIZE,
                    hasMoreItems = allItems.size >= LIBRARY_PAGE_SIZE,
                    focusedItem = allItems.firstOrNull(),
                    loadingMoreItems = false,
                )
            }
            // The section's full list feeds Favorites, Recent and search beyond the page on screen.
            val fullList = loadAllItems(section, session, categories, ignoreCache = true)
            // Replaces the first page in the cache only when the full load returned something. The
            // screen list is not changed by it.
            if (fullList.isNotEmpty()) sectionAllCache[section] = fullList
        }
    }

    // A complete direct listing is used as is; otherwise items are also gathered category by category.
    private suspend fun loadAllItems(
        section: Section,
        session: Session,
        knownCategories: List<Category> = emptyList(),
        ignoreCache: Boolean = false,
    ): List<MediaItemDto> {
        // ignoreCache skips the cached list, which loadLibrary needs because the cache may only
        // hold its first page.
        if (!ignoreCache) {
            sectionAllCache[section]?.takeIf { it.isNotEmpty() }?.let { return it }
        }
        val direct = runCatching { repository.items(section, session, null) }.getOrDefault(emptyList())
        // For example, 120 direct items are returned as they are, while 500 or more, or none at
        // all, fall through to the per-category pass.
        if (direct.isNotEmpty() && direct.size < DIRECT_ITEM_LIMIT) {
            return direct.distinctBy { mediaKey(section, it) }
        }

        // Categories the caller already fetched are reused instead of being requested again.
        val categories = knownCategories.ifEmpty {
            runCatching { repository.categories(section, session) }.getOrDefault(emptyList())
        }

        val byCategory = loadAllItemsByCategory(categories, this, section, session)

        // Direct items come first, so for a duplicate key the direct copy is the one kept.
        return (direct + byCategory).distinctBy { mediaKey(section, it) }
    }

    /**
     * Fetches the first 18 items of the chosen category. hasMoreItems becomes true only for a full
     * page.
     */
    fun selectCategory(section: Section, categoryId: String) {
        val session = _state.value.session ?: return
        // Current items stay visible while the category page loads.
        _state.update {
            it.copy(
                loading = false,
                loadingMessage = null,
                selectedCategoryId = categoryId,
                libraryMode = LibraryMode.Category,
                items = it.items,
                loadingMoreItems = true,
                focusedItem = null,
                searchQuery = ""
            )
        }
        viewModelScope.launch {
            runCatching { repository.items(section, session, categoryId, 18) }
                .onSuccess { items ->
                    _state.update {
                        it.copy(
                            loading = false,
                            loadingMessage = null,
                            items = items,
                            itemLimit = LIBRARY_PAGE_SIZE,
                            hasMoreItems = items.size >= LIBRARY_PAGE_SIZE,
                            loadingMoreItems = false,
                            focusedItem = items.firstOrNull()
                        )
                    }
                }
                .onFailure { error ->
                    _state.update {
                        it.copy(loading = false, loadingMessage = null, error = error.message)
                    }
                }
        }
    }

    /**
     * Favorites, Recent and All are computed locally from sectionAllCache with no network call, so
     * they only contain what the cache currently holds.
     */
    fun selectLibraryMode(mode: LibraryMode) {
        val section = _state.value.activeSection
        if (section !in LIBRARY_SECTIONS) return
        // Search mode only resets the query and the results; the items list stays until a search
        // runs.
        if (mode == LibraryMode.Search) {
            _state.update {
                it.copy(
                    selectedCategoryId = null,
                    libraryMode = mode,
                    focusedItem = null,
                    searchQuery = "",
                    searchResults = emptyList()
                )
            }
            return
        }
        val all = sectionAllCache[section].orEmpty()
        val filtered = when (mode) {
            LibraryMode.Favorites -> all.filter { mediaKey(section, it) in _state.value.favoriteKeys }
            // Recent keeps the order of the recent list and drops keys that are not in the cache.
            LibraryMode.Recent -> itemsInRecentOrder(section, all, _state.value.recentKeys)
            else -> all
        }
        _state.update {
            it.copy(
                selectedCategoryId = null,
                libraryMode = mode,
                items = filtered,
                focusedItem = filtered.firstOrNull(),
                searchQuery = "",
                searchResults = emptyList()
            )
        }
    }

    fun focusItem(item: MediaItemDto) {
        _state.update {
            // Moving focus to another live channel clears the programme preview so the old
            // channel's guide is not shown. Other sections keep previewEpg as it is.
            val clearPreview = it.activeSection == Section.Live &&
                it.focusedItem?.streamId != item.streamId
            it.copy(
                focusedItem = item,
                previewEpg = if (clearPreview) emptyList() else it.previewEpg
            )
        }
    }

    fun loadPreviewEpg(item: MediaItemDto) {
        // Only loads for the item that still has focus in Live. The same check runs again after
        // the request, so a result that arrives after focus moved is dropped.
        if (_state.value.focusedItem?.streamId != item.streamId) return
        if (_state.value.activeSection != Section.Live) return
        val session = _state.value.session ?: return
        val id = item.streamId ?: return
        // Cancelling the previous job keeps at most one preview request running.
        previewEpgJob?.cancel()
        previewEpgJob = viewModelScope.launch {
            val programmes = runCatching { repository.epg(session, id).epg.take(2) }
                .getOrDefault(emptyList())
            if (_state.value.focusedItem?.streamId == id) {
                _state.update { it.copy(previewEpg = programmes) }
            }
        }
    }

    fun clearRestoreFocus() {
        _state.update { it.copy(restoreFocusKey = null) }
    }

    fun clearRestoreCategoryFocus() {
        _state.update { it.copy(restoreCategoryFocus = false) }
    }

    /**
     * Pages by asking for a larger limit each time and replacing the whole list rather than
     * appending: 18, then 36, then 54.
     */
    fun loadMoreItems() {
        val current = state.value
        val session = current.session ?: return
        val section = current.activeSection
        // Prevents overlapping loads and calls made after the last page.
        if (section !in LIBRARY_SECTIONS || current.loading || current.loadingMoreItems || !current.hasMoreItems) {
            return
        }
        // Favorites, Recent and Search are local lists and are never paged.
        if (current.libraryMode !in listOf(LibraryMode.All, LibraryMode.Category)) return

        val categoryId = current.selectedCategoryId
        val nextLimit = current.itemLimit + 18
        viewModelScope.launch {
            _state.update { it.copy(loadingMoreItems = true) }
            runCatching {
                repository.items(section, session, categoryId, nextLimit)
            }.onSuccess { loaded ->
                val distinct = loaded.distinctBy { mediaKey(section, it) }
                if (distinct.isNotEmpty()) sectionAllCache[section] = distinct
                // Paging goes on only if the result filled the new limit and grew. For example,
                // with limit 36, 36 items after 18 keeps paging, while 30 items stops it. An empty
                // result keeps the current items.
                _state.update {
                    it.copy(
                        loadingMoreItems = false,
                        items = distinct.ifEmpty { it.items },
                        itemLimit = nextLimit,
                        hasMoreItems = distinct.size >= nextLimit && distinct.size > it.items.size
                    )
                }
            }.onFailure {
                _state.update { it.copy(loadingMoreItems = false, hasMoreItems = false) }
            }
        }
    }

    /**
     * From Home, a movie or series first switches to its section in Recent mode with the item
     * focused, so closing its details lands there. Then the branch below opens details or plays.
     */
    fun playMediaItem(section: Section, item: MediaItemDto) {
        val current = state.value
        if (current.activeSection == Section.Home && section in setOf(Section.Movies, Section.Series)) {
            recordRecent(section, item)
            // The played item is added to the source so the Recent list contains it even when the
            // section cache does not. recordRecent has already put its key first.
            val source = listOf(item) + (sectionAllCache[section] ?: emptyList())
            val orderedRecents = itemsInRecentOrder(section, source.distinctBy { mediaKey(section, it) }, state.value.recentKeys)
            _state.update {
                it.copy(
                    activeSection = section,
                    selectedCategoryId = null,
                    libraryMode = LibraryMode.Recent,
                    items = orderedRecents,
                    focusedItem = item,
                    restoreFocusKey = mediaKey(section, item)
                )
            }
        }
        when (section) {
            Section.Live -> {
                recordRecent(section, item)
                item.streamId?.let { playLive(it, item.displayTitle) }
            }
            Section.Movies -> {
                // An item without a usable id only shows a toast.
                if (item.movieStreamId != null) openDetails(Section.Movies, item)
                else { showToast("Filme sem ID de reproducao."); return }
            }
            Section.Series -> {
                if (getSeriesStreamId(item) != null) openDetails(Section.Series, item)
                else { showToast("Serie sem ID de reproducao."); return }
            }
            else -> openDetails(section, item)
        }
    }

    fun openFeatured(featured: FeaturedContent) {
        // contentType chooses the path. Unknown types, and movie or series ids that do not parse
        // as Int, do nothing. Live and football fall back to opening a category.
        when (featured.contentType) {
            "movie" -> {
                val streamId = featured.streamId?.toIntOrNull()
                if (streamId != null) {
                    openDetails(
                        Section.Movies,
                        MediaItemDto(streamId = streamId, streamIcon = featured.imageUrl, name = featured.title)
                    )
                }
            }
            "series" -> {
                val seriesId = featured.streamId?.toIntOrNull()
                if (seriesId != null) {
                    openDetails(
                        Section.Series,
                        MediaItemDto(seriesId = seriesId, cover = featured.imageUrl, name = featured.title)
                    )
                }
            }
            "live", "football" -> {
                val streamId = featured.streamId?.toIntOrNull()
                if (streamId != null) {
                    val liveItem = MediaItemDto(streamId = streamId, streamIcon = featured.imageUrl, name = featured.displayTitle)
                    recordRecent(Section.Live, liveItem)
                    playLive(streamId, featured.displayTitle)
                } else {
                    openLiveCategory(featured)
                }
            }
        }
    }

    /**
     * The first fallback category id shows as selected at once; the resolved id may differ once
     * the categories arrive.
     */
    private fun openLiveCategory(featured: FeaturedContent) {
        val session = state.value.session ?: return
        _state.update {
            it.copy(
                loading = true,
                activeSection = Section.Live,
                libraryMode = LibraryMode.Category,
                items = emptyList(),
                selectedCategoryId = featured.fallbackCategoryIds.firstOrNull(),
                searchQuery = ""
            )
        }
        viewModelScope.launch {
            val categories = runCatching { repository.categories(Section.Live, session) }.getOrDefault(emptyList())
            val categoryId = resolveFeaturedCategoryId(featured, categories)
            if (categoryId == null) {
                _state.update {
                    it.copy(
                        loading = false,
                        activeSection = Section.Live,
                        categories = categories,
                        selectedCategoryId = null,
                        items = emptyList()
                    )
                }
                return@launch
            }
            val items = runCatching { repository.items(Section.Live, session, categoryId, 18) }.getOrDefault(emptyList())
            _state.update {
                it.copy(
                    loading = false,
                    activeSection = Section.Live,
                    categories = categories,
                    selectedCategoryId = categoryId,
                    libraryMode = LibraryMode.Category,
                    items = items,
                    focusedItem = items.firstOrNull()
                )
            }
        }
    }

    /**
     * Preference order: a category whose name matches the featured aliases, then a fallback id
     * present in the list, then the first fallback id even if it is unknown. The result is null
     * only with no name match and no fallback ids.
     */
    private fun resolveFeaturedCategoryId(
        featured: FeaturedContent,
        categories: List<Category>
    ): String? {
        val fallbackCategoryIds = featured.fallbackCategoryIds
        val existingCategoryIds = categories.mapTo(mutableSetOf()) { it.id }
        return categories.firstOrNull { it.matchesFeatured(featured) }?.id
            ?: fallbackCategoryIds.firstOrNull { it in existingCategoryIds }
            ?: fallbackCategoryIds.firstOrNull()
    }

    /**
     * Live items skip details and start playback. Other sections show the details panel at once
     * with related items and then call loadDetails in the background.
     */
    fun openDetails(section: Section, item: MediaItemDto) {
        if (section == Section.Live) {
            recordRecent(section, item)
            val streamId = item.streamId ?: return
            playLive(streamId, item.displayTitle)
            return
        }
        // Related items come from the section's cached list, without the opened item.
        // The restore key lets focus return to the opened card once the details close.
        val alreadyLoaded = sectionAllCache[section].orEmpty()
        // Related items are capped at 16.
        val relatedItems = alreadyLoaded
            .filterNot { mediaKey(section, it) == mediaKey(section, item) }
            .take(16)
        _state.update {
            it.copy(
                details = DetailsState(section, item, related = relatedItems),
                restoreFocusKey = mediaKey(section, item)
            )
        }
        viewModelScope.launch {
            loadDetails(this@RedmaxViewModel, item, section)
        }
    }

    /**
     * Tries the provider's VOD info first, then each title candidate, and returns the
     * first result with a synopsis. Otherwise returns the first result found, or the
     * VOD info when no candidate gave anything. Failed lookups count as no result.
     */
    internal suspend fun movieInfoWithFallback(
        title: String,
        session: Session?,
        movieId: Int?
    ): TmdbInfo? {
        if (session != null && movieId != null) {
            val vodInfo = runCatching { repository.vodInfo(session, movieId) }.getOrNull()
            if (vodInfo != null && vodInfo.hasSynopsis) return vodInfo
        }
        // Keeps the first result without a synopsis in case no candidate has one.
        var fallback: TmdbInfo? = null
        // For example, "Movie (2019)" is tried as is, then as "Movie".
        for (candidate in titleCandidates(title)) {
            val info = runCatching { repository.movieInfo(candidate) }.getOrNull() ?: continue
            if (info.hasSynopsis) return info
            if (fallback == null) fallback = info
        }
        // When no title lookup gave anything, VOD info is requested a second time and returned
        // even without a synopsis.
        if (fallback == null && session != null && movieId != null) {
            return runCatching { repository.vodInfo(session, movieId) }.getOrNull()
        }
        return fallback
    }

    private val TmdbInfo.hasSynopsis: Boolean
        get() = listOf(
            overview,
            description,
            descricao,
            descricaoAccent,
            plot,
            synopsis,
            sinopse,
            storyline
        ).any {
            // A field only counts when it is non-blank and not the literal text null or none, in
            // any letter case.
            !it.isNullOrBlank() && !it.equals("null", ignoreCase = true) &&
                !it.equals("none", ignoreCase = true)
        }

    private fun titleCandidates(title: String): List<String> {
        // Removes years in parentheses or brackets and any standalone four-digit number, then
        // collapses spaces. For example, "Title [2010] Part 2" becomes "Title Part 2".
        val cleanTitle = title
            .replace(Regex("\\(\\d{4}\\)"), " ")
            .replace(Regex("\\[\\d{4}\\]"), " ")
            .replace(Regex("\\b\\d{4}\\b"), " ")
            .replace(Regex("\\s+"), " ")
            .trim()
        // The trimmed original title is tried first. distinct drops the second entry when nothing
        // was stripped.
        return listOf(title.trim(), cleanTitle).filter { it.isNotBlank() }.distinct()
    }

    /**
     * Returns to the details' section and points restoreFocusKey at the opened item so focus goes
     * back to its card. With no details open, the section and key stay as they are.
     */
    fun closeDetails() {
        val details = state.value.details
        _state.update {
            it.copy(
                details = null,
                activeSection = details?.section ?: it.activeSection,
                restoreFocusKey = details?.let { current -> mediaKey(current.section, current.item) }
                    ?: it.restoreFocusKey
            )
        }
    }

    // *** PLAY / MODAL ***
    fun playFromDetails() {
        val details = state.value.details ?: return
        when (details.section) {
            Section.Movies -> {
                recordRecent(details.section, details.item)
                details.item.movieStreamId?.let {
                    playMovie(it, details.item.displayTitle, details.item.playExtension, details.item.directUrl)
                }
            }
            Section.Series -> {
                // Takes the first playable episode in the map's iteration order across seasons.
                val first = details.episodes.values.flatten().firstOrNull { it.playableId != null }
                if (first != null) {
                    recordRecent(details.section, details.item)
                    first.playableId?.let {
                        playEpisode(it, first.title ?: "Episodio ${first.episodeNum ?: ""}", first.playExtension, first.directUrl)
                    }
                    return
                }
                // No playable episode loaded yet: fetch the episode list, then play the first playable one.
                viewModelScope.launch {
                    val session = state.value.session ?: return@launch
                    val seriesId = getSeriesStreamId(details.item) ?: return@launch
                    val episodes = runCatching { repository.seriesEpisodes(session, seriesId).episodes }.getOrDefault(emptyMap())
                    val firstEpisode = episodes.values.flatten().firstOrNull { it.playableId != null } ?: return@launch
                    // details is still set at this point, and playEpisode reads it for the recent
                    // entry and the focus key before clearing it.
                    _state.update { it.copy(details = it.details?.copy(episodes = episodes)) }
                    firstEpisode.playableId?.let { id ->
                        playEpisode(id, firstEpisode.title ?: "Episodio ${firstEpisode.episodeNum ?: ""}",
                            firstEpisode.playExtension, firstEpisode.directUrl)
                    }
                }
            }
            else -> Unit
        }
    }

    /**
     * The primary URL comes from an http direct source when one is given; otherwise it is the
     * server path with the cleaned extension, or mp4. Fallbacks are attached, and starting
     * playback closes details.
     */
    fun playEpisode(episodeId: Int, title: String, extension: String?, directSource: String? = null) {
        val session = state.value.session ?: return
        // Records the series from the open details, not the episode itself.
        state.value.details?.let { recordRecent(Section.Series, it.item) }

        var assignedUrl: String? = null
        if (!directSource.isNullOrBlank() && directSource.startsWith("http", true)) {
            assignedUrl = RedmaxUrls.stream(directSource)
        }

        // The focus key prefers the open details item, then the focused item, then a built
        // "Series:id" key.
        _state.update { current ->
            current.copy(
                details = null,
                playback = PlaybackState(
                    title = title,
                    url = assignedUrl ?: RedmaxUrls.stream(
                        vodUrl(
                            session,
                            "series",
                            episodeId,
                            cleanExtension(extension) ?: "mp4",
                            encodeCredentials = false
                        )
                    ),
                    section = Section.Series,
                    focusKey = state.value.details?.let { mediaKey(Section.Series, it.item) } ?: state.value.focusedItem?.let { mediaKey(Section.Series, it) } ?: "Series:$episodeId",
                    fallbackUrls = vodFallbackUrls(session, "series", episodeId, extension, assignedUrl)
                )
            )
        }
    }

    fun playLive(streamId: Int, title: String) {
        val session = state.value.session ?: return
        // The configured live format decides the extension: hls or m3u8 give m3u8, anything else
        // gives ts.
        val preferredLiveFormat = state.value.config.content.liveStreamFormat.lowercase()
        val liveExtension = if (preferredLiveFormat == "hls" || preferredLiveFormat == "m3u8") "m3u8" else "ts"
        _state.update {
            it.copy(
                playback = PlaybackState(
                    title = title,
                    url = "${session.dns.url}/live/${session.username}/${session.password}/$streamId.$liveExtension",
                    section = Section.Live,
                    focusKey = state.value.focusedItem?.let { mediaKey(Section.Live, it) } ?: "Live:$streamId",
                    liveStreamId = streamId,
                    fallbackUrls = liveFallbackUrls(
                        session = session,
                        streamId = streamId,
                        requestedExtension = liveExtension
                    )
                )
            )
        }
        // The EPG overlay loads after playback starts; a failure sets an empty overlay.
        viewModelScope.launch {
            val epg = runCatching { repository.epg(session, streamId).epg.take(2) }.getOrDefault(emptyList())
            _state.update { it.copy(epgOverlay = epg) }
        }
    }

    private fun playMovie(movieId: Int, title: String, extension: String?, directSource: String? = null) {
        val session = state.value.session ?: return

        var assignedUrl: String? = null
        if (!directSource.isNullOrBlank() && directSource.startsWith("http", true)) {
            assignedUrl = RedmaxUrls.stream(directSource)
        }

        // Same focus key order as episodes: details item, then focused item, then "Movies:id".
        val movieFocusKey = state.value.details?.let { mediaKey(Section.Movies, it.item) } ?: state.value.focusedItem?.let { mediaKey(Section.Movies, it) } ?: "Movies:$movieId"
        _state.update { current ->
            current.copy(
                details = null,
                playback = PlaybackState(
                    title = title,
                    url = assignedUrl ?: RedmaxUrls.stream(
                        vodUrl(
                            session,
                            "movie",
                            movieId,
                            cleanExtension(extension) ?: "mp4",
                            encodeCredentials = false
                        )
                    ),
                    section = Section.Movies,
                    focusKey = movieFocusKey,
                    fallbackUrls = vodFallbackUrls(session, "movie", movieId, extension, assignedUrl)
                )
            )
        }
    }

    /**
     * Builds the candidate list for the player: the direct URL first, then for each extension the
     * with-extension and without-extension forms, each with raw and encoded credentials. With
     * preferred "mkv" the extensions are mkv, mp4, avi, ts and m3u8. The without-extension pair
     * repeats for every extension and distinct keeps only its first copy, so at most 2 + 10 + 2 =
     * 12 URLs remain.
     */
    private fun vodFallbackUrls(session: Session, type: String, id: Int, preferredExtension: String?, directUrl: String? = null): List<String> {
        val preferred = cleanExtension(preferredExtension)
        val extensions = listOfNotNull(preferred) + listOf("mp4", "mkv", "avi", "ts", "m3u8")
        val generatedUrls = extensions.distinct().flatMap { extension ->
            listOf(
                RedmaxUrls.stream(vodUrl(session, type, id, extension, encodeCredentials = false)),
                RedmaxUrls.stream(vodUrl(session, type, id, extension, encodeCredentials = true)),
                RedmaxUrls.stream(vodUrl(session, type, id, null, encodeCredentials = false)),
                RedmaxUrls.stream(vodUrl(session, type, id, null, encodeCredentials = true))
            )
        }

        return (listOfNotNull(directUrl) + generatedUrls).distinct()
    }

    fun playEpisodeItem(episode: Episode) {
        val playableId = episode.playableId
        if (playableId == null) {
            showToast("Episodio sem ID de reproducao.")
            return
        }
        playEpisode(playableId, episode.title ?: "Episodio ${episode.episodeNum ?: ""}", episode.playExtension, episode.directUrl)
    }

    /**
     * Movie id lookup. Unlike mediaKey it ignores series ids, and the plain id is the last resort.
     */
    val MediaItemDto.movieStreamId: Int?
        get() = streamId ?: streamIdCamel ?: movieId ?: movieIdCamel ?: vodId ?: vodIdCamel ?: id

    /**
     * Prefers series ids, then stream ids, then the plain id.
     */
    internal fun getSeriesStreamId(item: MediaItemDto): Int? = item.seriesId ?: item.seriesIdCamel ?: item.streamId ?: item.streamIdCamel ?: item.id
    // An id of zero or below counts as missing.
    private val Episode.playableId: Int? get() = id.takeIf { it > 0 } ?: episodeId ?: episodeIdCamel ?: streamId ?: streamIdCamel
    private val MediaItemDto.playExtension: String? get() = containerExtension ?: containerExtensionCamel ?: extension ?: ext
    private val Episode.playExtension: String? get() = containerExtension ?: containerExtensionCamel ?: extension ?: ext
    // First candidate field that holds an http(s) URL.
    private val MediaItemDto.directUrl: String? get() = listOf(directSource, directSourceCamel, directUrlSnake, directUrlCamel, source, streamUrl, streamUrlCamel, playUrl, playUrlCamel, videoUrl, videoUrlCamel, movieUrl, movieUrlCamel, vodUrl, vodUrlCamel, url, link).firstOrNull { value -> value?.startsWith("http", ignoreCase = true) == true }
    private val Episode.directUrl: String? get() = listOf(directSource, directSourceCamel, directUrlSnake, directUrlCamel, source, streamUrl, streamUrlCamel, playUrl, playUrlCamel, videoUrl, videoUrlCamel, episodeUrl, episodeUrlCamel, url, link).firstOrNull { value -> value?.startsWith("http", ignoreCase = true) == true }

    /**
     * Path form is base/type/user/password/id[.ext], after trimming trailing slashes from the
     * server URL. For example, movie 5 with mp4 gives base/movie/u/p/5.mp4.
     */
    private fun vodUrl(session: Session, mediaType: String, id: Int, extension: String?, encodeCredentials: Boolean): String {
        val base = session.dns.url.trimEnd('/')
        val username = if (encodeCredentials) encodePath(session.username) else session.username
        val password = if (encodeCredentials) encodePath(session.password) else session.password
        return "$base/$mediaType/$username/$password/$id${extension?.let { ".$it" }.orEmpty()}"
    }

    /**
     * URLEncoder writes spaces as +, which is form encoding; %20 is the form used inside a path
     * segment.
     */
    private fun encodePath(value: String): String = URLEncoder.encode(value, Charsets.UTF_8.name()).replace("+", "%20")
    private fun showToast(message: String) {
        Toast.makeText(getApplication<Application>(), message, Toast.LENGTH_LONG).show()
    }

    /**
     * Requested format first, then m3u8 and ts. Since the requested one is always one of these,
     * distinct leaves two URLs.
     */
    private fun liveFallbackUrls(session: Session, streamId: Int, requestedExtension: String): List<String> =
        listOf(requestedExtension, "m3u8", "ts")
            .distinct()
            .map { extension -> "${session.dns.url}/live/${session.username}/${session.password}/$streamId.$extension" }
    /**
     * " .MKV " becomes "mkv"; null or blank gives null so callers can apply their own default.
     */
    private fun cleanExtension(extension: String?): String? = extension
        ?.trim()
        ?.removePrefix(".")
        ?.lowercase()
        ?.takeIf { it.isNotBlank() }
    /**
     * After live playback, restoreFocusKey is cleared and category focus is requested instead.
     * After VOD playback, focus returns to the played item's key.
     */
    fun closePlayer() {
        val playback = state.value.playback
        _state.update {
            val closingSection = playback?.section ?: it.activeSection
            val playbackSection = playback?.section
            it.copy(
                playback = null,
                activeSection = closingSection,
                restoreFocusKey = if (playbackSection == Section.Live) null else playback?.focusKey ?: it.restoreFocusKey,
                restoreCategoryFocus = playbackSection == Section.Live
            )
        }
    }

    fun playNextLiveChannel() = playAdjacentLiveChannel(1)
    fun playPreviousLiveChannel() = playAdjacentLiveChannel(-1)

    // Steps through the live channel list, wrapping around at both ends.
    private fun playAdjacentLiveChannel(direction: Int) {
        val playback = state.value.playback ?: return
        val currentStreamId = playback.liveStreamId ?: return
        // Uses the on-screen list when Live is active and the list is non-empty, otherwise the
        // cached live list.
        val currentItems = state.value.items
            .takeIf { state.value.activeSection == Section.Live && it.isNotEmpty() }
            ?: sectionAllCache[Section.Live]
            .orEmpty()
        if (currentItems.isEmpty()) return

        // An unknown current channel counts as index 0, so next goes to index 1 and previous goes
        // to the last channel.
        val currentIndex = currentItems
            .indexOfFirst { it.streamId == currentStreamId }
            .takeIf { index -> index >= 0 }
            ?: 0
        // For example, with 10 channels, next from index 9 gives 0 and previous from index 0 gives
        // 9.
        val nextIndex = (currentIndex + direction).floorMod(currentItems.size)
        val nextChannel = currentItems[nextIndex]
        // A target without a streamId stops zapping at that position.
        val nextStreamId = nextChannel.streamId ?: return
        recordRecent(Section.Live, nextChannel)
        playLive(nextStreamId, nextChannel.displayTitle)
    }

    fun search(query: String) {
        // The section is captured now, so the search runs against the section that was active when
        // it was typed.
        val sourceSection = state.value.activeSection
        if (sourceSection !in LIBRARY_SECTIONS) return
        _state.update {
            it.copy(
                searchQuery = query,
                libraryMode = LibraryMode.Search
            )
        }
        // Every call restarts the search job, so only the latest query's runSearch keeps running.
        searchJob?.cancel()
        searchJob = viewModelScope.launch {
            runSearch(query, this@RedmaxViewModel, sourceSection)
        }
    }

    /**
     * Each edit rebuilds the query and runs search again.
     */
    fun appendSearch(value: String) = search(state.value.searchQuery + value)
    fun removeSearchCharacter() = search(state.value.searchQuery.dropLast(1))
    fun clearSearch() = search("")
    /**
     * Removes favorites and recents from disk and memory; the session and the home caches stay.
     */
    fun clearLocalData() {
        preferences.edit().remove("favorites").remove("recent").remove("recent_items").apply()
        recentItemCache.clear()
        _state.update { it.copy(homeContinue = emptyList(), favoriteKeys = emptySet(), recentKeys = emptyList()) }
    }

    fun testConnection() {
        viewModelScope.launch {
            _state.update { it.copy(loading = true, error = null) }
            runCatching {
                repository.config()
                // A missing session still counts as success once config has loaded.
                val session = state.value.session ?: return@runCatching null
                repository.categories(Section.Live, session)
            }.onSuccess {
                _state.update {
                    it.copy(
                        loading = false,
                        error = null
                    )
                }
                // After a successful test, Home content is reloaded when Home is showing.
                if (state.value.activeSection == Section.Home) loadHomeContent()
            }.onFailure { error ->
                _state.update {
                    it.copy(
                        loading = false,
                        error = error.message ?: "Falha no teste"
                    )
                }
            }
        }
    }

    fun toggleFavorite(section: Section, item: MediaItemDto) {
        val key = mediaKey(section, item)
        val next = _state.value.favoriteKeys.toMutableSet().apply {
            // add returns false for a key that is already present, and that key is then removed,
            // so each call flips the state.
            if (!add(key)) remove(key)
        }.toSet()
        preferences.edit().putStringSet("favorites", next).apply()
        _state.update { it.copy(favoriteKeys = next) }
        // Rebuilds the Favorites list when that mode is showing, so an item that was removed
        // disappears at once.
        if (_state.value.libraryMode == LibraryMode.Favorites) {
            selectLibraryMode(LibraryMode.Favorites)
        }
    }

    fun isFavorite(section: Section, item: MediaItemDto): Boolean =
        mediaKey(section, item) in _state.value.favoriteKeys

    /**
     * Moves the key to the front, drops its older copy and keeps at most 60 keys. For example, [B,
     * A, C] after playing A becomes [A, B, C]. Both the key list and the item snapshots are saved,
     * then the continue row is rebuilt.
     */
    private fun recordRecent(section: Section, item: MediaItemDto) {
        val canonicalKey = mediaKey(section, item)
        recentItemCache[canonicalKey] = TypedItem(section, item)
        val recents = (listOf(canonicalKey) + _state.value.recentKeys.filterNot { it == canonicalKey })
            .take(60)
        preferences.edit()
            .putString("recent", recents.joinToString(","))
            .apply()
        // Snapshots are only written for keys that are in recentItemCache.
        saveRecentItems(recents)
        _state.update {
            val liveItems = sectionAllCache[Section.Live].orEmpty()
            val movieItems = sectionAllCache[Section.Movies].orEmpty()
            val seriesItems = sectionAllCache[Section.Series].orEmpty()
            it.copy(
                recentKeys = recents,
                homeContinue = buildHomeContinue(recents, liveItems, movieItems, seriesItems)
            )
        }
    }

    internal fun buildHomeContinue(
        recentKeys: List<String>,
        live: List<MediaItemDto>,
        movies: List<MediaItemDto>,
        series: List<MediaItemDto>
    ): List<TypedItem> {
        // Later puts override earlier ones, so fresh section lists win over cached snapshots for
        // the same key.
        val indexed = buildMap<String, TypedItem> {
            putAll(recentItemCache)
            live.forEach { put(mediaKey(Section.Live, it), TypedItem(Section.Live, it)) }
            movies.forEach { put(mediaKey(Section.Movies, it), TypedItem(Section.Movies, it)) }
            series.forEach { put(mediaKey(Section.Series, it), TypedItem(Section.Series, it)) }
        }
        // Follows recent order, skips keys with no known item and stops at 8.
        return recentKeys.mapNotNull(indexed::get).take(8)
    }

    private fun itemsInRecentOrder(
        section: Section,
        items: List<MediaItemDto>,
        recentKeys: List<String>
    ): List<MediaItemDto> {
        // Order comes from recentKeys; items that are not in the recent list are dropped.
        val indexed = items.associateBy { mediaKey(section, it) }
        return recentKeys.mapNotNull(indexed::get)
    }

    internal fun normalizeSearch(value: String): String {
        // Same steps as normalizedToken, but with Locale.ROOT given explicitly for lowercasing.
        val normalized = Normalizer.normalize(value, Normalizer.Form.NFD)
            .replace(Regex("\\p{Mn}+"), "")
            .lowercase(Locale.ROOT)
        return normalized.replace(Regex("[^a-z0-9]+"), " ").trim()
    }

    private fun restoreSession(): Session? {
        // A missing or blank username, password or server URL means no session. The dns id, name
        // and primary flag have defaults.
        val username = preferences.getString("session_username", null)?.takeIf(String::isNotBlank) ?: return null
        val password = preferences.getString("session_password", null)?.takeIf(String::isNotBlank) ?: return null
        val dnsUrl = preferences.getString("session_dns_url", null)?.takeIf(String::isNotBlank) ?: return null
        return Session(
            username = username,
            password = password,
            dns = DnsServer(
                id = preferences.getInt("session_dns_id", 0),
                name = preferences.getString("session_dns_name", "Online") ?: "Online",
                url = dnsUrl,
                primary = preferences.getBoolean("session_dns_primary", false)
            )
        )
    }

    private fun restoreRecentItems(): List<TypedItem> {
        val raw = preferences.getString("recent_items", null).orEmpty()
        if (raw.isBlank()) return emptyList()
        // JSON that is corrupt or no longer matches the type gives an empty list instead of a
        // crash.
        return runCatching {
            Json.decodeFromString(ListSerializer(RecentSnapshot.serializer()), raw)
                .map { TypedItem(it.section, it.item) }
        }.getOrDefault(emptyList())
    }

    private fun cacheKey(section: Section) = "cache_${section.name.lowercase(Locale.ROOT)}"

    private fun clearLargeSectionCaches() {
        preferences.edit().apply {
            // Removes the persisted section list for each of Live, Movies and Series.
            LIBRARY_SECTIONS.forEach { section -> remove(cacheKey(section)) }
        }.apply()
    }

    private fun homeCacheKey(section: Section) = "home_cache_${section.name.lowercase(Locale.ROOT)}"

    internal fun restoreHomeCache(section: Section): List<MediaItemDto> {
        val raw = preferences.getString(homeCacheKey(section), null).orEmpty()
        if (raw.isBlank()) return emptyList()
        // A decoding error gives an empty list.
        return runCatching {
            Json.decodeFromString(SectionCacheSnapshot.serializer(), raw).items
        }.getOrDefault(emptyList())
    }

    internal fun saveHomeCache(section: Section, items: List<MediaItemDto>) {
        // Only the first 12 items are stored.
        preferences.edit()
            .putString(
                homeCacheKey(section),
                Json.encodeToString(
                    SectionCacheSnapshot.serializer(),
                    SectionCacheSnapshot(items = items.take(12))
                )
            )
            .apply()
    }

    private fun loadingTextFor(section: Section): String = when (section) {
        Section.Live -> "Preparando canais..."
        Section.Movies -> "Preparando filmes..."
        Section.Series -> "Preparando series..."
        else -> "Preparando informacoes..."
    }

    private fun saveRecentItems(recentKeys: List<String>) {
        // Written in the same order as recentKeys.
        val snapshots = recentKeys.mapNotNull { key ->
            recentItemCache[key]?.let { RecentSnapshot(it.section, it.item) }
        }
        preferences.edit()
            .putString(
                "recent_items",
                Json.encodeToString(ListSerializer(RecentSnapshot.serializer()), snapshots)
            )
            .apply()
    }

    internal fun saveSession(session: Session) {
        // apply writes in the background, while later reads of preferences in this process already
        // see the new values.
        preferences.edit()
            .putString("session_username", session.username)
            .putString("session_password", session.password)
            .putInt("session_dns_id", session.dns.id)
            .putString("session_dns_name", session.dns.name)
            .putString("session_dns_url", session.dns.url)
            .putBoolean("session_dns_primary", session.dns.primary)
            .apply()
    }

    private fun clearSavedSession() {
        // Removes exactly the keys that saveSession writes, so restoreSession returns null
        // afterwards.
        preferences.edit()
            .remove("session_username")
            .remove("session_password")
            .remove("session_dns_id")
            .remove("session_dns_name")
            .remove("session_dns_url")
            .remove("session_dns_primary")
            .apply()
    }
}

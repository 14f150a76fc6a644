package br.com.oblarel.tv.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import br.com.oblarel.tv.data.MediaItemDto
import br.com.oblarel.tv.data.RedmaxRepository
import br.com.oblarel.tv.data.Section
import br.com.oblarel.tv.data.isReviewUser
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class RedmaxViewModel(application: Application) : AndroidViewModel(application) {
    internal val repository = RedmaxRepository()
    private val preferences = application.getSharedPreferences("redplus_tv_library", Application.MODE_PRIVATE)
    private val savedFavorites = preferences.getStringSet(KEY_FAVORITES, emptySet()).orEmpty().toSet()
    private val savedRecent = preferences.getString(KEY_RECENT, "").orEmpty().split(',').filter { it.isNotBlank() }
    private val savedRecentItems = restoreRecentItems()
    private val savedSession = restoreSession()
    private val _state = MutableStateFlow(
        UiState(
            session = savedSession,
            selectedSection = if (savedSession != null && isReviewUser(savedSession)) {
                Section.Home
            } else if (savedSession != null) {
                Section.Home
            } else {
                Section.Home
            },
            favorites = savedFavorites,
            recent = savedRecentItems.map { mediaKey(it.section, it.item) }.ifEmpty { savedRecent },
        ),
    )
    val state: StateFlow<UiState> = _state
    private var homeJob: Job? = null
    private var previewEpgJob: Job? = null
    private val sectionAllCache = mutableMapOf<Section, List<MediaItemDto>>()
    private var qrJob: Job? = null
    private var searchJob: Job? = null
    private val recentItemCache = savedRecentItems
        .associateBy { mediaKey(it.section, it.item) }
        .toMutableMap()

    init {
        clearLargeSectionCaches()
        viewModelScope.launch {
            runCatching {
                _state.update {
                    it.copy(
                        message = if (savedSession != null && isReviewUser(savedSession)) null else "Preparando sua TV...",
                    )
                }
                val config = repository.config()
                val featured = repository.featured()
                _state.update {
                    it.copy(config = config, featured = featured)
                }
                if (savedSession != null && !isReviewUser(savedSession)) {
                    loadHomeContent(true)
                } else {
                    _state.update { it.copy(loading = false, message = null) }
                }
            }.onFailure { error ->
                _state.update {
                    it.copy(loading = false, message = null, error = error.message ?: "Erro ao carregar configuracao")
                }
            }
        }
    }

    fun login(username: String, password: String) {
        viewModelScope.launch {
            _state.update { it.copy(loading = true, error = null, message = "Entrando...") }
            runCatching {
                val session = repository.login(username, password)
                if (isReviewUser(session)) {
                    repository.featured()
                } else {
                    loadHomeContent(true)
                }
                session
            }.onSuccess { session ->
                preferences.edit()
                    .putString(KEY_SESSION_USERNAME, username)
                    .putString(KEY_SESSION_PASSWORD, password)
                    .apply()
                _state.update {
                    it.copy(
                        loading = isReviewUser(session),
                        error = null,
                        message = if (isReviewUser(session)) "Preparando sua TV..." else null,
                        session = session,
                        selectedSection = if (isReviewUser(session)) Section.Movies else Section.Home,
                    )
                }
                if (isReviewUser(session)) {
                    _state.update {
                        it.copy(
                            loading = false,
                            message = null,
                            homeRows = emptyMap(),
                            sectionItems = emptyList(),
                        )
                    }
                    openReviewMovie(session)
                }
            }.onFailure { error ->
                _state.update { it.copy(loading = false, error = error.message ?: "Erro ao entrar") }
            }
        }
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
        private val LIBRARY_SECTIONS = setOf(
            Section.Live,
            Section.Movies,
            Section.Series,
        )
        private const val LIBRARY_PAGE_SIZE = 18
        private const val INITIAL_LIBRARY_LIMIT = 18
        private const val HOME_ROW_LIMIT = 12
        private const val HOME_CONTINUE_LIMIT = 8
        private const val API_PAGE_LIMIT_GUESS = 500
    }
}

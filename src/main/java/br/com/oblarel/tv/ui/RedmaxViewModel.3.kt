package br.com.oblarel.tv.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import br.com.oblarel.tv.data.MediaItemDto
import br.com.oblarel.tv.data.RedmaxRepository
import br.com.oblarel.tv.data.Section
import br.com.oblarel.tv.data.Session
import br.com.oblarel.tv.data.isReviewUser
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class RedmaxViewModel(application: Application) : AndroidViewModel(application) {
    private val repository = RedmaxRepository()
    private val _state = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = _state.asStateFlow()
    private var qrJob: Job? = null
    private var homeJob: Job? = null
    private val sectionAllCache = mutableMapOf<Section, List<MediaItemDto>>()

    fun startQrLogin() {
        // A second call while polling is still running is ignored, so only one polling loop ever
        // runs.
        if (qrJob?.isActive == true) return
        qrJob = viewModelScope.launch {
            val start = runCatching { repository.qrLoginStart() }.getOrElse { error ->
                _state.update { it.copy(qrError = error.message ?: "Falha ao iniciar login por QR Code") }
                return@launch
            }

            val qrCode = start.code
            if (!start.success || qrCode.isNullOrBlank()) {
                _state.update {
                    it.copy(
                        qrError = start.message ?: "Nao foi possivel gerar o QR Code",
                    )
                }
                return@launch
            }

            val qrImageUrl = start.qrUrl ?: qrUrlForCode(qrCode)
            _state.update {
                it.copy(
                    qrCode = qrCode,
                    qrImageUrl = qrImageUrl,
                    qrError = "Aguardando leitura do QR Code",
                )
            }

            // Poll the login status every 3 seconds, up to 60 times.
            repeat(60) {
                // 60 rounds of 3000 ms give up after about 3 minutes, leaving the last message in
                // qrError.
                delay(3000)
                // A failed status request skips only this round; polling goes on until the 60
                // rounds run out.
                val status = runCatching { repository.qrLoginStatus(qrCode) }.getOrNull() ?: return@repeat
                val username = status.username
                val password = status.password
                val dns = status.dns
                // Success needs username, password and dns together; otherwise polling continues.
                if (status.success && username != null && password != null && dns != null) {
                    val session = Session(username = username, password = password, dns = dns)
                    saveSession(session)
                    _state.update {
                        it.copy(
                            loading = !session.isReviewUser(),
                            status = if (session.isReviewUser()) null else "Preparando sua Home...",
                            session = session,
                            section = Section.Home,
                            qrError = null,
                        )
                    }
                    if (!session.isReviewUser()) {
                        loadHomeContent(showOverlay = true)
                    }
                    // qrJob is this coroutine, so cancelling it ends the loop at the next delay
                    // instead of polling on after login.
                    qrJob?.cancel()
                } else if (!status.pending && !status.message.isNullOrBlank()) {
                    _state.update { it.copy(qrError = status.message) }
                }
            }
        }
    }

    fun restartQrLogin() {
        // Cancel first: startQrLogin returns early while the old job is still active.
        qrJob?.cancel()
        _state.update { it.copy(qrCode = null, qrImageUrl = null, qrError = "Gerando QR Code...") }
        startQrLogin()
    }

    private fun qrUrlForCode(code: String): String = "https://play.tvservice.example/tv-login?code=$code"

    fun logout() {
        homeJob?.cancel()
        sectionAllCache.clear()
        clearSavedSession()
        // Only config, featured items, favorites and recents survive logout.
        _state.update { UiState(loading = false, config = it.config, featured = it.featured, favoriteKeys = it.favoriteKeys, recentKeys = it.recentKeys) }
    }

    fun selectSection(section: Section) {
        val session = _state.value.session
        // Review users may only open Home, Live and Profile; any other section falls back to Home
        // without loading.
        if (session?.isReviewUser() == true && section !in listOf(Section.Home, Section.Live, Section.Profile)) {
            _state.update { it.copy(section = Section.Home) }
            return
        }
        // Lists, filters and search are cleared before loading, so the previous section's items
        // never show under the new one.
        _state.update { it.copy(section = section, error = null, items = emptyList(), filteredItems = emptyList(), libraryMode = LibraryMode.All, groups = emptyList(), activeGroup = null, activeCountGroup = null, search = "") }
        if (section in LIBRARY_SECTIONS) {
            loadLibrary(section)
        } else if (section == Section.Home) {
            loadHomeContent()
        }
    }

    fun showHome() = selectSection(Section.Home)

}

/*
 * Signs in through the repository. On success with a dns it builds and saves a Session and
 * switches to Home. Unless isReviewUser, it then loads home content with the overlay.
 */
package br.com.oblarel.tv.ui

import br.com.oblarel.tv.data.Section
import br.com.oblarel.tv.data.Session
import br.com.oblarel.tv.data.isReviewUser
import kotlinx.coroutines.flow.update

internal suspend fun RedmaxViewModel.loginBody(username: String, password: String) {
    // The review account signs in without showing a loading message
    val isReviewBoot = username.equals("reviewer@demo", ignoreCase = true) && password == "REVIEW_PASSWORD"
    _state.update { it.copy(loading = true, loadingMessage = if (isReviewBoot) null else "Entrando na sua conta...") }
    // Thrown exceptions end up in onFailure, which clears loading and sets an error message.
    runCatching { repository.login(username, password) }
        .onSuccess { result ->
            val dns = result.dns
            // A successful result without a dns counts as a failed login.
            if (result.success && dns != null) {
                val s = Session(username, password, dns)
                saveSession(s)
                // For ordinary users loading stays true, so the loading message carries on into
                // the home load.
                _state.update { it.copy(session = s, activeSection = Section.Home, loading = !s.isReviewUser(), loadingMessage = if (s.isReviewUser()) null else "Preparando sua Home...", error = null) }
                if (!s.isReviewUser()) loadHomeContent(showOverlay = true)
            } else _state.update { it.copy(loading = false, loadingMessage = null, error = result.message ?: "Login invalido") }
        }
        .onFailure { _state.update { state -> state.copy(loading = false, loadingMessage = null, error = it.message ?: "Falha no login") } }
}

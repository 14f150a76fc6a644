/*
 * Cycles the home loading message through fixed entries every 1.2 seconds until the calling
 * coroutine is cancelled.
 */
package br.com.oblarel.tv.ui

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update

internal suspend fun rotateHomeMessages(model: RedmaxViewModel) {
    val entries = listOf(
        "Preparando sua Home...",
        "Carregando jogos de hoje...",
        "Carregando filmes recentes...",
        "Carregando series recentes...",
        "Finalizando sua Home...",
    )
    var index = 0
    while (true) {
        // The modulo wraps the index, so index 5 shows entry 0 again.
        model._state.update { it.copy(loadingMessage = entries[index % entries.size]) }
        index++
        delay(1_200)
    }
}

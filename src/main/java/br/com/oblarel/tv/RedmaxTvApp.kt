/*
 * Draws the whole TV interface from one RedmaxViewModel. The root reads the UiState flow and picks
 * one screen by priority: the player, then details, then sign-in when there is no session, and
 * otherwise the menu with the home, library or profile pane. Every screen reads that same state
 * snapshot and sends user actions back as ViewModel calls, and the state that results redraws the
 * view. Focus is steered by FocusRequesters when the state asks for a restore, and each screen
 * clears that request through the model so it runs once. Lists are lazy rows and columns of fixed
 * 140 dp cards whose images load by URL.
 */
package br.com.oblarel.tv

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.input.rememberTextFieldState
import androidx.compose.foundation.text.input.TextFieldLineLimits
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedSecureTextField
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import br.com.oblarel.tv.data.MediaItemDto
import br.com.oblarel.tv.data.RedmaxUrls
import br.com.oblarel.tv.data.Section
import br.com.oblarel.tv.data.TmdbInfo
import br.com.oblarel.tv.ui.DetailsState
import br.com.oblarel.tv.ui.LibraryMode
import br.com.oblarel.tv.ui.PlaybackState
import br.com.oblarel.tv.ui.RedmaxViewModel
import br.com.oblarel.tv.ui.UiState
import br.com.oblarel.tv.ui.VideoPlayer
import br.com.oblarel.tv.ui.displayTitle
import br.com.oblarel.tv.ui.mediaKey
import br.com.oblarel.tv.ui.poster
import coil3.compose.AsyncImage

/** The whole TV screen: sign-in, the menu and its sections, details and the player. */
@Composable
fun RedmaxTvApp() {
    // viewModel() returns the instance scoped to the hosting owner, so recompositions and
    // configuration changes keep the same model and its state.
    val model: RedmaxViewModel = viewModel()
    // Collection runs only while the lifecycle is at least started, and each new UiState
    // recomposes the tree below.
    val state by model.state.collectAsStateWithLifecycle()
    MaterialTheme(colorScheme = darkColorScheme(primary = Color(0xFFFF3045), onPrimary = Color.White, background = Color(0xFF111827))) {
        Box(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
            // The values are copied to locals so the null checks in the when below smart-cast them
            // to non-null for the screen calls.
            val playback = state.playback
            val details = state.details
            // The order of the branches sets the priority: a running playback hides everything,
            // even open details, and details hide both the sign-in and menu screens.
            when {
                playback != null -> PlayerScreen(model, state, playback)
                details != null -> DetailsScreen(model, details)
                state.session == null -> SignInScreen(model, state)
                else -> MainScreen(model, state)
            }
            // The error and loading layers come after the screen inside the same Box, so they are
            // drawn on top of whichever screen is shown.
            state.error?.let {
                Text(it, color = Color(0xFFFF8A80), modifier = Modifier.align(Alignment.BottomCenter).padding(16.dp))
            }
            if (state.loading) {
                // This layer fills the whole box and covers the screen for as long as loading is
                // true; a null message falls back to the generic text.
                Box(Modifier.fillMaxSize().background(Color(0xCC000000)), contentAlignment = Alignment.Center) {
                    Text(state.loadingMessage ?: "Carregando...", color = Color.White)
                }
            }
        }
    }
}

@Composable
private fun SignInScreen(model: RedmaxViewModel, state: UiState) {
    // The field states are remembered in this composition, so typed text survives recomposition
    // but starts empty each time the sign-in screen is shown again.
    val username = rememberTextFieldState()
    val password = rememberTextFieldState()
    // A polling left from before a sign-out would keep startQrLogin from making a new code.
    LaunchedEffect(Unit) { model.restartQrLogin() }
    Row(Modifier.fillMaxSize().padding(48.dp), horizontalArrangement = Arrangement.spacedBy(48.dp)) {
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text(state.config.app.name, style = MaterialTheme.typography.headlineMedium, color = Color.White)
            OutlinedTextField(username, label = { Text("Usuario") }, lineLimits = TextFieldLineLimits.SingleLine)
            OutlinedSecureTextField(password, label = { Text("Senha") })
            // The field text is sent exactly as typed, with no trimming and no empty check here,
            // so the result depends on what login does with it.
            Button(onClick = { model.login(username.text.toString(), password.text.toString()) }) { Text("Entrar") }
        }
        // This column only shows the code, URL and message that the model puts in state, and each
        // line is left out while its value is null.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text("Entrar com QR Code", style = MaterialTheme.typography.titleLarge, color = Color.White)
            state.qrCode?.let { Text("Codigo: $it", color = Color.White, fontWeight = FontWeight.Bold) }
            state.qrUrl?.let { Text(it, color = Color.White) }
            state.qrMessage?.let { Text(it, color = Color.LightGray) }
            // This is the same call the screen makes on entry, so a manual press also replaces any
            // running polling before a new code is asked for.
            OutlinedButton(onClick = model::restartQrLogin) { Text("Gerar novo QR Code") }
        }
    }
}

@Composable
private fun MainScreen(model: RedmaxViewModel, state: UiState) {
    // The config content flags decide which library entries exist; Home and Profile are always
    // offered.
    val content = state.config.content
    Row(Modifier.fillMaxSize()) {
        Column(Modifier.width(180.dp).padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Home goes through showHome, while every other entry calls selectSection with its
            // section.
            MenuButton("Inicio", R.drawable.redplus_icon, state.activeSection == Section.Home) { model.showHome() }
            if (content.showLive) MenuButton("Ao vivo", R.drawable.menu_live_3d, state.activeSection == Section.Live) { model.selectSection(Section.Live) }
            if (content.showMovies) MenuButton("Filmes", R.drawable.menu_movies_3d, state.activeSection == Section.Movies) { model.selectSection(Section.Movies) }
            if (content.showSeries) MenuButton("Series", R.drawable.menu_series_3d, state.activeSection == Section.Series) { model.selectSection(Section.Series) }
            MenuButton("Perfil", R.drawable.menu_profile_3d, state.activeSection == Section.Profile) { model.selectSection(Section.Profile) }
        }
        Box(Modifier.weight(1f).fillMaxSize().padding(12.dp)) {
            // Any section other than Home and Profile is shown by the shared library screen, which
            // gets the section so it can pass it back in its calls.
            when (state.activeSection) {
                Section.Home -> HomeScreen(model, state)
                Section.Profile -> ProfileScreen(model, state)
                else -> LibraryScreen(model, state, state.activeSection)
            }
        }
    }
}

@Composable
private fun MenuButton(label: String, icon: Int, selected: Boolean, onClick: () -> Unit) {
    // Selection is shown only by the colour set: filled colours for the active entry and outlined
    // colours for the rest, on the same Button.
    val colors = if (selected) ButtonDefaults.buttonColors() else ButtonDefaults.outlinedButtonColors()
    Button(onClick = onClick, colors = colors, modifier = Modifier.fillMaxWidth()) {
        // The icon is decorative because the label beside it names the entry, so it has no content
        // description.
        Image(painterResource(icon), contentDescription = null, modifier = Modifier.size(20.dp))
        Text(label, modifier = Modifier.padding(start = 8.dp))
    }
}

@Composable
private fun HomeScreen(model: RedmaxViewModel, state: UiState) {
    // Each shelf is one LazyColumn item that holds its own LazyRow, so the rows scroll sideways on
    // their own while the column scrolls down.
    LazyColumn(verticalArrangement = Arrangement.spacedBy(16.dp)) {
        item { OutlinedButton(onClick = model::refreshHome) { Text("Atualizar") } }
        item {
            Shelf(title = "Destaques") {
                // Featured cards pass an empty focus handler, so focusing one loads nothing and
                // only a click calls openFeatured.
                items(state.featured) { featured ->
                    Card(featured.title, featured.imageUrl, onFocus = {}) { model.openFeatured(featured) }
                }
            }
        }
        // The continue shelf is left out while it is empty. The movie and series shelves below
        // depend on the config flags instead, so they appear even when their lists are empty.
        if (state.homeContinue.isNotEmpty()) item {
            Shelf(title = "Continuar assistindo") {
                // Each TypedItem carries its own section, so movies and series can share this row
                // and still build the right media key and play call.
                items(state.homeContinue) { typed ->
                    MediaCard(model, typed.section, typed.item, state)
                }
            }
        }
        if (state.config.content.showMovies) item {
            Shelf(title = "Filmes") { items(state.homeMovies) { MediaCard(model, Section.Movies, it, state) } }
        }
        if (state.config.content.showSeries) item {
            Shelf(title = "Series") { items(state.homeSeries) { MediaCard(model, Section.Series, it, state) } }
        }
    }
}

@Composable
private fun Shelf(title: String, content: androidx.compose.foundation.lazy.LazyListScope.() -> Unit) {
    // Renders a title above a horizontal lazy row. The content is a LazyListScope builder, so
    // callers add cards with items(...) just as they would inside a LazyRow.
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(title, style = MaterialTheme.typography.titleMedium, color = Color.White)
        LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp), content = content)
    }
}

@Composable
private fun LibraryScreen(model: RedmaxViewModel, state: UiState, section: Section) {
    // One requester serves the whole library, and only the selected category chip attaches it, so
    // requestFocus lands on that chip.
    val categoryFocus = remember { FocusRequester() }
    // The effect is keyed on the flag, so it runs when the flag turns true, asks for focus, and
    // then clears the flag through the model so it fires once per request. runCatching swallows
    // the exception that requestFocus throws when no node holds the requester, for example when
    // the selected chip is not composed.
    LaunchedEffect(state.restoreCategoryFocus) {
        if (state.restoreCategoryFocus) {
            runCatching { categoryFocus.requestFocus() }
            model.clearRestoreCategoryFocus()
        }
    }
    // Search mode shows the items from the search results; every other mode shows state.items as
    // the model built it.
    val shown = if (state.libraryMode == LibraryMode.Search) state.searchResults.map { it.item } else state.items
    LazyColumn(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        item {
            LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                items(state.categories) { category ->
                    val selected = category.id == state.selectedCategoryId
                    val modifier = if (selected) Modifier.focusRequester(categoryFocus) else Modifier
                    Chip(category.name, selected, modifier) { model.selectCategory(section, category.id) }
                }
            }
        }
        item {
            LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Category mode has no chip of its own: it is reached by picking a category, and
                // while it is active none of these mode chips is drawn as selected.
                items(listOf(LibraryMode.All to "Todos", LibraryMode.Favorites to "Favoritos", LibraryMode.Recent to "Recentes", LibraryMode.Search to "Buscar")) { (mode, label) ->
                    Chip(label, state.libraryMode == mode) { model.selectLibraryMode(mode) }
                }
            }
        }
        // The programme preview appears only in the live section and only once previewEpg has
        // entries. Each line joins the start and title with a space and skips whichever of them is
        // null.
        if (section == Section.Live && state.previewEpg.isNotEmpty()) item {
            Column {
                Text("A seguir", color = Color.White, fontWeight = FontWeight.Bold)
                state.previewEpg.forEach { Text(listOfNotNull(it.start, it.title).joinToString(" "), color = Color.White) }
            }
        }
        // The on-screen keyboard takes the place of typing on a remote, and it appears only in
        // search mode.
        if (state.libraryMode == LibraryMode.Search) item { SearchKeyboard(model, state.searchQuery) }
        // Five 140 dp cards fit beside the menu on a 960 dp screen.
        items(shown.chunked(5)) { row ->
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // chunked(5) splits 18 items into rows of 5, 5, 5 and 3, so the last row is simply
                // shorter. Library cards also carry the favourite chip.
                row.forEach { MediaCard(model, section, it, state, showFavorite = true) }
            }
        }
        // Load more is offered only in All and Category mode, the two modes that page. The button
        // is disabled while a page loads, so it cannot start a second request meanwhile.
        if (state.hasMoreItems && state.libraryMode in listOf(LibraryMode.All, LibraryMode.Category)) item {
            OutlinedButton(onClick = model::loadMoreItems, enabled = !state.loadingMoreItems) { Text("Carregar mais") }
        }
    }
}

@Composable
private fun SearchKeyboard(model: RedmaxViewModel, query: String) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text("Busca: $query", color = Color.White)
        // Only the label is uppercased, so each key sends the lowercase character from these
        // strings. The last row ends with a space key that is labelled Espaco.
        listOf("abcdefghijklm", "nopqrstuvwxyz", "0123456789 ").forEach { keys ->
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                keys.forEach { key -> Chip(if (key == ' ') "Espaco" else key.uppercase(), false) { model.appendSearch(key.toString()) } }
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            // Apagar drops one character and Limpar empties the query; the query text shown above
            // comes straight from state.
            Chip("Apagar", false) { model.removeSearchCharacter() }
            Chip("Limpar", false) { model.clearSearch() }
        }
    }
}

@Composable
private fun Chip(label: String, selected: Boolean, modifier: Modifier = Modifier, onClick: () -> Unit) {
    val colors = if (selected) ButtonDefaults.buttonColors() else ButtonDefaults.outlinedButtonColors()
    Button(onClick = onClick, colors = colors, modifier = modifier) { Text(label) }
}

@Composable
private fun MediaCard(model: RedmaxViewModel, section: Section, item: MediaItemDto, state: UiState, showFavorite: Boolean = false) {
    // The key built from section and item is compared with state.restoreFocusKey to decide which
    // single card takes focus back.
    val key = mediaKey(section, item)
    // Each card holds its own requester, remembered so that it stays the same object across
    // recompositions.
    val focus = remember { FocusRequester() }
    // Every card runs this effect when the restore key changes, but only the card whose key
    // matches asks for focus and clears the request. runCatching drops the failure if the
    // requester is not yet attached.
    LaunchedEffect(state.restoreFocusKey) {
        if (state.restoreFocusKey == key) {
            runCatching { focus.requestFocus() }
            model.clearRestoreFocus()
        }
    }
    Column(Modifier.width(140.dp)) {
        // On focus the model is told which item has focus, and a live channel also starts its
        // programme preview, so moving along a row of channels starts one load per channel
        // focused. A click goes to playMediaItem.
        Card(item.displayTitle, item.poster, Modifier.focusRequester(focus), onFocus = {
            model.focusItem(item)
            if (section == Section.Live) model.loadPreviewEpg(item)
        }) { model.playMediaItem(section, item) }
        if (showFavorite) {
            // Favourite status is read from the model during composition, so the label reflects
            // what isFavorite returned at the last recomposition.
            val favorite = model.isFavorite(section, item)
            Chip(if (favorite) "Desfavoritar" else "Favoritar", favorite) { model.toggleFavorite(section, item) }
        }
    }
}

@Composable
private fun Card(title: String, image: String?, modifier: Modifier = Modifier, onFocus: () -> Unit, onClick: () -> Unit) {
    // Every card is a 140 dp outlined button. onFocusChanged fires on every focus change, and the
    // callback runs only when focus is gained, not when it is lost.
    OutlinedButton(
        onClick = onClick,
        shape = RoundedCornerShape(8.dp),
        modifier = modifier.width(140.dp).onFocusChanged { if (it.isFocused) onFocus() },
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            // The image string, which may be null, passes through RedmaxUrls.image before Coil
            // loads it. The title doubles as the content description, which the tests use to find
            // cards.
            AsyncImage(model = RedmaxUrls.image(image), contentDescription = title, modifier = Modifier.size(96.dp))
            Text(title, maxLines = 2, color = Color.White)
        }
    }
}

@Composable
private fun DetailsScreen(model: RedmaxViewModel, details: DetailsState) {
    // While details are shown, Back closes them instead of leaving the activity.
    BackHandler { model.closeDetails() }
    val play = remember { FocusRequester() }
    // The effect is keyed on the item, so opening a related title in place moves focus back to
    // Assistir. runCatching drops the failure if the requester is not attached.
    LaunchedEffect(details.item) { runCatching { play.requestFocus() } }
    LazyColumn(Modifier.fillMaxSize().padding(32.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(24.dp)) {
                AsyncImage(model = RedmaxUrls.image(details.item.poster), contentDescription = details.item.displayTitle, modifier = Modifier.size(160.dp))
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(details.item.displayTitle, style = MaterialTheme.typography.headlineMedium, color = Color.White)
                    // The fixed text is shown when tmdb is null or when none of its fields holds
                    // usable text.
                    Text(details.tmdb?.synopsis() ?: "Sinopse indisponivel", color = Color.LightGray)
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        Button(onClick = model::playFromDetails, modifier = Modifier.focusRequester(play)) { Text("Assistir") }
                        OutlinedButton(onClick = model::closeDetails) { Text("Fechar") }
                    }
                }
            }
        }
        // Each season key and its episode list become one shelf. An episode without a title shows
        // its number, and if the number is null too, nothing follows Episodio.
        details.episodes.forEach { (season, episodes) ->
            item {
                Shelf(title = "Temporada $season") {
                    items(episodes) { episode ->
                        OutlinedButton(onClick = { model.playEpisodeItem(episode) }) {
                            Text(episode.title ?: "Episodio ${episode.episodeNum ?: ""}")
                        }
                    }
                }
            }
        }
        if (details.related.isNotEmpty()) item {
            Shelf(title = "Relacionados") {
                items(details.related) { related ->
                    Card(related.displayTitle, related.poster, onFocus = {}) { model.openDetails(details.section, related) }
                }
            }
        }
    }
}

/**
 * Returns the first field in this order that is not null, not blank and not the text null or none
 * in any letter case; if every field fails, the result is null. For example, an overview of "None"
 * and a description of "Uma história" give the description.
 */
private fun TmdbInfo.synopsis(): String? =
    listOf(overview, description, descricao, descricaoAccent, plot, synopsis, sinopse, storyline)
        .firstOrNull { !it.isNullOrBlank() && !it.equals("null", true) && !it.equals("none", true) }

@Composable
private fun PlayerScreen(model: RedmaxViewModel, state: UiState, playback: PlaybackState) {
    // While the player is shown, Back closes it instead of leaving the app.
    BackHandler { model.closePlayer() }
    Box(Modifier.fillMaxSize().background(Color.Black)) {
        // The player gets the main URL together with its fallbacks; what happens when a URL fails
        // is left to VideoPlayer.
        VideoPlayer(playback.url, Modifier.fillMaxSize(), fallbackUrls = playback.fallbackUrls)
        Column(Modifier.align(Alignment.TopStart).padding(24.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(playback.title, style = MaterialTheme.typography.titleLarge, color = Color.White)
            // Overlay lines are built like the library preview: start and title joined by a space,
            // with a null part skipped.
            state.epgOverlay.forEach { Text(listOfNotNull(it.start, it.title).joinToString(" "), color = Color.White) }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Channel switching is offered only when playback carries a live stream id, so
                // movies and episodes show only Fechar.
                if (playback.liveStreamId != null) {
                    OutlinedButton(onClick = model::playPreviousLiveChannel) { Text("Canal anterior") }
                    OutlinedButton(onClick = model::playNextLiveChannel) { Text("Proximo canal") }
                }
                OutlinedButton(onClick = model::closePlayer) { Text("Fechar") }
            }
        }
    }
}

@Composable
private fun ProfileScreen(model: RedmaxViewModel, state: UiState) {
    // Without a session the screen draws nothing; the root shows sign-in in that case before the
    // menu is reached.
    val session = state.session ?: return
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text("Usuario: ${session.username}", color = Color.White)
        Text("Servidor: ${session.dns.name}", color = Color.White)
        Button(onClick = model::testConnection) { Text("Testar conexao") }
        OutlinedButton(onClick = model::clearLocalData) { Text("Limpar dados locais") }
        OutlinedButton(onClick = model::logout) { Text("Sair") }
    }
}

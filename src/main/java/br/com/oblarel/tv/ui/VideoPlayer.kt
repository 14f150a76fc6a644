/*
 * Plays a media URL in a Compose screen through an ExoPlayer shown in a PlayerView, and moves to
 * backup URLs when playback fails. The URL list gives an active index, and the active URL keys a
 * freshly built player. Advancing the index therefore builds a new player, and the disposal effect
 * releases the old one. Two effects advance the index: a player error, or no sign of playback
 * after a grace period. The index only grows and stops at the last URL.
 */
package br.com.oblarel.tv.ui

import android.widget.FrameLayout
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import kotlinx.coroutines.delay

@Composable
fun VideoPlayer(
    url: String,
    modifier: Modifier = Modifier,
    showController: Boolean = true,
    fallbackUrls: List<String> = emptyList()
) {
    val context = LocalContext.current
    // The primary URL comes first, then the fallbacks, with blanks and repeats dropped; for "a"
    // with fallbacks "", "a", "b" the list is "a", "b".
    val playableUrls = remember(url, fallbackUrls) {
        (listOf(url) + fallbackUrls).filter { it.isNotBlank() }.distinct()
    }
    // Keyed on the list, so a new set of URLs restarts at the first entry.
    var activeUrlIndex by remember(playableUrls) { mutableIntStateOf(0) }
    // If every URL was blank, the list is empty and the raw url is used instead.
    val activeUrl = playableUrls.getOrElse(activeUrlIndex) { url }

    // Rebuilt only when the active URL changes; each switch leaves the previous instance to be
    // released by the disposal effect below.
    val player = remember(activeUrl) {
        // Sends a fixed user agent, follows redirects between http and https, and gives up after
        // 12 s connecting or 18 s waiting on a read.
        val httpDataSourceFactory = DefaultHttpDataSource.Factory()
            .setUserAgent("VLC/3.0.18 LibVLC/3.0.18 RedPlusTV/1.0")
            .setAllowCrossProtocolRedirects(true)
            .setConnectTimeoutMs(12_000)
            .setReadTimeoutMs(18_000)

        val renderersFactory = DefaultRenderersFactory(context)
            .setEnableDecoderFallback(true)
            .setAllowedVideoJoiningTimeMs(10_000L)

        // Keeps 25 to 90 s buffered, starts playback once 2.5 s is loaded, and needs 5 s after a
        // stall.
        val loadControl = DefaultLoadControl.Builder()
            .setBufferDurationsMs(
                25_000,
                90_000,
                2_500,
                5_000
            )
            .setPrioritizeTimeOverSizeThresholds(true)
            .build()

        // Lets tracks exceed the decoders' reported capabilities rather than select none.
        val trackSelector = DefaultTrackSelector(context).apply {
            setParameters(
                buildUponParameters()
                    .setExceedRendererCapabilitiesIfNecessary(true)
                    .setAllowAudioMixedMimeTypeAdaptiveness(true)
                    .build()
            )
        }

        ExoPlayer.Builder(context, renderersFactory)
            .setMediaSourceFactory(DefaultMediaSourceFactory(httpDataSourceFactory))
            .setLoadControl(loadControl)
            .setTrackSelector(trackSelector)
            .build().apply {
            repeatMode = Player.REPEAT_MODE_OFF
            setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(C.USAGE_MEDIA)
                    .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
                    .build(),
                true
            )
            setMediaItem(MediaItem.fromUri(activeUrl))
            prepare()
            playWhenReady = true
        }
    }

    // Keyed on the player, so each new instance gets its own listener.
    LaunchedEffect(player, playableUrls) {
        player.addListener(object : Player.Listener {
            override fun onPlayerError(error: PlaybackException) {
                // An error on the last URL leaves the index unchanged, so playback stays failed
                // there.
                if (activeUrlIndex < playableUrls.lastIndex) {
                    activeUrlIndex += 1
                }
            }
        })
    }

    // Switch to the next URL if playback hasn't properly started after a grace period
    LaunchedEffect(player, activeUrl, playableUrls) {
        if (playableUrls.size <= 1) return@LaunchedEffect
        delay(8_000L)
        // A ready state at position zero still counts as started.
        val positionMoved = player.currentPosition > 0L || player.playbackState == Player.STATE_READY
        // After 8 s, no sign of starting moves to the next URL, never past
        // the last.
        if (!positionMoved && activeUrlIndex < playableUrls.lastIndex) {
            activeUrlIndex += 1
        }
    }

    // Releasing here frees each replaced player, as well as the last one when the screen is left.
    DisposableEffect(player) {
        onDispose {
            player.release()
        }
    }

    // The factory runs once, so update rebinds the view to each new player after a URL switch.
    AndroidView(
        modifier = modifier,
        factory = { ctx ->
            PlayerView(ctx).apply {
                this.player = player
                useController = showController
                resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
                controllerShowTimeoutMs = 4000
                setShowBuffering(PlayerView.SHOW_BUFFERING_WHEN_PLAYING)
                keepScreenOn = true
                layoutParams = FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT
                )
            }
        },
        update = { playerView ->
            playerView.player = player
        }
    )
}

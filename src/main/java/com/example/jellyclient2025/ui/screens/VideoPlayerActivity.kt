/*
 * Opens a full-screen, landscape video player from intent extras and keeps the player alive when
 * the activity is recreated. onCreate copies the title, metadata, media details and a cast/crew
 * JSON into the PlayerViewModel, takes the one-time playlist from its companion and finds the
 * current item in it. It builds an ExoPlayer from the stored settings only when the view model
 * holds none. It then loads either the playlist or the single URL, attaches a PlayerListener and
 * reports playback start. Media keys drive that player, and onStop clears display-mode preferences
 * and stops playback through the view model.
 */
package com.example.jellyclient2025.ui.screens

import android.app.Application
import android.content.pm.ActivityInfo
import android.net.Uri
import android.os.Bundle
import android.view.KeyEvent
import android.view.WindowManager

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.lifecycle.viewModelScope
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.MimeTypes
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.media3.extractor.DefaultExtractorsFactory

import com.example.jellyclient2025.MainActivity
import com.example.jellyclient2025.api.CastCrew

import data.UserPreferences

import json.CastCrewDecoder

import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

import playback.PlayerListener
import playback.PlayerViewModel
import playback.TunnelingCodecSelector

class VideoPlayerActivity : ComponentActivity() {
    /**
     * Obtained through viewModels(), so the same instance, and with it the ExoPlayer and saved
     * position, outlives configuration changes such as rotation.
     */
    val viewModel: PlayerViewModel by viewModels()

    /**
     * Assigned at the start of onCreate, before any read.
     */
    lateinit var prefs: UserPreferences

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        MainActivity.isInPlayer = true
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        prefs = UserPreferences(this)

        onBackPressedDispatcher.addCallback(this, PlayerBackCallback(this))

        // A missing token becomes an empty string rather than stopping playback.
        val token = prefs.getToken() ?: ""
        // The URL is the only required extra: without it the activity finishes and onCreate
        // returns before touching the view model.
        val url = intent.getStringExtra("VIDEO_URL") ?: return finish()
        val title = intent.getStringExtra("VIDEO_TITLE") ?: "Stream"
        val poster = intent.getStringExtra("VIDEO_POSTER") ?: ""
        var itemId = intent.getStringExtra("ITEM_ID") ?: ""

        val startPosition = intent.getLongExtra("START_POSITION_MS", 0L)
        val description = intent.getStringExtra("VIDEO_DESCRIPTION") ?: ""

        val container = intent.getStringExtra("MEDIA_CONTAINER") ?: ""
        val bitrate = intent.getLongExtra("MEDIA_BITRATE", 0L)
        val videoCodec = intent.getStringExtra("MEDIA_VIDEO_CODEC") ?: ""
        val audioCodec = intent.getStringExtra("MEDIA_AUDIO_CODEC") ?: ""
        val fps = intent.getFloatExtra("MEDIA_VIDEO_FPS", 0f)

        val year = intent.getStringExtra("VIDEO_YEAR") ?: ""
        val genres = intent.getStringArrayExtra("VIDEO_GENRES")?.toList() ?: emptyList()
        val rating = intent.getStringExtra("VIDEO_RATING") ?: ""

        // The playlist is handed over once through the view model's companion and cleared right away
        val pendingPlaylist = PlayerViewModel.pendingPlaylist.toList()
        PlayerViewModel.pendingPlaylist = emptyList()

        // --- RECEIVE CAST/CREW ---
        val castCrewJson = intent.getStringExtra("CAST_CREW_JSON")
        // An absent or empty extra, or any exception while decoding, leaves castCrew as null.
        val castCrew = if (!castCrewJson.isNullOrEmpty()) {
            try {
                CastCrewDecoder().decode(castCrewJson) as CastCrew?
            } catch (e: Exception) { null }
        } else null

        // --- UPDATE VIEW MODEL ---
        viewModel.videoTitle.value = title
        viewModel.videoDescription.value = description
        viewModel.posterUrl.value = poster
        viewModel.token = token
        viewModel.castCrew.value = castCrew

        viewModel.videoYear.value = year
        viewModel.videoGenres.value = genres
        viewModel.videoRating.value = rating

        viewModel.mediaContainer.value = container
        viewModel.mediaBitrate.longValue = bitrate
        viewModel.mediaVideoCodec.value = videoCodec
        viewModel.mediaAudioCodec.value = audioCodec
        // Frame rates at or below 0.1 count as unknown, so 0.05 becomes 0 while 23.976 is kept;
        // PlayerListener receives this same value.
        val videoFps = if (fps > 0.1f) fps else 0f

        viewModel.mediaVideoFps.floatValue = videoFps

        // Find the current item in the playlist by id, then by title, then by URL without query
        var safeIndex = -1
        if (pendingPlaylist.isNotEmpty()) {
            safeIndex = pendingPlaylist.indexOfFirst { it.id == itemId }
            if (safeIndex == -1) { safeIndex = pendingPlaylist.indexOfFirst { it.title == title } }
            if (safeIndex == -1) {
                val urlBase = url.split("?")[0]
                safeIndex = pendingPlaylist.indexOfFirst { it.url.split("?")[0] == urlBase }
            }
        }

        // On a match, itemId is replaced by the playlist entry's id, so the view model reports
        // that id even if only the title or URL matched.
        if (safeIndex != -1) {
            itemId = pendingPlaylist[safeIndex].id
            viewModel.playlist.value = pendingPlaylist
        } else {
            viewModel.playlist.value = emptyList()
        }
        viewModel.itemId = itemId

        // A player kept by the view model from an earlier onCreate is reused as is; none of the
        // setup below runs again.
        if (viewModel.exoPlayer == null) {
            // A nonzero position already in the view model wins over the intent's
            // START_POSITION_MS.
            if (viewModel.currentPositionMs == 0L) {
                viewModel.currentPositionMs = startPosition
            }

            val httpDataSourceFactory = DefaultHttpDataSource.Factory()
            httpDataSourceFactory.setUserAgent("JellyClient2025/1.0")
            httpDataSourceFactory.setAllowCrossProtocolRedirects(true)

            // Wrapping the HTTP factory lets file and content URIs load as well as network ones.
            val dataSourceFactory = DefaultDataSource.Factory(viewModel.getApplication<Application>(), httpDataSourceFactory)
            val audioAttributes = AudioAttributes.Builder().setContentType(C.AUDIO_CONTENT_TYPE_MOVIE).setUsage(C.USAGE_MEDIA).build()

            val settings = UserPreferences(viewModel.getApplication<Application>())
            // The three settings are read synchronously because the player cannot be built until
            // they are known.
            val tunnelingEnabled = runBlocking { settings.isTunnelingEnabled() }
            val preferHardwareDecoders = runBlocking { settings.isHardwareDecodingPreferred() }
            val autoFrameRateEnabled = runBlocking { settings.isAutoFrameRateEnabled() }

            // With ON, extension decoders rank after the platform decoders; with PREFER they are
            // tried first.
            val extensionRendererMode = if (preferHardwareDecoders) DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON else DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER

            val codecSelector = TunnelingCodecSelector(tunnelingEnabled)

            val renderersFactory = DefaultRenderersFactory(viewModel.getApplication<Application>())
            renderersFactory.setMediaCodecSelector(codecSelector)
            // If the chosen decoder fails to initialise, the next matching decoder is tried
            // instead of failing playback.
            renderersFactory.setEnableDecoderFallback(true)
            renderersFactory.setExtensionRendererMode(extensionRendererMode)

            val trackSelector = DefaultTrackSelector(viewModel.getApplication<Application>())
            val parametersBuilder = trackSelector.parameters.buildUpon()
            parametersBuilder.setTunnelingEnabled(tunnelingEnabled)
            // Lets adaptive video switch between tracks even when their decoders differ in
            // support, when tunneling or hardware decoding is chosen.
            parametersBuilder.setAllowVideoMixedDecoderSupportAdaptiveness(tunnelingEnabled || preferHardwareDecoders)
            trackSelector.setParameters(parametersBuilder.build())

            // The minimum of 30000 ms must be at least both playback thresholds (2500 and 5000),
            // and the 90000 ms maximum at least the minimum; build() checks that order.
            val loadControl = DefaultLoadControl.Builder().setBufferDurationsMs(30000, 90000, 2500, 5000).build()

            // Every builder step checks that the player has not been built yet
            val playerBuilder = ExoPlayer.Builder(viewModel.getApplication<Application>(), renderersFactory)
            playerBuilder.setTrackSelector(trackSelector)
            // Passing true makes the player request and handle audio focus itself.
            playerBuilder.setAudioAttributes(audioAttributes, true)
            // Pauses playback when audio output becomes noisy, for example when headphones are
            // unplugged.
            playerBuilder.setHandleAudioBecomingNoisy(true)
            playerBuilder.setLoadControl(loadControl)
            // Holds wake and Wi-Fi locks while playing, so streaming continues with the screen
            // managed by the system.
            playerBuilder.setWakeMode(C.WAKE_MODE_NETWORK)
            // These 30000 ms increments are what seekForward and seekBack in onKeyDown use.
            playerBuilder.setSeekForwardIncrementMs(30000L)
            playerBuilder.setSeekBackIncrementMs(30000L)
            val extractorsFactory = DefaultExtractorsFactory()
            val mediaSourceFactory = DefaultMediaSourceFactory(dataSourceFactory, extractorsFactory)
            playerBuilder.setMediaSourceFactory(mediaSourceFactory)
            // build() marks the builder as used, so any setter call after this fails its check.
            val currentPlayer = playerBuilder.build()

            // The playlist path needs a matched index, because safeIndex points into the same list
            // that is handed to setMediaItems.
            if (viewModel.playlist.value.isNotEmpty() && safeIndex != -1) {
                val mediaItems = viewModel.playlist.value.map { ep ->
                    val uri = ep.url?.let { Uri.parse(it) }
                    val mediaId = ep.id
                    val metadata = MediaMetadata.Builder().setTitle(ep.title).setSubtitle(ep.subtitle).build()

                    // A case-insensitive "m3u8" anywhere in the URL marks the item as HLS; any
                    // other URL is not treated as HLS.
                    val mime = if (ep.url.contains("m3u8", true)) MimeTypes.APPLICATION_M3U8 else MimeTypes.VIDEO_UNKNOWN
                    MediaItem.Builder().setMediaId(mediaId).setUri(uri).setMimeType(mime).setMediaMetadata(metadata).build()
                }
                currentPlayer.setMediaItems(mediaItems)
                // Seeking before prepare starts loading at the matched episode and saved position.
                currentPlayer.seekTo(safeIndex, viewModel.currentPositionMs)
            } else {
                val uri = Uri.parse(url)
                val mime = if (url.contains("m3u8", true)) MimeTypes.APPLICATION_M3U8 else MimeTypes.VIDEO_UNKNOWN
                val mediaItem = MediaItem.Builder().setMediaId(itemId).setUri(uri).setMimeType(mime).build()
                currentPlayer.setMediaItem(mediaItem)
                // A single item always sits at index 0.
                currentPlayer.seekTo(0, viewModel.currentPositionMs)
            }
            // Copies the view model's play/pause intent so playback resumes only if it was wanted.
            currentPlayer.playWhenReady = viewModel.playWhenReady
            currentPlayer.prepare()

            val playerListener = PlayerListener(
                currentPlayer,
                videoFps,
                viewModel,
                autoFrameRateEnabled
            )
            currentPlayer.addListener(playerListener)

            viewModel.exoPlayer = currentPlayer
            // Items whose id starts with "trailer_" play without a playback-start report.
            if (!itemId.startsWith("trailer_")) {
                viewModel.viewModelScope.launch {
                    viewModel.reportPlaybackStart()
                }
            }
        }

        // Runs on every onCreate, so a recreated activity gets a new screen bound to the reused
        // player.
        setContent {
            VideoPlayerScreen(viewModel)
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Until a player exists, every key falls through to default handling.
        val player = viewModel.exoPlayer ?: return super.onKeyDown(keyCode, event)

        return when (keyCode) {
            // Toggles playback: pausing shows the controls and playing hides them. Every handled
            // key returns true to consume the event.
            KeyEvent.KEYCODE_HEADSETHOOK, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE -> {
                if (player.isPlaying) {
                    player.playWhenReady = false
                    viewModel.setControlsVisible(true)
                } else {
                    player.play()
                    viewModel.setControlsVisible(false)
                }
                true
            }
            KeyEvent.KEYCODE_MEDIA_PLAY -> {
                // Already playing means no change, yet the key is still consumed.
                if (!player.isPlaying) {
                    player.play()
                    viewModel.setControlsVisible(false)
                }
                true
            }
            KeyEvent.KEYCODE_MEDIA_PAUSE -> {
                if (player.isPlaying) {
                    player.playWhenReady = false
                    viewModel.setControlsVisible(true)
                }
                true
            }
            KeyEvent.KEYCODE_MEDIA_FAST_FORWARD -> {
                // Each press jumps 30000 ms ahead and shows the controls so the new position is
                // visible.
                player.seekForward()
                viewModel.setControlsVisible(true)
                true
            }
            KeyEvent.KEYCODE_MEDIA_REWIND -> {
                player.seekBack()
                viewModel.setControlsVisible(true)
                true
            }
            else -> super.onKeyDown(keyCode, event)
        }
    }

    override fun onStop() {
        super.onStop()
        // Zero for both fields means no preference, which hands display-mode and refresh-rate
        // choice back to the system when the player leaves view.
        window.attributes = window.attributes.apply {
            preferredDisplayModeId = 0
            preferredRefreshRate = 0f
        }
        // Runs on every stop, including when the app goes to the background, not only on exit.
        viewModel.stopPlayback()
    }
}

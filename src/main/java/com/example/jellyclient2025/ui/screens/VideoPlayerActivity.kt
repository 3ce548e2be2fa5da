package com.example.jellyclient2025.ui.screens

import a5.b0_2
import a5.c0_2
import a5.e0_2
import a5.h0_2
import a5.j0_2
import a5.k0_2
import a5.k1_2
import a5.z_2

import android.app.Application
import android.content.pm.ActivityInfo
import android.net.Uri
import android.os.Bundle
import android.view.KeyEvent
import android.view.WindowManager

import androidx.activity.viewModels
import androidx.lifecycle.viewModelScope

import c.t_2

import com.example.jellyclient2025.MainActivity
import com.example.jellyclient2025.api.CastCrew

import data.UserPreferences

import h5.g_2
import h5.n_2
import h5.s_2

import java.util.Collections
import java.util.HashMap

import json.CastCrewDecoder

import k9.g0_2
import k9.w0

import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

import oa.a_2

import playback.PlayerListener
import playback.PlayerViewModel

import r5.p_2

import u5.r_2

/**
 * The player is built only while the view model holds none, so a recreated activity reuses the
 * running player.
 */
class VideoPlayerActivity : c.j_2() {
    val viewModel: PlayerViewModel by viewModels()

    lateinit var prefs: UserPreferences

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        MainActivity.isInPlayer = true
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        prefs = UserPreferences(this)

        a().a(this, t_2(2, this))

        val token = prefs.getToken() ?: ""
        // Without a URL there is nothing to play, so the activity finishes here.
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
        // A missing, empty or undecodable cast list leaves castCrew null rather than failing
        // start-up.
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
        viewModel.mediaBitrate.h(bitrate)
        viewModel.mediaVideoCodec.value = videoCodec
        viewModel.mediaAudioCodec.value = audioCodec
        // Rates at or below 0.1 count as unknown: 23.976 stays as it is, 0.05 becomes 0.
        val videoFps = if (fps > 0.1f) fps else 0f

        viewModel.mediaVideoFps.h(0f)

        // Find the current item in the playlist by id, then by title, then by URL without query
        var safeIndex = -1
        if (pendingPlaylist.isNotEmpty()) {
            safeIndex = pendingPlaylist.indexOfFirst { it.id == itemId }
            if (safeIndex == -1) { safeIndex = pendingPlaylist.indexOfFirst { it.title == title } }
            if (safeIndex == -1) {
                // Only the part before the first '?' is compared, so "a?x=1" and "a?x=2" match.
                val urlBase = url.split("?")[0]
                safeIndex = pendingPlaylist.indexOfFirst { it.url.split("?")[0] == urlBase }
            }
        }

        // With a match, itemId is taken from the playlist entry. Without one the playlist is
        // dropped and only the single URL is played.
        if (safeIndex != -1) {
            itemId = pendingPlaylist[safeIndex].id
            viewModel.Zwischendingal.value = pendingPlaylist
        } else {
            viewModel.Zwischendingal.value = emptyList()
        }
        viewModel.itemId = itemId

        if (viewModel.exoPlayer == null) {
            // A position the view model already holds wins over the intent's start position; only
            // 0 is replaced.
            if (viewModel.currentPositionMs == 0L) {
                viewModel.currentPositionMs = startPosition
            }

            val httpDataSourceFactory = f5.m_2(0)
            httpDataSourceFactory.n = "JellyClient2025/1.0"
            httpDataSourceFactory.l = true

            val dataSourceFactory = t0.l_2(viewModel.getApplication<Application>(), httpDataSourceFactory)
            val audioAttributes = a5.h(3, 3)

            val settings = UserPreferences(viewModel.getApplication<Application>())
            // runBlocking holds the calling thread until each setting is read, because the
            // renderer, selector and listener setup below need the values.
            val tunnelingEnabled = runBlocking { settings.isTunnelingEnabled() }
            val preferHardwareDecoders = runBlocking { settings.isHardwareDecodingPreferred() }
            val autoFrameRateEnabled = runBlocking { settings.isAutoFrameRateEnabled() }

            val extensionRendererMode = if (preferHardwareDecoders) 1 else 2

            val codecSelector = s_2(2, tunnelingEnabled)

            val renderersFactory = h5.i_2(viewModel.getApplication<Application>())
            renderersFactory.e = codecSelector
            renderersFactory.d = true
            renderersFactory.c = extensionRendererMode
            renderersFactory.f = true

            val trackSelector = r_2(viewModel.getApplication<Application>())
            val parametersBuilder = u5.j_2(trackSelector.f())
            parametersBuilder.E = tunnelingEnabled
            parametersBuilder.v = tunnelingEnabled || preferHardwareDecoders
            trackSelector.j(u5.k(parametersBuilder))

            val targetBufferBytes = HashMap<String, Int>()
            targetBufferBytes[i5.k.c.a] = 144179200
            // Buffer durations must keep their relative order
            g_2.a(2500, 0, "bufferForPlaybackMs", "0")
            g_2.a(5000, 0, "bufferForPlaybackAfterRebufferMs", "0")
            g_2.a(30000, 2500, "minBufferMs", "bufferForPlaybackMs")
            g_2.a(30000, 5000, "minBufferMs", "bufferForPlaybackAfterRebufferMs")
            // The minimum of 30000 ms must be at least both playback thresholds (2500 and 5000),
            // and the 90000 ms maximum at least the minimum. These are the values passed below.
            g_2.a(90000, 30000, "maxBufferMs", "minBufferMs")
            val allocator = v5.e_2()
            val loadControl = g_2(allocator, 30000, 30000, 90000, 90000, 2500, 2500, 5000, 5000, false, targetBufferBytes)

            // Every builder step checks that the player has not been built yet
            val playerBuilder = n_2(viewModel.getApplication<Application>(), renderersFactory)
            a_2.b0(!playerBuilder.D)
            playerBuilder.e = b5.e_2(2, trackSelector)
            a_2.b0(!playerBuilder.D)
            playerBuilder.j = audioAttributes
            playerBuilder.k = true
            a_2.b0(!playerBuilder.D)
            playerBuilder.n = true
            a_2.b0(!playerBuilder.D)
            playerBuilder.f = b5.e_2(1, loadControl)
            a_2.b0(!playerBuilder.D)
            playerBuilder.l = 2
            playerBuilder.m = true
            a_2.b0(!playerBuilder.D)
            playerBuilder.t = 30000L
            a_2.b0(!playerBuilder.D)
            playerBuilder.s = 30000L
            val extractorsFactory = z5.l_2()
            val mediaSourceFactory = p_2(dataSourceFactory, extractorsFactory)
            a_2.b0(!playerBuilder.D)
            playerBuilder.d = b5.e_2(3, mediaSourceFactory)
            a_2.b0(!playerBuilder.D)
            a_2.b0(!playerBuilder.D)
            // D is set before building, so any setter call after this fails its check.
            playerBuilder.D = true
            val currentPlayer = h5.d0_2(playerBuilder)

            // The playlist path needs a matched index, because safeIndex points into the same list
            // that is handed to H.
            if (viewModel.Zwischendingal.value.isNotEmpty() && safeIndex != -1) {
                val mediaItems = viewModel.Zwischendingal.value.map { ep ->
                    val clipping = z_2()
                    k1_2()
                    val streamKeys = Collections.emptyList<Any>()
                    val subtitleConfigs = w0.n
                    val liveConfig = c0_2()
                    val requestMetadata = a5.f0_2.a
                    val uri = ep.url?.let { Uri.parse(it) }
                    val mediaId = ep.id
                    val metadataBuilder = j0_2()
                    metadataBuilder.a = ep.title
                    metadataBuilder.e = ep.subtitle
                    val metadata = k0_2(metadataBuilder)

                    // Any URL containing "m3u8", in any letter case, gets the HLS MIME type. Every
                    // other URL gets the generic type.
                    val mime = if (ep.url.contains("m3u8", true)) "application/x-mpegURL" else "video/x-unknown"
                    val localConfig = if (uri != null) e0_2(uri, mime, null, streamKeys, subtitleConfigs, -9223372036854775807L) else null
                    h0_2(mediaId, b0_2(clipping), localConfig, a5.d0_2(liveConfig), metadata, requestMetadata)
                }
                currentPlayer.H(mediaItems)
                // Starts at the matched entry at the saved position rather than at the head of the
                // list.
                currentPlayer.A(safeIndex, viewModel.currentPositionMs, false)
            } else {
                val clipping = z_2()
                k1_2()
                val streamKeys = Collections.emptyList<Any>()
                val subtitleConfigs = w0.n
                val liveConfig = c0_2()
                val requestMetadata = a5.f0_2.a
                val uri = Uri.parse(url)
                val mime = if (url.contains("m3u8", true)) "application/x-mpegURL" else "video/x-unknown"
                val config = if (uri != null) e0_2(uri, mime, null, streamKeys, subtitleConfigs, -9223372036854775807L) else null
                val mediaItem = h0_2(itemId, b0_2(clipping), config, a5.d0_2(liveConfig), k0_2.B, requestMetadata)
                currentPlayer.H(g0_2.o(mediaItem))
                // A single item always starts at index 0.
                currentPlayer.A(0, viewModel.currentPositionMs, false)
            }
            // Taken from the view model, so a recreated activity keeps the previous play or pause
            // choice.
            currentPlayer.p0(viewModel.playWhenReady)
            currentPlayer.k0()

            val appPlayer = PlayerListener(
                currentPlayer,
                videoFps,
                viewModel,
                autoFrameRateEnabled
            )
            currentPlayer.v.a(appPlayer)

            viewModel.exoPlayer = currentPlayer
            // Items whose id starts with "trailer_" play without a playback-start report.
            if (!itemId.startsWith("trailer_")) {
                viewModel.viewModelScope.launch {
                    viewModel.reportPlaybackStart()
                }
            }
        }

        d.h.a(this) {
            VideoPlayerScreen(viewModel)
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Until a player exists, every key gets the default handling.
        val player = viewModel.exoPlayer ?: return super.onKeyDown(keyCode, event)

        return when (keyCode) {
            // Pausing shows the controls and resuming hides them. Returning true consumes the key.
            KeyEvent.KEYCODE_HEADSETHOOK, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE -> {
                if (player.q()) {
                    player.p0(false)
                    viewModel.setControlsVisible(true)
                } else {
                    player.v()
                    viewModel.setControlsVisible(false)
                }
                true
            }
            // Play and pause act only when the state would change, but they consume the key either
            // way.
            KeyEvent.KEYCODE_MEDIA_PLAY -> {
                if (!player.q()) {
                    player.v()
                    viewModel.setControlsVisible(false)
                }
                true
            }
            KeyEvent.KEYCODE_MEDIA_PAUSE -> {
                if (player.q()) {
                    player.p0(false)
                    viewModel.setControlsVisible(true)
                }
                true
            }
            // Seek keys always show the controls.
            KeyEvent.KEYCODE_MEDIA_FAST_FORWARD -> {
                player.z()
                viewModel.setControlsVisible(true)
                true
            }
            KeyEvent.KEYCODE_MEDIA_REWIND -> {
                player.y()
                viewModel.setControlsVisible(true)
                true
            }
            else -> super.onKeyDown(keyCode, event)
        }
    }

    override fun onStop() {
        super.onStop()
        // Zero means no preference for both fields, so leaving the screen hands the display mode
        // choice back to the system.
        window.attributes = window.attributes.apply {
            preferredDisplayModeId = 0
            preferredRefreshRate = 0f
        }
        viewModel.stopPlayback()
    }
}

/*
 * Draws the player's video into a SurfaceView and, while controlsVisible is set, a details panel
 * read from PlayerViewModel state. The composable must run inside a VideoPlayerActivity, because
 * the context is cast to one for DisplayRefreshRateMatcher, which reruns each time frameRate
 * changes.
 */
package com.example.jellyclient2025.ui.screens

import android.view.SurfaceView
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import app.jobs.DisplayRefreshRateMatcher
import playback.PlayerViewModel

/** The video surface and, while the controls are visible, the item's details and media info. */
@Composable
fun VideoPlayerScreen(viewModel: PlayerViewModel) {
    val activity = LocalContext.current as VideoPlayerActivity
    val frameRate = viewModel.frameRate.floatValue
    LaunchedEffect(frameRate) {
        // Skipped while exoPlayer is null; setting the player later does not rerun this, and only
        // a new frameRate does.
        viewModel.exoPlayer?.let { DisplayRefreshRateMatcher(activity, it).run() }
    }
    Box(Modifier.fillMaxSize().background(Color.Black)) {
        // The update block attaches whichever player exoPlayer holds when the block runs.
        AndroidView(factory = { SurfaceView(it) }, Modifier.fillMaxSize()) { viewModel.exoPlayer?.setVideoSurfaceView(it) }
        if (viewModel.controlsVisible.value) {
            val style = TextStyle(color = Color.White)
            val cast = viewModel.castCrew.value
            // The bitrate is shown in thousands, so 8,000,000 becomes 8000 kbps. The kbps and fps
            // entries are never empty and always show, while empty container or codec strings are
            // filtered out.
            val info = listOf(
                viewModel.mediaContainer.value,
                viewModel.mediaVideoCodec.value,
                viewModel.mediaAudioCodec.value,
                "${viewModel.mediaBitrate.longValue / 1000} kbps",
                "${viewModel.mediaVideoFps.floatValue} fps",
            )
            Column(Modifier.background(Color(0xAA000000)).padding(16.dp)) {
                BasicText(viewModel.videoTitle.value, style = style)
                BasicText(listOf(viewModel.videoYear.value, viewModel.videoGenres.value.joinToString(), viewModel.videoRating.value)
                    .filter { it.isNotEmpty() }.joinToString(" · "), style = style)
                BasicText(viewModel.videoDescription.value, style = style)
                // With no castCrew this line is left out; cast entries come before crew entries.
                if (cast != null) BasicText((cast.cast + cast.crew).joinToString(), style = style)
                BasicText(info.filter { it.isNotEmpty() }.joinToString(" · "), style = style)
            }
        }
    }
}

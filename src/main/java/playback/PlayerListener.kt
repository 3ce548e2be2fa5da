/*
 * On each STATE_READY, writes the chosen rate to mediaVideoFps, and to frameRate only when auto
 * frame rate is on.
 */
package playback

import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

/** Publishes the frame rate once the player is ready: the handed one, else the video format's. */
class PlayerListener(
    private val player: ExoPlayer,
    private val videoFps: Float,
    private val viewModel: PlayerViewModel,
    private val autoFrameRateEnabled: Boolean,
) : Player.Listener {
    override fun onPlaybackStateChanged(playbackState: Int) {
        if (playbackState != Player.STATE_READY) return
        // A videoFps of 0 with a 25 fps format gives 25; with no format, or a non-positive format
        // rate, it gives 0.
        val fps = if (videoFps > 0f) videoFps else player.videoFormat?.frameRate?.takeIf { it > 0f } ?: 0f
        viewModel.mediaVideoFps.floatValue = fps
        if (autoFrameRateEnabled) viewModel.frameRate.floatValue = fps
    }
}

/*
 * Pauses playback, asks the window for a refresh rate and display mode that match the view model's
 * video frame rate, then waits for the display to report that rate before resuming. run does these
 * steps in order. It returns before pausing unless the frame rate is positive and the
 * autoFrameRate preference's first value is true. If setting window attributes fails, the error is
 * logged and the wait and resume still happen.
 */
package app.jobs

import android.os.Build
import android.util.Log
import android.view.WindowManager
import androidx.media3.exoplayer.ExoPlayer
import com.example.jellyclient2025.ui.screens.VideoPlayerActivity
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.firstOrNull

class DisplayRefreshRateMatcher(
    private val activity: VideoPlayerActivity,
    private val player: ExoPlayer,
    ) {
    suspend fun run() {
        // The negated comparison also returns for NaN, because NaN > 0f is false.
        if (!(activity.viewModel.frameRate.floatValue > 0f)) return
        if (activity.prefs.autoFrameRate.firstOrNull() != true) return

        player.playWhenReady = false

        val targetHz = activity.viewModel.frameRate.floatValue
        try {
            val lp = activity.window.attributes
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) lp.preferredRefreshRate = targetHz
            val display = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) activity.display else activity.window.windowManager.defaultDisplay
            if (display != null && targetHz > 0f) {
                // Prefer an exact refresh rate match, otherwise the closest one within 1 Hz; among
                // equally close modes the highest resolution wins.
                val modes = display.supportedModes.sortedByDescending { it.physicalWidth * it.physicalHeight }
                // Target 23.976 with modes 24 and 60: there is no exact match, and 24 is 0.024
                // away, so it wins the 1 Hz pass. If no mode is within 1 Hz, the preferred mode is
                // left unchanged.
                val bestMode = modes
                    .filter { kotlin.math.abs(it.refreshRate - targetHz) < 0.01f }
                    .minByOrNull { kotlin.math.abs(it.refreshRate - targetHz) }
                    ?: modes.filter { kotlin.math.abs(it.refreshRate - targetHz) < 1.0f }.minByOrNull { kotlin.math.abs(it.refreshRate - targetHz) }
                if (bestMode != null) lp.preferredDisplayModeId = bestMode.modeId
            }
            activity.window.attributes = lp
            activity.window.setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN, WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN)
        } catch (e: Exception) {
            Log.e("V-NXT_AFR", "Fehler beim Refresh-Rate Match: ${e.message}")
        }

        // Poll for up to 4 seconds until the hardware reports the requested rate.
        val start = System.currentTimeMillis()
        var synced = false
        while (!synced && System.currentTimeMillis() - start < 4000) {
            val currentHz =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) activity.display?.refreshRate ?: 0f
                else activity.window.windowManager.defaultDisplay.refreshRate
            // The check uses the current view-model value and a 0.1 Hz tolerance, so 24 Hz counts
            // as a match for 23.976.
            if (kotlin.math.abs(currentHz - activity.viewModel.frameRate.floatValue) < 0.1f) {
                Log.d("V-NXT_AFR", "Hardware Match nach ${System.currentTimeMillis() - start}ms.")
                synced = true
            } else {
                delay(100)
            }
        }

        // This runs whether or not a match was seen within the 4 seconds.
        delay(400)
        player.trackSelectionParameters = player.trackSelectionParameters.buildUpon().build()
        player.seekTo(player.currentPosition)

        player.playWhenReady = true
        player.play()
    }
}

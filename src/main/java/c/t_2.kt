package c

import androidx.activity.OnBackPressedCallback
import com.example.jellyclient2025.ui.screens.VideoPlayerActivity

/** The player's back callback: with the controls showing it hides them, else it leaves the player. */
class t_2(private val kind: Int, private val activity: VideoPlayerActivity) : OnBackPressedCallback(true) {
    override fun handleOnBackPressed() {
        if (activity.viewModel.controlsVisible.value) activity.viewModel.setControlsVisible(false) else activity.finish()
    }
}

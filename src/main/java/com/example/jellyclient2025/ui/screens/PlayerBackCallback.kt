/*
 * Created enabled, it takes every Back press, so leaving while the controls show takes two
 * presses: the first hides them and the next finishes the activity.
 */
package com.example.jellyclient2025.ui.screens

import androidx.activity.OnBackPressedCallback

/** The player's back callback: with the controls showing it hides them, else it leaves the player. */
class PlayerBackCallback(private val activity: VideoPlayerActivity) : OnBackPressedCallback(true) {
    override fun handleOnBackPressed() {
        if (activity.viewModel.controlsVisible.value) activity.viewModel.setControlsVisible(false) else activity.finish()
    }
}

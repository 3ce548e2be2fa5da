/*
 * Runs VideoPlayerActivity under Robolectric, with ExoPlayer playing MediaServerStub's sample
 * video. The tests check the start position and start report, the playlist handoff, missing or
 * broken extras, media keys, back handling, the stop path and the switch of display mode for auto
 * frame rate. play builds the intent from a URL, an item id, a title and extras for each test,
 * then runs setup. ready polls until the view model's player reaches STATE_READY, because
 * ExoPlayer loads on its own threads. userData reads back what the reports stored.
 */
package com.example.jellyclient2025

import android.content.Intent
import android.view.Display
import android.view.KeyEvent
import androidx.media3.common.Player
import org.robolectric.RuntimeEnvironment
import com.example.jellyclient2025.ui.screens.VideoPlayerActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDisplayManager
import playback.PlayerViewModel
import playback.PlaylistEntry
import stubs.MediaServerStub
import stubs.Screen

@RunWith(RobolectricTestRunner::class)
class PlayerActivityTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val server = MediaServerStub()
    private lateinit var url: String

    @Before fun start() {
        url = server.start()
        Screen.signIn(app, url)
    }

    // A frame left pending at the end of a test would stall Compose's shared frame clock in the next one.
    @After fun stop() {
        Screen.idle()
        server.stop()
    }

    /**
     * api_key alone satisfies MediaServerStub's token check on the stream request.
     */
    private fun play(id: String, extras: Intent.() -> Unit = {}) = Robolectric.buildActivity(
        VideoPlayerActivity::class.java,
        Intent(app, VideoPlayerActivity::class.java).putExtra("VIDEO_URL", "$url/Videos/$id/stream?static=true&api_key=t")
            .putExtra("ITEM_ID", id).putExtra("VIDEO_TITLE", "Big Sky").apply(extras),
    ).setup()

    private fun ready(activity: VideoPlayerActivity) =
        Screen.waitFor("player ready") { activity.viewModel.exoPlayer?.playbackState == Player.STATE_READY }

    @Test fun playsFromTheStartPositionReportsTheStartAndShowsTheDetails() {
        val activity = play("m1") {
            putExtra("START_POSITION_MS", 400L)
            putExtra("CAST_CREW_JSON", """[{"Name":"Ann Lee","Role":"Mara","Type":"Actor"},{"Name":"Tom Ray","Type":"Director"}]""")
        }.get()
        ready(activity)
        // The check uses >= because playback may have moved past 400 ms by the time the player is
        // ready.
        assertTrue(activity.viewModel.exoPlayer!!.currentPosition >= 400L)
        // MediaServerStub adds LastPlayedDate on a playing report, so its presence shows that the
        // start report arrived.
        Screen.waitFor("start report") { server.userData("m1").has("LastPlayedDate") }
        activity.viewModel.setControlsVisible(true)
        // Idling lets the controls compose before their texts are read.
        Screen.idle()
        val texts = Screen.texts(activity)
        // Actors are expected as "name as role", and others with their type in brackets.
        assertTrue(texts.toString(), "Big Sky" in texts && texts.any { "Ann Lee as Mara, Tom Ray (Director)" in it })
    }

    @Test fun playsAHandedPlaylistFromTheMatchedEntry() {
        PlayerViewModel.pendingPlaylist = listOf("e1-1", "e1-2").map { PlaylistEntry(it, it, "$url/Videos/$it/stream?api_key=t", "") }
        val activity = play("e1-2").get()
        ready(activity)
        // e1-2 is the second entry, so playback starts at index 1 of 2, and the shared list is
        // cleared once it is taken.
        assertEquals(1, activity.viewModel.exoPlayer!!.currentMediaItemIndex)
        assertEquals(2, activity.viewModel.exoPlayer!!.mediaItemCount)
        assertTrue(PlayerViewModel.pendingPlaylist.isEmpty())
    }

    @Test fun withoutUrlFinishesAndBrokenCastOrTrailerStillPlays() {
        val noUrl = Robolectric.buildActivity(VideoPlayerActivity::class.java, Intent(app, VideoPlayerActivity::class.java)).setup().get()
        // An intent without VIDEO_URL finishes the activity during setup.
        assertTrue(noUrl.isFinishing)

        val trailer = play("trailer_m2") { putExtra("CAST_CREW_JSON", "[{broken") }.get()
        // Malformed cast JSON leaves castCrew null without stopping playback.
        assertNull(trailer.viewModel.castCrew.value)
        assertEquals("trailer_m2", trailer.viewModel.exoPlayer!!.currentMediaItem!!.mediaId)
    }

    @Test fun mediaKeysActOnThePlayerAndTheControls() {
        val activity = play("m1").get()
        ready(activity)
        val player = activity.viewModel.exoPlayer!!
        // onKeyDown is called directly; its Boolean tells whether the key was handled.
        fun key(code: Int) = activity.onKeyDown(code, KeyEvent(KeyEvent.ACTION_DOWN, code))

        // Play/pause pauses and shows the controls, play resumes and hides them, rewind shows
        // them, and an unrelated key stays unhandled.
        assertTrue(key(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE))
        assertFalse(player.playWhenReady)
        assertTrue(activity.viewModel.controlsVisible.value)
        assertTrue(key(KeyEvent.KEYCODE_MEDIA_PLAY))
        assertTrue(player.playWhenReady)
        assertFalse(activity.viewModel.controlsVisible.value)
        assertTrue(key(KeyEvent.KEYCODE_MEDIA_REWIND))
        assertTrue(activity.viewModel.controlsVisible.value)
        assertFalse(key(KeyEvent.KEYCODE_A))
    }

    @Test fun backHidesTheControlsThenLeaves() {
        val controller = play("m1")
        val activity = controller.get()
        activity.viewModel.setControlsVisible(true)
        activity.onBackPressedDispatcher.onBackPressed()
        // The first back only hides the controls; the second one finishes the activity.
        assertFalse(activity.viewModel.controlsVisible.value)
        assertFalse(activity.isFinishing)
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
        controller.pause().stop().destroy()
    }

    @Test fun stoppingKeepsThePositionReportsItAndReleasesThePlayer() {
        val controller = play("m1") { putExtra("START_POSITION_MS", 300L) }
        val activity = controller.get()
        ready(activity)
        activity.viewModel.exoPlayer!!.playWhenReady = false
        // After stop, the view model has released the player and kept playWhenReady false along
        // with the position.
        controller.pause().stop()
        assertNull(activity.viewModel.exoPlayer)
        assertFalse(activity.viewModel.playWhenReady)
        val position = activity.viewModel.currentPositionMs
        assertTrue(position >= 300L)
        // A value of 0 means that no preferred display mode is requested after stop.
        assertEquals(0, activity.window.attributes.preferredDisplayModeId)
        // MediaServerStub stores ms × 10 000, so 300 ms becomes 3 000 000 ticks, the same
        // conversion the view model uses.
        Screen.waitFor("stop report") { server.userData("m1").optLong("PlaybackPositionTicks") == position * 10_000L }
    }

    @Test fun autoFrameRatePicksTheMatchingDisplayModeAndResumes() {
        // Signing in again rewrites the preferences with auto frame rate turned on.
        Screen.signIn(app, url, autoFrameRate = true)
        // Two modes run at 24 Hz, and the test expects id 3, the 3840×2160 one, over the 1080p
        // mode 2.
        ShadowDisplayManager.setSupportedModes(
            Display.DEFAULT_DISPLAY, Display.Mode(1, 1920, 1080, 60f), Display.Mode(2, 1920, 1080, 24f),
            Display.Mode(3, 3840, 2160, 24f),
        )
        val activity = play("m1") { putExtra("MEDIA_VIDEO_FPS", 24f) }.get()
        // The display reports 24 Hz, so the wait can see the switch take effect and playback
        // resume.
        shadowOf(activity.display).setRefreshRate(24f)
        Screen.waitFor("display mode switch") {
            activity.window.attributes.preferredDisplayModeId == 3 && activity.viewModel.exoPlayer!!.playWhenReady
        }
        // frameRate holds the 24 fps handed in, the value written when auto frame rate is on.
        assertEquals(24f, activity.viewModel.frameRate.floatValue)
    }
}

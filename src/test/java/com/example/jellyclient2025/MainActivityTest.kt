/*
 * Runs MainActivity under Robolectric against MediaServerStub and checks, through Screen, the
 * library listing, the intent and playlist handed to the player, focus on return, and the refresh
 * of a series. MainActivity.isInPlayer is a companion flag that outlives any activity, so it is
 * reset before each test. Tests set it before pause and resume to make the resume count as a
 * return from the player.
 */
package com.example.jellyclient2025

import android.content.Intent
import androidx.lifecycle.ViewModelProvider
import org.robolectric.RuntimeEnvironment
import app.viewmodels.DetailViewModel
import com.example.jellyclient2025.api.JellyfinApi
import data.UserPreferences
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import playback.PlayerViewModel
import stubs.MediaServerStub
import stubs.Screen

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val server = MediaServerStub()

    @Before fun start() {
        Screen.signIn(app, server.start())
        MainActivity.isInPlayer = false
    }

    // A frame left pending at the end of a test would stall Compose's shared frame clock in the next one.
    @After fun stop() {
        Screen.idle()
        server.stop()
    }

    /**
     * Waits for the alphabetically last title, so every test starts with the whole library loaded.
     */
    private fun launch() = Robolectric.buildActivity(MainActivity::class.java).setup().also { controller ->
        Screen.waitFor("library") { Screen.texts(controller.get()).any { it.startsWith("Cold Harbor") } }
    }

    @Test fun listsTheLibraryAndFocusesTheLastOpenedItemOnReturn() {
        val controller = launch()
        val activity = controller.get()
        // Titles are sorted by name, as MediaServerStub returns them, with the year appended.
        assertEquals(listOf("Abyss (2020)", "Aurora (2021)", "Big Sky (2019)", "Cold Harbor (2017)"), Screen.texts(activity))

        Screen.click(activity, "Cold Harbor")
        // nextStartedActivity pops the intent the click recorded; Robolectric does not start the
        // player here.
        val player = shadowOf(activity).nextStartedActivity
        assertEquals("m3", player.getStringExtra("ITEM_ID"))
        assertTrue(player.getStringExtra("VIDEO_URL")!!.contains("/Videos/m3/stream"))
        assertEquals(24f, player.getFloatExtra("MEDIA_VIDEO_FPS", 0f))

        MainActivity.isInPlayer = true
        // With isInPlayer set, pause then resume runs the return-from-player path.
        controller.pause().resume()
        Screen.waitFor("focus on the last opened item") { Screen.focused(activity) == "Cold Harbor (2017)" }
    }

    @Test fun seriesFocusesTheLastPlayedEpisodeAndPlaysWithItsSeason() {
        val activity = launch().get()
        Screen.click(activity, "Abyss")
        Screen.waitFor("last played episode focused") { Screen.focused(activity) == "2. Leak" }
        assertTrue(Screen.texts(activity).containsAll(listOf("Season 1", "Season 2", "1. Dive")))

        Screen.click(activity, "1. Dive")
        assertEquals("e1-1", shadowOf(activity).nextStartedActivity.getStringExtra("ITEM_ID"))
        // Only season 1 episodes make up the playlist, and the static field carries it, not the
        // intent.
        assertEquals(listOf("e1-1", "e1-2"), PlayerViewModel.pendingPlaylist.map { it.id })

        Screen.click(activity, "Season 2")
        Screen.waitFor("season 2 episodes") { "1. Storm" in Screen.texts(activity) }
    }

    @Test fun returningFromThePlayerRefreshesTheSeries() {
        val controller = launch()
        val activity = controller.get()
        Screen.click(activity, "Abyss")
        Screen.waitFor("episodes") { "1. Dive" in Screen.texts(activity) }
        val detail = ViewModelProvider(activity)[DetailViewModel::class.java]
        // Stores a stopped position of 120 000 000 ticks, which is 12 s, directly on
        // MediaServerStub.
        runBlocking { JellyfinApi(UserPreferences(app)).reportPlaybackStopped("e1-1", 120_000_000L) }

        // The refresh must show the server's ticks, whatever position this intent carries.
        activity.intent = Intent().putExtra("item_id", "e1-1").putExtra("position", 1500)
        MainActivity.isInPlayer = true
        controller.pause().resume()
        Screen.waitFor("refresh done") {
            // pendingRefresh going back to null marks the refresh as finished.
            detail.pendingRefresh.value == null &&
                detail.episodes.value.first { it.jellyfin_id == "e1-1" }.playbackPositionTicks == 120_000_000L
        }
    }
}

package ar.zalvilin.majors

import android.content.Intent
import android.os.Looper.getMainLooper
import android.preference.PreferenceManager
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.VideoView
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModelProvider
import ar.zalvilin.majors.commons.ui.view.CustomVerticalGridView
import ar.zalvilin.majors.commons.ui.view.FloatingMenu
import ar.zalvilin.majors.player.ui.PlayerFragment
import ar.zalvilin.majors.player.ui.PlayerHostFragment
import ar.zalvilin.majors.search.ui.SearchFragment
import ar.zalvilin.majors.tvguide.ui.TvGuideChannelsListFragment
import ar.zalvilin.majors.ui.MainActivity
import org.junit.Assert.*
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import unnamed.*
import java.time.Duration

// The guide with its player and the search, on a TV, with the provider's stand-in.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "television")
class TvGuideTest {
    private val controller = Robolectric.buildActivity(MainActivity::class.java)
    private val activity = controller.get()
    private val guide get() = activity.supportFragmentManager.fragments[0].childFragmentManager.fragments
    private val host get() = guide[1] as PlayerHostFragment
    private val player get() = host.childFragmentManager.fragments[0] as PlayerFragment
    private val video get() = shadowOf(player.view as VideoView)
    private val grid get() = view<CustomVerticalGridView>(R.id.vgvChannels)
    private val menu get() = view<FloatingMenu>(R.id.floatingMenu)
    private val number get() = Repository.channelNumber() as MutableLiveData
    private val placeholder get() = view<View>(R.id.playerHostPlaceholder).width

    private fun <T : View> view(id: Int) = activity.findViewById<T>(id)
    private fun row(position: Int) = grid.findViewHolderForAdapterPosition(position) as TvGuideChannelsListFragment.ChannelsAdapter.ViewHolder
    private fun texts(child: Int) = lines(grid).map { ((it as ViewGroup).getChildAt(child) as ViewGroup).getChildAt(0).text() }
    private fun lines(group: View) = (0 until (group as ViewGroup).childCount).map { group.getChildAt(it) }
    private fun View.text() = (this as TextView).text.toString()
    private fun idle(millis: Long = 10) = shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis))

    // Provider reads run on IO threads.
    private fun waitFor(done: () -> Boolean) = assertTrue((1..300).any { idle(); Thread.sleep(10); done() })

    @Before
    fun start() {
        number.value = null
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
            .putString("channels_source", "file:stubs/provider/channels.json").commit()
        controller.setup()
        // The first row takes the focus and previews its channel.
        waitFor { texts(1) == listOf("Day News", "Report", "Film", "") && placeholder == grid.width / 3 && number.value == 101 }
        idle(1000)
    }

    // Destroyed, so that it leaves no observer of the channel number to the next test.
    @After
    fun stop() {
        controller.destroy()
    }

    @Test
    fun rowsShowChannelsAndTheirPrograms() {
        assertEquals(listOf("101 News One", "102 News Two", "201 Movies", "202 Classics"), texts(0))
        assertEquals(listOf(true, false), listOf(0, 3).map { row(it).rvPrograms.adapter!!.itemCount > 0 })
    }

    @Test
    fun menuFollowsTheFocusAndFilters() {
        assertEquals(listOf("All channels", "News", "Movies"), lines(menu).map { it.text() })
        row(1).heading.requestFocus()
        idle(1000)
        assertTrue(menu.anchorView == row(1).heading && menu.isShown && menu.alpha == 1f)
        lines(menu)[2].run { requestFocus(); performClick() }
        idle(100)
        assertEquals(listOf("201 Movies", "202 Classics"), texts(0))
    }

    @Test
    fun focusedRowIsLockedWhileItAnimates() {
        val row = row(1)
        row.heading.requestFocus()
        assertTrue(row.heading.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN)))
        assertTrue(row.heading.locked && row.programDetails.locked && row.rvPrograms.divider)
        idle(300)
        assertFalse(row.heading.locked || row.programDetails.locked || row.rvPrograms.divider || !row.focusLocked)
        idle(300)
        assertFalse(row.focusLocked)
    }

    @Test
    fun timeTickRefreshesTheTimeline() {
        (row(0).programDetails.getChildAt(0) as TextView).text = "old"
        activity.sendBroadcast(Intent(Intent.ACTION_TIME_TICK))
        idle(400)
        assertEquals("old", texts(1)[0])
        idle(200)
        assertEquals("Day News", texts(1)[0])
    }

    @Test
    fun lastChannelIsSelectedUnderTheDefaultFilter() {
        lines(menu)[1].run { requestFocus(); performClick() }
        number.value = 202
        idle(1000)
        assertEquals(ChannelFilter.default(), (guide[0] as TvGuideChannelsListFragment).selectedFilter)
        assertEquals(3, grid.selectedPosition)
    }

    @Test
    fun focusPreviewsInTheCornerAndClickPlaysFullScreen() {
        for (position in 2..3) {
            row(position).heading.requestFocus()
            waitFor { placeholder == grid.width / 3 && number.value == 199 + position }
            row(position).heading.performClick()
            waitFor { placeholder == grid.width }
        }
        assertTrue(video.videoPath.endsWith("c"))
        (guide[0] as TvGuideChannelsListFragment).openExternalPlayer(99, false)
        Thread.sleep(100)
        idle(500)
        assertEquals(grid.width, placeholder)
    }

    @Test
    fun onlyTheLatestUrlStartsOnceReadyAndTheScreenStaysOn() {
        player.url = "a"
        idle(1500)
        player.url = "b"
        video.onPreparedListener.onPrepared(null)
        idle(1000)
        assertFalse((player.view as VideoView).isPlaying)
        idle(1000)
        assertTrue((player.view as VideoView).isPlaying)
        idle(7000)
        assertTrue(activity.window.attributes.flags and 128 != 0)
    }

    @Test
    fun fullScreenShowsTheChannelPanelUntilItHides() {
        row(0).heading.performClick()
        val channels = lines(view(R.id.panel))[0]
        waitFor { host.isChannelsVisible() && lines(channels).size == 4 }
        lines(channels)[3].run { requestFocus(); performClick() }
        waitFor { video.videoPath.endsWith("c") && (channels as CustomVerticalGridView).selectedPosition == 3 }
        idle(90000)
        assertTrue(host.isChannelsVisible())
        channels.clearFocus()
        host.play(Channel(9, "Nine", 9, null, "", false, ""), ChannelFilter.default(), true)
        idle(90000)
        assertFalse(host.isChannelsVisible())
    }

    @Test
    fun programPanelListsAndScrollsToTheProgramOnNow() {
        row(0).heading.performClick()
        val programs = view<CustomVerticalGridView>(R.id.vgvPrograms)
        waitFor { host.isChannelsVisible() }
        val viewModel = ViewModelProvider(host)[PlayerProgramsViewModel::class.java]
        val channel = Channel(8, "Eight", 108, "n1", "", false, "")
        viewModel.loadPrograms(108, channel, false, false)
        waitFor { viewModel.programsData.value!!.channel == channel && lines(programs).map { it.text() } == listOf("Early News", "Day News") && programs.selectedPosition == 1 }
        val data = viewModel.programsData.value
        viewModel.loadPrograms(108, channel, false, false)
        assertSame(data, viewModel.programsData.value)
        viewModel.loadPrograms(108, channel, false, true)
        assertNotSame(data, viewModel.programsData.value)
        viewModel.loadPrograms(9, Channel(9, "Nine", 9, null, "", false, ""), false, false)
        assertEquals(listOf<Program>(), viewModel.programsData.value!!.programs)
    }

    @Test
    fun searchByNumberGoesBackToTheChosenChannel() {
        activity.onKeyDown(KeyEvent.KEYCODE_SEARCH, null)
        idle()
        val search = activity.supportFragmentManager.fragments[0] as SearchFragment
        val (field, results) = lines(search.requireView())
        field.requestFocus()
        (field as TextView).text = "9"
        waitFor { search.isFocusLocked && lines(results).isEmpty() }
        field.text = "20"
        waitFor { lines(results).map { it.text() } == listOf("201 Movies", "202 Classics") }
        lines(results)[1].requestFocus()
        assertTrue(search.isFocusLocked && field.hasFocus())
        idle(500)
        assertFalse(search.isFocusLocked)
        lines(results)[1].performClick()
        waitFor { grid?.selectedPosition == 3 && number.value == 202 }
    }
}

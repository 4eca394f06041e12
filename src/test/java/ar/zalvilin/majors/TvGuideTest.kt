package ar.zalvilin.majors

import android.content.Intent
import android.os.Looper.getMainLooper
import android.preference.PreferenceManager
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
import android.widget.EditText
import android.widget.TextView
import android.widget.VideoView
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import ar.zalvilin.majors.commons.ui.view.CustomVerticalGridView
import ar.zalvilin.majors.commons.ui.view.FloatingMenu
import ar.zalvilin.majors.player.ui.PlayerHostFragment
import ar.zalvilin.majors.search.ui.SearchFragment
import ar.zalvilin.majors.tvguide.ui.TvGuideChannelsListFragment
import ar.zalvilin.majors.ui.MainActivity
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowVideoView.START
import unnamed.*
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "television")
class TvGuideTest {
    private lateinit var activity: MainActivity
    private val guide get() = activity.supportFragmentManager.fragments.single().childFragmentManager.fragments
    private val list get() = guide[0] as TvGuideChannelsListFragment
    private val host get() = guide[1] as PlayerHostFragment
    private val player get() = host.childFragmentManager.fragments[0] as ar.zalvilin.majors.player.ui.PlayerFragment
    private val video get() = shadowOf(player.requireView() as VideoView)
    private val grid get() = activity.findViewById<CustomVerticalGridView>(R.id.vgvChannels)
    private val menu get() = activity.findViewById<FloatingMenu>(R.id.floatingMenu)
    private val number get() = Repository.channelNumber() as MutableLiveData
    private val placeholder get() = activity.findViewById<View>(R.id.playerHostPlaceholder)

    private fun <T : View> view(id: Int) = activity.findViewById<T>(id)
    private fun row(position: Int) = grid.findViewHolderForAdapterPosition(position) as TvGuideChannelsListFragment.ChannelsAdapter.ViewHolder
    private fun texts(child: Int) = (0 until grid.adapter!!.itemCount).map { ((row(it).row.getChildAt(child) as ViewGroup).getChildAt(0) as TextView).text.toString() }
    private fun lines(grid: ViewGroup) = (0 until grid.childCount).map { (grid.getChildAt(it) as TextView).text.toString() }
    private fun idle(millis: Long = 0) = shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis))

    // Provider reads run on IO threads.
    private fun waitFor(done: () -> Boolean) {
        repeat(300) {
            idle(10)
            if (done()) return
            Thread.sleep(10)
        }
        fail()
    }

    @Before
    fun start() {
        number.value = null
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
            .putString("channels_source", "file:stubs/provider/channels.json").commit()
        activity = Robolectric.setupActivity(MainActivity::class.java)
        // The first row takes the focus, and its channel plays in the corner.
        waitFor { texts(1) == listOf("Day News", "Report", "Film", "") && video.videoPath == "http://localhost:8080/n1" }
        idle(1000)
    }

    @Test
    fun rowsShowChannelsWithTheirPrograms() {
        assertEquals(listOf("101 News One", "102 News Two", "201 Movies", "202 Classics"), texts(0))
        assertEquals(listOf(true, true, true, false), (0..3).map { row(it).rvPrograms.adapter!!.itemCount > 0 })
        assertEquals(101, number.value)
    }

    @Test
    fun menuFiltersAndMovesBesideTheFocusedRow() {
        assertEquals(listOf("All channels", "News", "Movies"), lines(menu))
        row(1).heading.requestFocus()
        idle(1000)
        assertTrue(menu.anchorView == row(1).heading && menu.visibility == View.VISIBLE && menu.alpha == 1f)
        menu.getChildAt(2).requestFocus()
        menu.getChildAt(2).performClick()
        idle(100)
        assertEquals(listOf("201 Movies", "202 Classics"), texts(0))
    }

    @Test
    fun focusedRowIsLockedWhileItAnimates() {
        val row = row(1)
        row.heading.requestFocus()
        assertTrue(row.focusLocked && row.heading.locked && row.programDetails.locked && row.rvPrograms.divider)
        assertTrue(row.heading.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN)))
        idle(300)
        assertFalse(row.heading.locked || row.programDetails.locked || row.rvPrograms.divider)
        assertTrue(row.focusLocked)
        idle(300)
        assertFalse(row.focusLocked)
    }

    @Test
    fun timeTickRefreshesTheTimeline() {
        (row(0).programDetails.getChildAt(0) as TextView).text = "stale"
        activity.sendBroadcast(Intent(Intent.ACTION_TIME_TICK))
        idle(400)
        assertEquals("stale", texts(1)[0])
        idle(200)
        assertEquals("Day News", texts(1)[0])
    }

    @Test
    fun lastChannelIsSelectedUnderTheDefaultFilter() {
        menu.getChildAt(1).requestFocus()
        menu.getChildAt(1).performClick()
        idle(100)
        assertEquals(2, grid.adapter!!.itemCount)
        number.value = 202
        idle(1000)
        assertEquals(ChannelFilter.default(), list.selectedFilter)
        assertEquals(3, grid.selectedPosition)
    }

    @Test
    fun focusPreviewsInTheCornerAndClickPlaysFullScreen() {
        row(1).heading.requestFocus()
        waitFor { video.videoPath == "http://localhost:8080/n2" && placeholder.width == grid.width / 3 }
        assertEquals(102, number.value)
        for ((position, url) in listOf(2 to "m", 3 to "c")) {
            row(position).heading.requestFocus()
            waitFor { placeholder.width == grid.width / 3 && video.videoPath.endsWith(url) }
            row(position).heading.performClick()
            waitFor { placeholder.width == grid.width }
        }
        list.openExternalPlayer(99, false)
        Thread.sleep(100)
        idle(500)
        assertEquals(grid.width, placeholder.width)
    }

    @Test
    fun onlyTheLatestUrlStartsOnceReadyAndTheScreenStaysOn() {
        player.url = "a"
        idle(1500)
        player.url = "b"
        video.onPreparedListener.onPrepared(null)
        idle(1000)
        assertNotEquals(START, video.currentVideoState)
        idle(1000)
        assertEquals(START, video.currentVideoState)
        idle(7000)
        assertTrue(activity.window.attributes.flags and FLAG_KEEP_SCREEN_ON != 0)
    }

    @Test
    fun fullScreenShowsTheChannelPanelUntilItHides() {
        row(0).heading.performClick()
        val channels = (view<ViewGroup>(R.id.panel)).getChildAt(0) as CustomVerticalGridView
        waitFor { lines(channels) == listOf("101 News One", "102 News Two", "201 Movies", "202 Classics") && channels.selectedPosition == 0 }
        channels.getChildAt(3).performClick()
        waitFor { video.videoPath.endsWith("c") && channels.selectedPosition == 3 }
        channels.getChildAt(3).requestFocus()
        idle(90000)
        assertTrue(host.isChannelsVisible())
        channels.clearFocus()
        host.play(Channel(9, "x", 9, null, "u", false, "News"), ChannelFilter.default(), true)
        idle(90000)
        assertFalse(host.isChannelsVisible())
    }

    @Test
    fun programPanelListsAndScrollsToTheProgramOnNow() {
        row(0).heading.performClick()
        val programs = view<CustomVerticalGridView>(R.id.vgvPrograms)
        waitFor { host.isChannelsVisible() && lines(programs) == listOf("Day News") }
        val viewModel = ViewModelProvider(host)[PlayerProgramsViewModel::class.java]
        val channel = Channel(8, "News Eight", 108, "n1", "u", false, "News")
        viewModel.loadPrograms(108, channel, false, false)
        waitFor { lines(programs) == listOf("Early News", "Day News") && programs.selectedPosition == 1 }
        val data = viewModel.programsData.value
        viewModel.loadPrograms(108, channel, false, false)
        idle()
        assertSame(data, viewModel.programsData.value)
        viewModel.loadPrograms(108, channel, false, true)
        idle()
        assertNotSame(data, viewModel.programsData.value)
        viewModel.loadPrograms(202, Channel(4, "Classics", 202, null, "u", false, "Movies"), false, false)
        idle()
        assertEquals(emptyList<Program>(), viewModel.programsData.value!!.programs)
    }

    @Test
    fun searchByNumberGoesBackToTheChosenChannel() {
        activity.onKeyDown(KeyEvent.KEYCODE_SEARCH, null)
        idle()
        val search = activity.supportFragmentManager.fragments.single() as SearchFragment
        val field = (search.requireView() as ViewGroup).getChildAt(0) as EditText
        val results = (search.requireView() as ViewGroup).getChildAt(1) as RecyclerView
        field.requestFocus()
        field.setText("9")
        waitFor { search.isFocusLocked }
        assertEquals(0, results.adapter!!.itemCount)
        field.setText("20")
        waitFor { lines(results) == listOf("201 Movies", "202 Classics") }
        results.getChildAt(1).requestFocus()
        assertTrue(search.isFocusLocked && field.hasFocus())
        idle(500)
        assertFalse(search.isFocusLocked)
        results.getChildAt(1).performClick()
        waitFor { grid?.selectedPosition == 3 }
        assertEquals(202, number.value)
    }
}

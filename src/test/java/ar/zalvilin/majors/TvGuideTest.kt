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
import ar.zalvilin.majors.commons.ui.view.CustomVerticalGridView
import ar.zalvilin.majors.commons.ui.view.FloatingMenu
import ar.zalvilin.majors.player.ui.PlayerHostFragment
import ar.zalvilin.majors.search.ui.SearchFragment
import ar.zalvilin.majors.tvguide.ui.TvGuideChannelsListFragment
import ar.zalvilin.majors.ui.MainActivity
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import unnamed.*
import java.time.Duration

// MainActivity on a TV, reading the provider's stand-in: the guide, its player and the search.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "television")
class TvGuideTest {
    private val controller = Robolectric.buildActivity(MainActivity::class.java)
    private val activity = controller.get()
    private val guide get() = activity.supportFragmentManager.fragments[0].childFragmentManager.fragments
    private val host get() = guide[1] as PlayerHostFragment
    private val video get() = host.childFragmentManager.fragments[0].view as VideoView
    private val grid get() = find<CustomVerticalGridView>(R.id.vgvChannels)
    private val menu get() = find<FloatingMenu>(R.id.floatingMenu)
    private val number get() = Repository.channelNumber() as MutableLiveData
    private val size get() = (find<View>(R.id.playerHostPlaceholder).width * 3 + 3) / grid.width

    private fun <T : View> find(id: Int) = activity.findViewById<T>(id)
    private fun row(position: Int) = grid.findViewHolderForAdapterPosition(position) as TvGuideChannelsListFragment.ChannelsAdapter.ViewHolder
    private fun views(group: View) = (0 until (group as ViewGroup).childCount).map { group.getChildAt(it) }
    private fun texts(group: View) = views(group).map { (it as TextView).text.toString() }
    private fun column(child: Int) = views(grid).map { texts((it as ViewGroup).getChildAt(child))[0] }
    private fun idle(millis: Long = 10) = shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis))

    // Provider reads run on IO threads.
    private fun waitFor(done: () -> Boolean) = assertTrue((1..300).any { idle(); Thread.sleep(10); done() })

    // The first row takes the focus and its channel plays in the corner.
    private fun start() {
        number.value = null
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
            .putString("channels_source", "file:stubs/provider/channels.json").commit()
        controller.setup()
        waitFor { column(1) == listOf("Day News", "Report", "Film", "") && size == 1 && number.value == 101 }
        idle(1000)
    }

    // Else its observer of the channel number would act in the next test.
    @After
    fun stop() {
        controller.destroy()
    }

    @Test
    @Config(qualifiers = "mdpi")
    fun notATvShowsNotSupportedAndCloseFinishes() {
        controller.setup()
        find<View>(R.id.btnClose).performClick()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun rowsShowChannelsAndTheirPrograms() {
        start()
        assertEquals(listOf("101 News One", "102 News Two", "201 Movies", "202 Classics"), column(0))
        assertEquals(0, row(3).rvPrograms.adapter!!.itemCount)
    }

    @Test
    fun menuFollowsTheFocusAndFilters() {
        start()
        row(1).heading.requestFocus()
        idle(1000)
        assertTrue(menu.anchorView == row(1).heading && menu.alpha == 1f)
        views(menu)[2].run { requestFocus(); performClick() }
        idle(100)
        assertEquals(listOf("201 Movies", "202 Classics"), column(0))
    }

    @Test
    fun focusedRowIsLockedWhileItAnimates() {
        start()
        val row = row(1)
        row.heading.requestFocus()
        assertTrue(row.heading.dispatchKeyEvent(KeyEvent(0, 20)) && row.heading.locked && row.programDetails.locked && row.rvPrograms.divider)
        idle(300)
        assertFalse(row.heading.locked || row.programDetails.locked || row.rvPrograms.divider || !row.focusLocked)
        idle(300)
        assertFalse(row.focusLocked)
    }

    @Test
    fun timeTickRefreshesTheTimeline() {
        start()
        (row(0).programDetails.getChildAt(0) as TextView).text = ""
        activity.sendBroadcast(Intent(Intent.ACTION_TIME_TICK))
        idle(600)
        assertEquals("Day News", column(1)[0])
    }

    @Test
    fun lastChannelIsSelectedUnderTheDefaultFilter() {
        start()
        views(menu)[1].run { requestFocus(); performClick() }
        number.value = 202
        idle(1000)
        assertEquals(3, grid.selectedPosition)
    }

    @Test
    fun focusPreviewsInTheCornerAndClickPlaysFullScreen() {
        start()
        for (position in 2..3) {
            row(position).heading.requestFocus()
            waitFor { size == 1 && number.value == 199 + position }
            row(position).heading.performClick()
            waitFor { size == 3 }
        }
    }

    @Test
    fun onlyTheLatestUrlStartsOnceReadyAndTheScreenStaysOn() {
        start()
        for (url in listOf("a", "b")) {
            host.play(Channel(9, "", 9, null, url, false, ""), ChannelFilter.default(), false)
            idle(1500)
        }
        shadowOf(video).onPreparedListener.onPrepared(null)
        assertFalse(video.isPlaying)
        idle(9000)
        assertTrue(video.isPlaying && activity.window.attributes.flags and 128 != 0)
    }

    @Test
    fun fullScreenShowsTheChannelPanelUntilItHides() {
        start()
        row(0).heading.performClick()
        val channels = views(find(R.id.panel))[0] as CustomVerticalGridView
        waitFor { host.isChannelsVisible() && channels.childCount == 4 }
        views(channels)[3].run { requestFocus(); performClick() }
        waitFor { number.value == 202 && channels.selectedPosition == 3 }
        idle(90000)
        assertTrue(host.isChannelsVisible())
        channels.clearFocus()
        host.play(Channel(9, "", 9, null, "", false, ""), ChannelFilter.default(), true)
        idle(90000)
        assertFalse(host.isChannelsVisible())
    }

    @Test
    fun programPanelListsAndScrollsToTheProgramOnNow() {
        start()
        val programs = find<CustomVerticalGridView>(R.id.vgvPrograms)
        val channel = Channel(8, "", 8, "n1", "", false, "")
        row(0).heading.performClick()
        waitFor { host.isChannelsVisible() }
        host.play(channel, ChannelFilter.default(), true)
        waitFor { texts(programs) == listOf("Early News", "Day News") && programs.selectedPosition == 1 }
        host.play(Channel(9, "", 9, null, "", false, ""), ChannelFilter.default(), true)
        waitFor { texts(programs).isEmpty() }
    }

    @Test
    fun searchByNumberGoesBackToTheChosenChannel() {
        start()
        activity.onKeyDown(KeyEvent.KEYCODE_SEARCH, null)
        idle()
        val search = activity.supportFragmentManager.fragments[0] as SearchFragment
        val (field, results) = views(search.requireView())
        field.requestFocus()
        (field as TextView).text = "20"
        waitFor { texts(results) == listOf("201 Movies", "202 Classics") }
        views(results)[1].requestFocus()
        assertTrue(search.isFocusLocked && field.hasFocus())
        idle(500)
        assertFalse(search.isFocusLocked)
        views(results)[1].performClick()
        waitFor { grid?.selectedPosition == 3 && number.value == 202 }
    }
}

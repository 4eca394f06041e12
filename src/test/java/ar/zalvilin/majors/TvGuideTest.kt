/*
 * Robolectric tests of the TV guide. Each one builds MainActivity, points channels_source at a
 * stub JSON file and drives the paused main looper with idle(). Fetches run on real IO threads, so
 * waitFor alternates idling the looper with real sleeps until a condition holds. The tests cover
 * the not-supported screen, row contents, menu focus and filtering, the temporary focus lock,
 * minute-tick refreshes and reselection after the channel number changes.
 */
package ar.zalvilin.majors

import android.content.Intent
import android.os.Looper.getMainLooper
import android.preference.PreferenceManager
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.MutableLiveData
import ar.zalvilin.majors.commons.ui.view.CustomVerticalGridView
import ar.zalvilin.majors.commons.ui.view.FloatingMenu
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

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "television")
class TvGuideTest {
    /**
     * JUnit creates a new instance for each test, so each test gets its own activity controller.
     */
    private val controller = Robolectric.buildActivity(MainActivity::class.java)
    private val activity = controller.get()
    private val grid get() = activity.findViewById<CustomVerticalGridView>(R.id.vgvChannels)
    private val menu get() = activity.findViewById<FloatingMenu>(R.id.floatingMenu)
    /**
     * Cast back to MutableLiveData so tests can publish a channel number.
     */
    private val number get() = Repository.channelNumber() as MutableLiveData

    /**
     * Throws if that position has no bound view holder.
     */
    private fun row(position: Int) = grid.findViewHolderForAdapterPosition(position) as TvGuideChannelsListFragment.ChannelsAdapter.ViewHolder
    private fun text(cell: ViewGroup) = (cell.getChildAt(0) as TextView).text.toString()
    /**
     * Advances the paused main looper's clock and runs whatever falls due.
     */
    private fun idle(millis: Long = 10) = shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis))

    /**
     * Up to 300 rounds of 10 ms looper time plus a 10 ms real sleep, about three seconds of each,
     * before the assertion fails.
     */
    private fun waitFor(done: () -> Boolean) = assertTrue((1..300).any { idle(); Thread.sleep(10); done() })

    private fun start() {
        // Repository is a process-wide object, so a number left by an earlier test is cleared
        // first.
        number.value = null
        // Written before setup so that MainActivity.onCreate reads the stub source.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
            .putString("channels_source", "file:stubs/provider/channels.json").commit()
        controller.setup()
        // Ready once the channel number is 101 and row 1's now-airing cell reads Film.
        waitFor { number.value == 101 && text(row(1).programDetails) == "Film" }
        idle(1000)
    }

    @After
    fun stop() {
        controller.destroy()
    }

    /**
     * Method-level qualifiers replace the class's television qualifier, so the activity shows the
     * not-supported screen.
     */
    @Test
    @Config(qualifiers = "mdpi")
    fun notATvShowsNotSupportedAndCloseFinishes() {
        controller.setup()
        activity.findViewById<View>(R.id.btnClose).performClick()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun rowsShowChannelsAndTheirPrograms() {
        start()
        assertEquals("202 Classics", text(row(2).heading))
        assertEquals(0, row(2).rvPrograms.adapter!!.itemCount)
    }

    @Test
    fun menuFollowsTheFocusAndFilters() {
        start()
        row(1).heading.requestFocus()
        idle(1000)
        // After a second, the menu is anchored on the focused heading and fully opaque.
        assertTrue(menu.anchorView == row(1).heading && menu.alpha == 1f)
        menu.getChildAt(2).run { requestFocus(); performClick() }
        idle(100)
        assertEquals("201 Movies", text(row(0).heading))
    }

    @Test
    fun focusedRowIsLockedWhileItAnimates() {
        start()
        val row = row(1)
        row.heading.requestFocus()
        // Right after focus, a key is consumed, the heading is layout-locked and the divider is
        // drawn.
        assertTrue(row.heading.dispatchKeyEvent(KeyEvent(0, 20)) && row.heading.locked && row.rvPrograms.divider)
        idle(300)
        // By 300 ms the 200 ms fade has unlocked layout and removed the divider, but the key lock
        // still holds; by 600 ms it is released too.
        assertFalse(row.heading.locked || row.rvPrograms.divider || !row.focusLocked)
        idle(300)
        assertFalse(row.focusLocked)
    }

    @Test
    fun timeTickRefreshesTheTimeline() {
        start()
        (row(0).programDetails.getChildAt(0) as TextView).text = ""
        // The blanked now-airing text must come back through a rebind triggered by the tick.
        activity.sendBroadcast(Intent(Intent.ACTION_TIME_TICK))
        idle(600)
        assertEquals("News", text(row(0).programDetails))
    }

    @Test
    fun lastChannelIsSelectedUnderTheDefaultFilter() {
        start()
        menu.getChildAt(1).run { requestFocus(); performClick() }
        // Publishing 202 must move the grid selection to that channel's row.
        number.value = 202
        idle(1000)
        assertEquals(2, grid.selectedPosition)
    }
}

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

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "television")
class TvGuideTest {
    private val controller = Robolectric.buildActivity(MainActivity::class.java)
    private val activity = controller.get()
    private val grid get() = find<CustomVerticalGridView>(R.id.vgvChannels)
    private val menu get() = find<FloatingMenu>(R.id.floatingMenu)
    private val number get() = Repository.channelNumber() as MutableLiveData

    private fun <T : View> find(id: Int) = activity.findViewById<T>(id)
    private fun row(position: Int) = grid.findViewHolderForAdapterPosition(position) as TvGuideChannelsListFragment.ChannelsAdapter.ViewHolder
    private fun child(group: View, index: Int) = (group as ViewGroup).getChildAt(index)
    private fun text(view: View) = ((view as? ViewGroup)?.getChildAt(0) ?: view).let { (it as TextView).text.toString() }
    private fun idle(millis: Long = 10) = shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis))

    // Provider reads run on IO threads.
    private fun waitFor(done: () -> Boolean) = assertTrue((1..300).any { idle(); Thread.sleep(10); done() })

    // The first row takes the focus and previews its channel.
    private fun start() {
        number.value = null
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
            .putString("channels_source", "file:stubs/provider/channels.json").commit()
        controller.setup()
        waitFor { text(row(1).programDetails) == "Film" && text(row(0).programDetails) == "News" && number.value == 101 }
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
        assertEquals("202 Classics", text(row(2).heading))
        assertEquals("", text(row(2).programDetails))
        assertEquals(0, row(2).rvPrograms.adapter!!.itemCount)
    }

    @Test
    fun menuFollowsTheFocusAndFilters() {
        start()
        row(1).heading.requestFocus()
        idle(1000)
        assertTrue(menu.anchorView == row(1).heading && menu.alpha == 1f)
        child(menu, 2).run { requestFocus(); performClick() }
        idle(100)
        assertEquals("201 Movies", text(row(0).heading))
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
        (child(row(0).programDetails, 0) as TextView).text = ""
        activity.sendBroadcast(Intent(Intent.ACTION_TIME_TICK))
        idle(600)
        assertEquals("News", text(row(0).programDetails))
    }

    @Test
    fun lastChannelIsSelectedUnderTheDefaultFilter() {
        start()
        child(menu, 1).run { requestFocus(); performClick() }
        number.value = 202
        idle(1000)
        assertEquals(2, grid.selectedPosition)
    }

    @Test
    fun searchByNumberGoesBackToTheChosenChannel() {
        start()
        activity.onKeyDown(KeyEvent.KEYCODE_SEARCH, null)
        idle()
        val search = activity.supportFragmentManager.fragments[0] as SearchFragment
        val field = child(search.requireView(), 0) as TextView
        val results = child(search.requireView(), 1)
        field.requestFocus()
        field.text = "20"
        waitFor { (results as ViewGroup).childCount == 2 && text(child(results, 1)) == "202 Classics" }
        child(results, 1).requestFocus()
        assertTrue(search.isFocusLocked && field.hasFocus())
        idle(500)
        assertFalse(search.isFocusLocked)
        child(results, 1).performClick()
        waitFor { grid?.selectedPosition == 2 && number.value == 202 }
    }
}

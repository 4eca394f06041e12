package ar.zalvilin.majors

import android.os.Looper.getMainLooper
import android.preference.PreferenceManager
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.MutableLiveData
import ar.zalvilin.majors.commons.ui.view.CustomVerticalGridView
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
    private val grid get() = activity.findViewById<CustomVerticalGridView>(R.id.vgvChannels)
    private val number get() = Repository.channelNumber() as MutableLiveData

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
        waitFor { number.value == 101 && text(row(1).programDetails) == "Film" }
        idle(1000)
    }

    // Else it would still observe the channel number in the next test.
    @After
    fun stop() {
        controller.destroy()
    }

    @Test
    @Config(qualifiers = "mdpi")
    fun notATvShowsNotSupportedAndCloseFinishes() {
        controller.setup()
        activity.findViewById<View>(R.id.btnClose).performClick()
        assertTrue(activity.isFinishing)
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

package ar.zalvilin.majors

import ar.zalvilin.majors.ui.DeviceNotSupportedFragment
import ar.zalvilin.majors.ui.MainActivity
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import unnamed.R

// Not a TV: the app says so, and its Close button finishes it. TvGuideTest starts it as a TV.
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun phoneShowsNotSupportedAndCloseFinishes() {
        val activity = Robolectric.setupActivity(MainActivity::class.java)
        assertTrue(activity.supportFragmentManager.fragments.single() is DeviceNotSupportedFragment)
        activity.findViewById<android.view.View>(R.id.btnClose).performClick()
        assertTrue(activity.isFinishing)
    }
}

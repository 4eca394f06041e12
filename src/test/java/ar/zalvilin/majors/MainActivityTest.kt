package ar.zalvilin.majors

import android.widget.Button
import ar.zalvilin.majors.tvguide.ui.TvGuideFragment
import ar.zalvilin.majors.ui.DeviceNotSupportedFragment
import ar.zalvilin.majors.ui.MainActivity
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import unnamed.R

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun phoneShowsNotSupportedAndCloseFinishes() {
        val activity = Robolectric.setupActivity(MainActivity::class.java)
        assertTrue(activity.supportFragmentManager.fragments.single() is DeviceNotSupportedFragment)
        activity.findViewById<Button>(R.id.btnClose).performClick()
        assertTrue(activity.isFinishing)
    }

    @Test
    @Config(qualifiers = "television")
    fun tvShowsGuide() {
        val activity = Robolectric.setupActivity(MainActivity::class.java)
        assertTrue(activity.supportFragmentManager.fragments.single() is TvGuideFragment)
    }
}

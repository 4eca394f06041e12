/*
 * Entry activity: points the shared channel fetcher at the configured source, then shows the guide
 * on TV devices and a not-supported screen on others. The search key opens search.
 */
package ar.zalvilin.majors.ui

import android.content.res.Configuration
import android.os.Bundle
import android.preference.PreferenceManager
import android.view.KeyEvent
import androidx.fragment.app.FragmentActivity
import ar.zalvilin.majors.search.ui.SearchFragment
import ar.zalvilin.majors.tvguide.ui.TvGuideFragment
import unnamed.ChannelsFetcher
import unnamed.R
import unnamed.Repository

class MainActivity : FragmentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val source = PreferenceManager.getDefaultSharedPreferences(this).getString("channels_source", null)
        // A saved channels_source preference overrides the default from resources.
        // Repository.fetcher must be set before any screen fetches.
        Repository.fetcher = ChannelsFetcher(source ?: getString(R.string.channels_source))
        // UI_MODE_TYPE_MASK keeps only the device-type bits of uiMode.
        val tv = resources.configuration.uiMode and Configuration.UI_MODE_TYPE_MASK == Configuration.UI_MODE_TYPE_TELEVISION
        if (savedInstanceState == null) supportFragmentManager.beginTransaction()
            .replace(android.R.id.content, if (tv) TvGuideFragment() else DeviceNotSupportedFragment()).commit()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode != KeyEvent.KEYCODE_SEARCH) return super.onKeyDown(keyCode, event)
        // Added to the back stack, so back, or a result chosen in search, returns to the guide.
        supportFragmentManager.beginTransaction().replace(android.R.id.content, SearchFragment()).addToBackStack(null).commit()
        return true
    }
}

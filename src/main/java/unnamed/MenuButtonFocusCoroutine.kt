/*
 * Moves the floating menu to a new anchor view. A visible menu fades out first, while a hidden one
 * is made visible at zero alpha. After the fragment's awaitMenuAnchor call, the menu is placed at
 * the anchor and faded in over 150 ms.
 */
package unnamed

import android.animation.ObjectAnimator
import android.view.View
import ar.zalvilin.majors.commons.ui.view.FloatingMenu
import ar.zalvilin.majors.tvguide.ui.TvGuideChannelsListFragment
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive

suspend fun CoroutineScope.MenuButtonFocusCoroutine(fragment: TvGuideChannelsListFragment, anchoredView: View?) {
    fragment.requireView().findViewById<FloatingMenu>(R.id.floatingMenu).also {
        // Skips all work when the menu is already visible at this anchor.
        if (it.visibility != View.VISIBLE || it.anchorView != anchoredView) {
            it.anchorView = anchoredView

            if (it.visibility == View.VISIBLE) {
                val fadeOut = ObjectAnimator.ofFloat(it, View.ALPHA, 0f).apply {
                    duration = 150
                    addListener(FloatingMenuAlphaListener(it))
                }

                fadeOut.start()
                fadeOut.awaitAnimationEnd()
            } else {
                it.visibility = View.VISIBLE
                it.alpha = 0f
            }

            fragment.awaitMenuAnchor(anchoredView)

            // Stops before showing the menu if the coroutine was cancelled during the waits.
            if (!isActive) return@also

            fragment.showMenuAt(anchoredView)
            it.animate()
                .alpha(1f)
                .withLayer()
                .setDuration(150)
        }
    }
}

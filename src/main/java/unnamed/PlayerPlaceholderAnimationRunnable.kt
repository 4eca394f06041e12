/*
 * Animates a view's size and top-left margins from the current bounds of the player host
 * placeholder to the target width, height, left and top. run reads the placeholder's start bounds
 * and then starts a 0-to-1 ValueAnimator. One listener writes interpolated layout params on each
 * frame, and another listener, added only for lifecycle events, writes the exact target when the
 * animation ends. When animated is false the duration is zero, so the view jumps straight to the
 * target.
 */
package unnamed

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.view.View
import android.view.ViewGroup.MarginLayoutParams
import ar.zalvilin.majors.tvguide.ui.TvGuideFragment

class PlayerPlaceholderAnimationRunnable(
    val view: View,
    val fragment: TvGuideFragment,
    val width: Int,
    val height: Int,
    val left: Int,
    val top: Int,
    val animated: Boolean
) : Runnable {

    override fun run() {
        val startLeft = fragment.requireView().findViewById<View>(R.id.playerHostPlaceholder).left
        val startTop = fragment.requireView().findViewById<View>(R.id.playerHostPlaceholder).top
        val startWidth = fragment.requireView().findViewById<View>(R.id.playerHostPlaceholder).width
        val startHeight = fragment.requireView().findViewById<View>(R.id.playerHostPlaceholder).height
        val valueAnimator = ValueAnimator.ofFloat(0f, 1f).apply {
            addUpdateListener(
                PlaceholderUpdateListener(
                    startWidth,
                    startHeight,
                    startLeft,
                    startTop,
                    this@PlayerPlaceholderAnimationRunnable
                )
            )
            addListener(
                PlaceholderAnimatorListener(
                    startWidth,
                    startHeight,
                    startLeft,
                    startTop,
                    this@PlayerPlaceholderAnimationRunnable
                )
            )
            duration = if (animated) 300 else 0
        }

        valueAnimator.start()
    }

    open class PlaceholderUpdateListener(
        private val startWidth: Int,
        private val startHeight: Int,
        private val startLeft: Int,
        private val startTop: Int,
        private val runnable: PlayerPlaceholderAnimationRunnable
    ) : AnimatorListenerAdapter(), ValueAnimator.AnimatorUpdateListener {
        fun place(fraction: Float) = with(runnable) {
            // Linear interpolation truncated to Int: for example, start 100, target 300 and
            // fraction 0.25 give 100 + 50 = 150.
            fun step(start: Int, target: Int) = start + ((target - start) * fraction).toInt()
            // The cast throws if view's params are not MarginLayoutParams, and reassigning
            // layoutParams makes the view lay out again.
            view.layoutParams = (view.layoutParams as MarginLayoutParams).also {
                it.width = step(startWidth, width)
                it.height = step(startHeight, height)
                // Right and bottom margins are always reset to 0.
                it.setMargins(step(startLeft, left), step(startTop, top), 0, 0)
            }
        }

        override fun onAnimationUpdate(animation: ValueAnimator) = place(animation.animatedFraction)
    }

    class PlaceholderAnimatorListener(startWidth: Int, startHeight: Int, startLeft: Int, startTop: Int, runnable: PlayerPlaceholderAnimationRunnable) :
        PlaceholderUpdateListener(startWidth, startHeight, startLeft, startTop, runnable) {
        /**
         * Writes the exact target once the animation ends, whatever fraction the last frame had.
         */
        override fun onAnimationEnd(animation: Animator) = place(1f)
    }
}

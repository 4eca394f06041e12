/*
 * A ConstraintLayout that can hold back relayout: while locked, requestLayout only records that
 * one is pending, and unlocking replays it.
 */
package ar.zalvilin.core.ui.view

import android.content.Context
import androidx.constraintlayout.widget.ConstraintLayout

class CustomConstraintLayout(context: Context) : ConstraintLayout(context) {
    var locked = false
    var pending = false

    fun setLayoutLocked(locked: Boolean) {
        this.locked = locked
        if (!locked && pending) requestLayout()
    }

    override fun requestLayout() {
        pending = locked
        if (!locked) super.requestLayout()
    }
}

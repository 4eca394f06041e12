/*
 * Launches the block at once, with no delay, in the fragment's lifecycleScope, which cancels it
 * when the fragment is destroyed.
 */
package ar.zalvilin.core.util

import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

fun Fragment.launchWithDelay(block: suspend CoroutineScope.() -> Unit): Job = lifecycleScope.launch(block = block)

/*
 * A number search screen opened over the guide. Each edit cancels the previous search and starts
 * one for the typed text. Once results arrive the field locks focus, so if it loses focus it takes
 * it back. Clicking a result publishes that channel's number through Repository and pops back to
 * the previous screen.
 */
package ar.zalvilin.majors.search.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import androidx.core.widget.doAfterTextChanged
import androidx.fragment.app.Fragment
import androidx.lifecycle.MutableLiveData
import ar.zalvilin.core.util.launchWithDelay
import ar.zalvilin.majors.commons.ui.view.CustomVerticalGridView
import ar.zalvilin.majors.commons.ui.view.LinesAdapter
import kotlinx.coroutines.Job
import unnamed.Channel
import unnamed.LoadChannelsByNumberCoroutine
import unnamed.Repository
import unnamed.SearchLockFocusCoroutine

class SearchFragment : Fragment() {
    var isFocusLocked = false
    var searchJob: Job? = null
    /**
     * Every result is cast to Channel, and the cast throws for anything else.
     */
    val results: LinesAdapter = LinesAdapter {
        (Repository.channelNumber() as MutableLiveData).value = (results.lines[it] as Channel).number
        parentFragmentManager.popBackStack()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) =
        LinearLayout(requireContext()).apply {
            orientation = LinearLayout.VERTICAL
            addView(EditText(context).also {
                it.setOnFocusChangeListener { field, focused -> if (!focused && isFocusLocked) field.requestFocus() }
                // Cancelling keeps only the search for the latest text alive, so slower, older
                // results cannot overwrite newer ones.
                it.doAfterTextChanged { number ->
                    searchJob?.cancel()
                    searchJob = launchWithDelay {
                        results.lines = LoadChannelsByNumberCoroutine(Repository.fetcher!!, number.toString())
                        isFocusLocked = true
                        SearchLockFocusCoroutine()
                    }
                }
            })
            addView(CustomVerticalGridView(context).also { it.adapter = results })
        }
}

package ar.zalvilin.majors.search.ui

import android.os.Bundle
import android.text.InputType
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
import unnamed.Channel
import unnamed.LoadChannelsByNumberCoroutine
import unnamed.Repository
import unnamed.SearchLockFocusCoroutine

// A channel number over the channels found; choosing one goes back to the guide.
class SearchFragment : Fragment() {
    var isFocusLocked = false
    private var found = emptyList<Channel>()
    private val results = LinesAdapter {
        (Repository.channelNumber() as MutableLiveData).value = found[it].number
        parentFragmentManager.popBackStack()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) =
        LinearLayout(requireContext()).apply {
            orientation = LinearLayout.VERTICAL
            addView(EditText(context).also {
                it.inputType = InputType.TYPE_CLASS_NUMBER
                it.setOnFocusChangeListener { field, focused -> if (!focused && isFocusLocked) field.requestFocus() }
                it.doAfterTextChanged { number ->
                    launchWithDelay {
                        @Suppress("UNCHECKED_CAST")
                        found = LoadChannelsByNumberCoroutine(Repository.fetcher!!, number.toString()) as List<Channel>
                        results.lines = found.map { "${it.number} ${it.name}" }
                        isFocusLocked = true
                        SearchLockFocusCoroutine()
                    }
                }
            })
            addView(CustomVerticalGridView(context).also { it.adapter = results })
        }
}

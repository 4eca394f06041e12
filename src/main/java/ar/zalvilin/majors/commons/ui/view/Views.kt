/*
 * Small view helpers shared by the guide, player panel and search screens: a suspend call that
 * waits for a view's layout, plain grid and menu view types, and an adapter that shows any list as
 * focusable text rows.
 */
package ar.zalvilin.majors.commons.ui.view

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.doOnLayout
import androidx.leanback.widget.VerticalGridView
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

/**
 * Resumes at once if the view is already laid out with no layout pending; otherwise it resumes
 * after the next layout pass, through androidx doOnLayout.
 */
suspend fun View.awaitLayout() = suspendCancellableCoroutine { doOnLayout { _ -> it.resume(Unit) } }

class CustomVerticalGridView(context: Context) : VerticalGridView(context)

class FloatingMenu(context: Context) : LinearLayout(context) {
    var anchorView: View? = null
}

class LinesAdapter(val onClick: (Int) -> Unit = {}) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    var lines = emptyList<Any>()
        set(value) {
            field = value
            // Every assignment rebinds all rows, even when only one item changed.
            notifyDataSetChanged()
        }

    override fun getItemCount() = lines.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        object : RecyclerView.ViewHolder(TextView(parent.context).apply { isFocusable = true; setPadding(8, 8, 8, 8) }) {}

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) = with(holder.itemView as TextView) {
        text = "${lines[position]}"
        // The index is captured at bind time; replacing lines rebinds the rows, so it keeps
        // pointing into the current list.
        setOnClickListener { onClick(position) }
    }
}

package scroll

import android.app.Activity
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.MaterialToolbar

/** Lifts the toolbar over a list once the list is scrolled from its top, and lays it flat again at the top. */
class ToolbarScrollListener(private val toolbar: MaterialToolbar, activity: Activity) : RecyclerView.OnScrollListener() {
    private val elevation = 4 * activity.resources.displayMetrics.density

    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        toolbar.elevation = if (recyclerView.canScrollVertically(-1)) elevation else 0f
    }
}

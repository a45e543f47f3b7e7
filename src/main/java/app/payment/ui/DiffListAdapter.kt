/*
 * Diffs each submitted list on a background thread with AsyncListDiffer and shifts list positions
 * by offset, so the first offset adapter positions hold no list items. The differ's callback
 * converts list indices into adapter positions before notifying RecyclerView. For example, with
 * offset 2, an insert at list index 0 is reported at adapter position 2.
 */
package app.payment.ui

import androidx.recyclerview.widget.AsyncDifferConfig
import androidx.recyclerview.widget.AsyncListDiffer
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListUpdateCallback
import androidx.recyclerview.widget.RecyclerView

/**
 * With [DiffUtil] you are able to dispatch the data changes as granular updates instead of a large
 * set of notifyDataSetChanged().
 */
abstract class DiffListAdapter<T, VH : RecyclerView.ViewHolder>(
    private val diffCallback: DiffUtil.ItemCallback<T>,
    private val offset: Int = 0
) : RecyclerView.Adapter<VH>() {
    /**
     * Subclasses emit into this subject, and outsiders see it only through items, which they
     * cannot push into.
     */
    protected val itemsSubject: io.reactivex.subjects.PublishSubject<T> = io.reactivex.subjects.PublishSubject.create()
    val items: io.reactivex.Observable<T> = itemsSubject

    private val differ by lazy {
        AsyncListDiffer(object : ListUpdateCallback {
            override fun onInserted(position: Int, count: Int) {
                notifyItemRangeInserted(toOffsetPosition(position), count)
            }

            override fun onRemoved(position: Int, count: Int) {
                notifyItemRangeRemoved(toOffsetPosition(position), count)
            }

            override fun onMoved(fromPosition: Int, toPosition: Int) {
                notifyItemMoved(toOffsetPosition(fromPosition), toOffsetPosition(toPosition))
            }

            override fun onChanged(position: Int, count: Int, payload: Any?) {
                notifyItemRangeChanged(toOffsetPosition(position), count, payload)
            }

            // List positions are shifted by the adapter's offset
            fun toOffsetPosition(position: Int): Int {
                return position + offset
            }
        }, AsyncDifferConfig.Builder(diffCallback).build())
    }

    /**
     * Converts an adapter position back to a list index, so with offset 1, position 3 reads index
     * 2. Callers must pass a position of at least offset.
     */
    fun getItem(position: Int) = differ.currentList[position - offset]

    open fun submitList(list: List<T>) {
        differ.submitList(list)
    }

    override fun getItemCount(): Int {
        // For example, 5 items with offset 1 report 6 positions.
        return differ.currentList.size + offset
    }
}

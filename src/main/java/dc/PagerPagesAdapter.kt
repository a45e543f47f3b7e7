/*
 * Hands the given fragments to a ViewPager2 by position. The count is the list's size, and each
 * position returns that list element itself.
 */
package dc

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter
import app.payment.ui.ToolbarFragment

/** The main screen's pages, in order. */
class PagerPagesAdapter(activity: FragmentActivity, private val pages: List<ToolbarFragment>) : FragmentStateAdapter(activity) {
    override fun getItemCount() = pages.size

    override fun createFragment(position: Int): Fragment = pages[position]
}

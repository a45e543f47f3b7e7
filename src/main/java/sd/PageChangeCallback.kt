package sd

import androidx.viewpager2.widget.ViewPager2

/** A page change callback that knows whether the page change comes from the user dragging. */
open class PageChangeCallback : ViewPager2.OnPageChangeCallback() {
    var isUserDragging = false
        private set

    override fun onPageScrollStateChanged(state: Int) {
        when (state) {
            ViewPager2.SCROLL_STATE_DRAGGING -> isUserDragging = true
            ViewPager2.SCROLL_STATE_IDLE -> isUserDragging = false
        }
    }
}

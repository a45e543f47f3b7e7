/*
 * Wraps the main screen's layout, whose root view is itself the ViewPager2, so pager and getRoot
 * return the same object.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;

import androidx.viewbinding.ViewBinding;
import androidx.viewpager2.widget.ViewPager2;

import com.passportparking.mobile.parkomaha.R;

/** Binding of activity_pager: the main screen's pager is its root. */
public final class PagerBinding implements ViewBinding {
    private final ViewPager2 rootView;
    /**
     * The same object as rootView, exposed under a second name for callers.
     */
    public final ViewPager2 pager;

    private PagerBinding(ViewPager2 rootView) {
        this.rootView = rootView;
        this.pager = rootView;
    }

    public static PagerBinding inflate(LayoutInflater inflater) {
        // The layout's root must be a ViewPager2, or the cast throws. With a null parent, the
        // root's layout_ attributes are not turned into layout params.
        return new PagerBinding((ViewPager2) inflater.inflate(R.layout.activity_pager, null, false));
    }

    @Override
    public ViewPager2 getRoot() {
        return rootView;
    }
}

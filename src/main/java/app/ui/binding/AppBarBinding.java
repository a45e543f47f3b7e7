/*
 * Wraps an app bar whose root is itself an AppBarLayout and holds the collapsing toolbar, custom
 * title and toolbar found beneath it. bind checks those three children in order, builds the
 * binding when all exist, and otherwise throws a NullPointerException naming the first absent id.
 * ResourcesBinding uses it to wrap the app bar included in its own layout.
 */
package app.ui.binding;

import android.view.View;
import android.widget.TextView;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.appbar.MaterialToolbar;
import com.passportparking.mobile.parkomaha.R;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class AppBarBinding implements ViewBinding {
    /**
     * Holds the same object as rootView, because bind passes the root for both. It is just a
     * public, typed handle to the root.
     */
    public final AppBarLayout appBar;
    public final CollapsingToolbarLayout collapsingToolbar;
    public final TextView customTitle;
    private final AppBarLayout rootView;
    public final MaterialToolbar toolbar;

    private AppBarBinding(AppBarLayout rootView, AppBarLayout appBar, CollapsingToolbarLayout collapsingToolbar, TextView customTitle, MaterialToolbar toolbar) {
        this.rootView = rootView;
        this.appBar = appBar;
        this.collapsingToolbar = collapsingToolbar;
        this.customTitle = customTitle;
        this.toolbar = toolbar;
    }

    public static AppBarBinding bind(View view) {
        // The root is cast before any lookup, so a root of another class fails at once with
        // ClassCastException, even if all its children are present.
        AppBarLayout appBarLayout = (AppBarLayout) view;
        // The layout id is collapsing_toolbar while the field is collapsingToolbar; only the id
        // has to match the layout.
        int id = R.id.collapsing_toolbar;
        CollapsingToolbarLayout collapsingToolbar = (CollapsingToolbarLayout) ViewBindings.findChildViewById(view, R.id.collapsing_toolbar);
        if (collapsingToolbar != null) {
            id = R.id.customTitle;
            TextView customTitle = (TextView) ViewBindings.findChildViewById(view, R.id.customTitle);
            if (customTitle != null) {
                id = R.id.toolbar;
                MaterialToolbar toolbar = (MaterialToolbar) ViewBindings.findChildViewById(view, R.id.toolbar);
                if (toolbar != null) {
                    return new AppBarBinding(appBarLayout, appBarLayout, collapsingToolbar, customTitle, toolbar);
                }
            }
        }
        throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(id)));
    }

    @Override
    public AppBarLayout getRoot() {
        return this.rootView;
    }
}

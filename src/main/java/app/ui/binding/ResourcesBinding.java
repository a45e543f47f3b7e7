/*
 * Binds a screen made of a CoordinatorLayout root, a RecyclerView and an included app bar. bind
 * finds the recycler and the included view, then wraps the included view with AppBarBinding.bind
 * and stores the result as a nested binding. Missing views raise a NullPointerException naming
 * their id, from this class or from AppBarBinding.
 */
package app.ui.binding;

import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.passportparking.mobile.parkomaha.R;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class ResourcesBinding implements ViewBinding {
    /**
     * A nested binding for the included app bar, built by AppBarBinding.bind from the child found
     * at viewAppBar. Its toolbar and title are reached through this field.
     */
    public final AppBarBinding appBar;
    private final CoordinatorLayout rootView;
    public final RecyclerView resourcesRecycler;

    private ResourcesBinding(CoordinatorLayout rootView, RecyclerView resourcesRecycler, AppBarBinding appBar) {
        this.rootView = rootView;
        this.resourcesRecycler = resourcesRecycler;
        this.appBar = appBar;
    }

    public static ResourcesBinding bind(View view) {
        int id = R.id.resourcesRecycler;
        RecyclerView resourcesRecycler = (RecyclerView) ViewBindings.findChildViewById(view, R.id.resourcesRecycler);
        if (resourcesRecycler != null) {
            id = R.id.viewAppBar;
            View appBarView = ViewBindings.findChildViewById(view, R.id.viewAppBar);
            if (appBarView != null) {
                // AppBarBinding.bind runs only after both lookups here succeed. A missing toolbar
                // or title inside the included bar therefore throws from AppBarBinding, naming
                // that inner id.
                return new ResourcesBinding((CoordinatorLayout) view, resourcesRecycler, AppBarBinding.bind(appBarView));
            }
        }
        throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(id)));
    }

    @Override
    public CoordinatorLayout getRoot() {
        return this.rootView;
    }
}

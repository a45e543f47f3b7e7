/*
 * Binds the vehicle list screen: a StatusViews with id empty, an EmptyViewRecyclerView with id
 * listContainer, and an included app bar. bind resolves them in that order and fails with a
 * NullPointerException naming the first id that is missing.
 */
package app.ui.binding;

import android.view.View;
import android.widget.LinearLayout;
import io.parking.core.ui.widgets.EmptyViewRecyclerView;
import io.parking.core.ui.widgets.StatusViews;
import com.passportparking.mobile.parkomaha.R;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class ViewVehicleListBinding implements ViewBinding {
    private final LinearLayout rootView;
    public final StatusViews empty;
    public final EmptyViewRecyclerView listContainer;
    public final AppBarBinding appBarVehicleList;

    private ViewVehicleListBinding(LinearLayout rootView, StatusViews empty, EmptyViewRecyclerView listContainer, AppBarBinding appBarVehicleList) {
        this.rootView = rootView;
        this.empty = empty;
        this.listContainer = listContainer;
        this.appBarVehicleList = appBarVehicleList;
    }

    public static ViewVehicleListBinding bind(View view) {
        StatusViews empty = required(view, R.id.empty);
        EmptyViewRecyclerView listContainer = required(view, R.id.listContainer);
        // The included bar's root is found here and passed to AppBarBinding.bind. The field holds
        // the binding it returns, not the raw view.
        AppBarBinding appBarVehicleList = AppBarBinding.bind(required(view, R.id.appBarVehicleList));
        // The cast to LinearLayout runs last, after all three lookups have succeeded.
        return new ViewVehicleListBinding((LinearLayout) view, empty, listContainer, appBarVehicleList);
    }

    @Override
    public LinearLayout getRoot() {
        return this.rootView;
    }

    private static <T extends View> T required(View view, int id) {
        T found = ViewBindings.findChildViewById(view, id);
        if (found == null) {
            throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(id)));
        }
        return found;
    }
}

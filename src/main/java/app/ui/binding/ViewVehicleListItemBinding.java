/*
 * Binds one row of the vehicle list: a container and two text views for the nickname and the
 * plate. inflate builds the row from view_vehicle_list_item and hands it to bind, which resolves
 * the three children and casts the row root to LinearLayout.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.passportparking.mobile.parkomaha.R;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class ViewVehicleListItemBinding implements ViewBinding {
    private final LinearLayout rootView;
    public final LinearLayout itemContainer;
    public final TextView nickname;
    public final TextView plateJurisdiction;

    private ViewVehicleListItemBinding(LinearLayout rootView, LinearLayout itemContainer, TextView nickname, TextView plateJurisdiction) {
        this.rootView = rootView;
        this.itemContainer = itemContainer;
        this.nickname = nickname;
        this.plateJurisdiction = plateJurisdiction;
    }

    public static ViewVehicleListItemBinding bind(View view) {
        LinearLayout itemContainer = required(view, R.id.itemContainer);
        TextView nickname = required(view, R.id.nickname);
        TextView plateJurisdiction = required(view, R.id.plateJurisdiction);
        return new ViewVehicleListItemBinding((LinearLayout) view, itemContainer, nickname, plateJurisdiction);
    }

    public static ViewVehicleListItemBinding inflate(LayoutInflater layoutInflater, ViewGroup viewGroup, boolean attachToParent) {
        // Passing false makes inflate return the row itself rather than the parent, which bind
        // needs as its root. Attaching is done separately below.
        View inflate = layoutInflater.inflate(R.layout.view_vehicle_list_item, viewGroup, false);
        if (attachToParent) {
            // The row is added to viewGroup only when the caller asks for it.
            viewGroup.addView(inflate);
        }
        // bind runs after any attach, so a missing child still throws even when the row is already
        // in viewGroup.
        return bind(inflate);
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

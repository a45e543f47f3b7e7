/*
 * Binds one recent-zone tile: a MaterialCardView root containing a single zone-number TextView.
 * inflate builds the tile unattached, optionally adds it to the parent, and binds it. bind throws
 * a NullPointerException naming the text view's id when it is absent.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.material.card.MaterialCardView;
import com.passportparking.mobile.parkomaha.R;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class RecentZonePickerItemBinding implements ViewBinding {
    private final MaterialCardView rootView;
    public final TextView zoneNumberTextView;

    private RecentZonePickerItemBinding(MaterialCardView rootView, TextView zoneNumberTextView) {
        this.rootView = rootView;
        this.zoneNumberTextView = zoneNumberTextView;
    }

    public static RecentZonePickerItemBinding bind(View view) {
        // With only one required child there is no id variable; the throw below names
        // zoneNumberTextView directly.
        TextView zoneNumberTextView = (TextView) ViewBindings.findChildViewById(view, R.id.zoneNumberTextView);
        if (zoneNumberTextView != null) {
            // The root is cast to MaterialCardView only after the child is found, so a root of
            // another class throws ClassCastException here.
            return new RecentZonePickerItemBinding((MaterialCardView) view, zoneNumberTextView);
        }
        throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(R.id.zoneNumberTextView)));
    }

    public static RecentZonePickerItemBinding inflate(LayoutInflater layoutInflater, ViewGroup viewGroup, boolean attachToParent) {
        View inflate = layoutInflater.inflate(R.layout.view_recent_zone_picker_item, viewGroup, false);
        if (attachToParent) {
            viewGroup.addView(inflate);
        }
        return bind(inflate);
    }

    @Override
    public MaterialCardView getRoot() {
        return this.rootView;
    }
}

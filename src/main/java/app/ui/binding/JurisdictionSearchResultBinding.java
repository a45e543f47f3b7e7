/*
 * Binds a layout consisting of a single TextView root, which also serves as the textView field.
 * inflate creates that layout without attaching it, adds it to the parent on request, and then
 * binds it.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.passportparking.mobile.parkomaha.R;

import java.util.Objects;

import androidx.viewbinding.ViewBinding;

public final class JurisdictionSearchResultBinding implements ViewBinding {
    private final TextView rootView;
    public final TextView textView;

    private JurisdictionSearchResultBinding(TextView rootView, TextView textView) {
        this.rootView = rootView;
        this.textView = textView;
    }

    public static JurisdictionSearchResultBinding bind(View view) {
        // With no children to look up, this is the only check. A null view throws here with the
        // message rootView, and a non-TextView root throws ClassCastException on the next line.
        Objects.requireNonNull(view, "rootView");
        TextView textView = (TextView) view;
        return new JurisdictionSearchResultBinding(textView, textView);
    }

    public static JurisdictionSearchResultBinding inflate(LayoutInflater layoutInflater, ViewGroup viewGroup, boolean attachToParent) {
        // Inflated with attachToParent false, so the call returns the layout's own root rather
        // than the parent; attaching then happens through addView. When attachToParent is true,
        // viewGroup must be non-null.
        View inflate = layoutInflater.inflate(R.layout.view_jurisdiction_search_result, viewGroup, false);
        if (attachToParent) {
            viewGroup.addView(inflate);
        }
        return bind(inflate);
    }

    @Override
    public TextView getRoot() {
        return this.rootView;
    }
}

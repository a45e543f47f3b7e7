/*
 * Binds a layout whose root is a LinearLayout holding a RecyclerView with id languageList. bind
 * finds the list among the root's children through required, which throws a NullPointerException
 * naming the missing id. It then casts the root and wraps both views in the binding.
 */
package app.ui.binding;

import android.view.View;
import android.widget.LinearLayout;
import androidx.recyclerview.widget.RecyclerView;
import com.passportparking.mobile.parkomaha.R;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class ViewLanguageSelectionBinding implements ViewBinding {
    private final LinearLayout rootView;
    public final RecyclerView languageList;

    private ViewLanguageSelectionBinding(LinearLayout rootView, RecyclerView languageList) {
        this.rootView = rootView;
        this.languageList = languageList;
    }

    public static ViewLanguageSelectionBinding bind(View view) {
        RecyclerView languageList = required(view, R.id.languageList);
        // The list lookup runs before this cast, so a missing list is reported before a root that
        // is not a LinearLayout, which would throw ClassCastException here.
        return new ViewLanguageSelectionBinding((LinearLayout) view, languageList);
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

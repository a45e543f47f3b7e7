/*
 * Binds one language-list row: a LinearLayout root holding a language label and a selection image.
 * inflate builds the row unattached, adds it to the parent if asked, and passes it to bind. bind
 * finds both children and throws a NullPointerException naming whichever is absent first.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.passportparking.mobile.parkomaha.R;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class LanguageItemBinding implements ViewBinding {
    public final TextView language;
    private final LinearLayout rootView;
    public final ImageView selected;

    private LanguageItemBinding(LinearLayout rootView, TextView language, ImageView selected) {
        this.rootView = rootView;
        this.language = language;
        this.selected = selected;
    }

    public static LanguageItemBinding bind(View view) {
        // id starts at language and moves to selected only after language is found, so the thrown
        // message names the one actually missing.
        int id = R.id.language;
        TextView language = (TextView) ViewBindings.findChildViewById(view, R.id.language);
        if (language != null) {
            id = R.id.selected;
            ImageView selected = (ImageView) ViewBindings.findChildViewById(view, R.id.selected);
            if (selected != null) {
                return new LanguageItemBinding((LinearLayout) view, language, selected);
            }
        }
        throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(id)));
    }

    public static LanguageItemBinding inflate(LayoutInflater layoutInflater, ViewGroup viewGroup, boolean attachToParent) {
        // Passing false keeps the inflater from attaching the row; addView below does the
        // attaching when requested. This means inflate always returns the row's root, whatever
        // attachToParent is.
        View inflate = layoutInflater.inflate(R.layout.view_language_item, viewGroup, false);
        if (attachToParent) {
            viewGroup.addView(inflate);
        }
        return bind(inflate);
    }

    @Override
    public LinearLayout getRoot() {
        return this.rootView;
    }
}

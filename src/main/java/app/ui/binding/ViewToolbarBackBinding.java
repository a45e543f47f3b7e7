/*
 * Binds a view that holds an ImageButton with id btnBack. The root is kept as a plain View and
 * never cast, so a container of any type can be bound. bind fails with a NullPointerException
 * naming btnBack's resource when no child of the root has that id.
 */
package app.ui.binding;

import android.view.View;
import android.widget.ImageButton;
import com.passportparking.mobile.parkomaha.R;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

/** A bar with a back button, found in the screen that includes it. */
public final class ViewToolbarBackBinding implements ViewBinding {
    private final View rootView;
    public final ImageButton btnBack;

    private ViewToolbarBackBinding(View rootView, ImageButton btnBack) {
        this.rootView = rootView;
        this.btnBack = btnBack;
    }

    public static ViewToolbarBackBinding bind(View view) {
        ImageButton btnBack = required(view, R.id.btnBack);
        return new ViewToolbarBackBinding(view, btnBack);
    }

    @Override
    public View getRoot() {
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

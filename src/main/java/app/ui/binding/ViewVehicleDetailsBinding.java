/*
 * Binds the vehicle edit form: a toolbar, four text fields for nickname, plate, region and
 * country, and save and delete buttons. bind resolves the seven children in order with required,
 * failing at the first missing id with a NullPointerException that names its resource. It then
 * casts the root to LinearLayout and stores every view in public final fields.
 */
package app.ui.binding;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import com.google.android.material.appbar.MaterialToolbar;
import com.passportparking.mobile.parkomaha.R;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class ViewVehicleDetailsBinding implements ViewBinding {
    private final LinearLayout rootView;
    public final MaterialToolbar toolbar;
    /**
     * The fields are typed EditText, so any EditText subclass in the layout binds here.
     */
    public final EditText nicknameEditText;
    public final EditText plateEditText;
    public final EditText regionEditText;
    public final EditText countryEditText;
    public final Button saveButton;
    public final Button deleteButton;

    private ViewVehicleDetailsBinding(LinearLayout rootView, MaterialToolbar toolbar, EditText nicknameEditText, EditText plateEditText, EditText regionEditText, EditText countryEditText, Button saveButton, Button deleteButton) {
        this.rootView = rootView;
        this.toolbar = toolbar;
        this.nicknameEditText = nicknameEditText;
        this.plateEditText = plateEditText;
        this.regionEditText = regionEditText;
        this.countryEditText = countryEditText;
        this.saveButton = saveButton;
        this.deleteButton = deleteButton;
    }

    public static ViewVehicleDetailsBinding bind(View view) {
        MaterialToolbar toolbar = required(view, R.id.toolbar);
        EditText nicknameEditText = required(view, R.id.nicknameEditText);
        EditText plateEditText = required(view, R.id.plateEditText);
        EditText regionEditText = required(view, R.id.regionEditText);
        EditText countryEditText = required(view, R.id.countryEditText);
        Button saveButton = required(view, R.id.saveButton);
        Button deleteButton = required(view, R.id.deleteButton);
        // All seven lookups succeed before this cast, so a missing child is reported ahead of a
        // root that is not a LinearLayout.
        return new ViewVehicleDetailsBinding((LinearLayout) view, toolbar, nicknameEditText, plateEditText, regionEditText, countryEditText, saveButton, deleteButton);
    }

    @Override
    public LinearLayout getRoot() {
        return this.rootView;
    }

    private static <T extends View> T required(View view, int id) {
        // Only descendants of the root are searched, so an id placed on the root itself counts as
        // missing.
        T found = ViewBindings.findChildViewById(view, id);
        if (found == null) {
            throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(id)));
        }
        return found;
    }
}

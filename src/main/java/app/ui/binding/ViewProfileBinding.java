/*
 * Binds the profile form: toolbar, name and email fields with their input layouts, save and remove
 * buttons, info texts and the included phone row. bind looks up fourteen children in the listed
 * order and stops at the first missing id with a NullPointerException naming it. The phone row is
 * nested: its included root is found here and then handed to ViewPhoneInputBinding.bind, which
 * resolves that row's own children and casts its root to LinearLayout.
 */
package app.ui.binding;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import io.parking.core.ui.widgets.LoadingButton;
import com.passportparking.mobile.parkomaha.R;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

/**
 * Every field is public final and set once in the private constructor. Each TextInputEditText has
 * a matching TextInputLayout field that wraps it.
 */
public final class ViewProfileBinding implements ViewBinding {
    /**
     * Kept private and exposed only through getRoot, which narrows the ViewBinding return type to
     * LinearLayout.
     */
    private final LinearLayout rootView;
    public final MaterialToolbar toolbar;
    public final ViewPhoneInputBinding phoneLayout;
    public final TextInputEditText firstNameEditText;
    public final TextInputEditText lastNameEditText;
    public final TextInputEditText emailAddressEditText;
    public final TextInputLayout firstNameTextInputLayout;
    public final TextInputLayout lastNameTextInputLayout;
    public final TextInputLayout emailAddressTextInputLayout;
    public final LoadingButton saveProfileButton;
    public final Button removeAccountButton;
    public final TextView profileInfoText;
    public final TextView profileInfoRequiredText;
    public final TextView titleText;
    public final TextView saveInfo;

    private ViewProfileBinding(LinearLayout rootView, MaterialToolbar toolbar, ViewPhoneInputBinding phoneLayout, TextInputEditText firstNameEditText, TextInputEditText lastNameEditText, TextInputEditText emailAddressEditText, TextInputLayout firstNameTextInputLayout, TextInputLayout lastNameTextInputLayout, TextInputLayout emailAddressTextInputLayout, LoadingButton saveProfileButton, Button removeAccountButton, TextView profileInfoText, TextView profileInfoRequiredText, TextView titleText, TextView saveInfo) {
        this.rootView = rootView;
        this.toolbar = toolbar;
        this.phoneLayout = phoneLayout;
        this.firstNameEditText = firstNameEditText;
        this.lastNameEditText = lastNameEditText;
        this.emailAddressEditText = emailAddressEditText;
        this.firstNameTextInputLayout = firstNameTextInputLayout;
        this.lastNameTextInputLayout = lastNameTextInputLayout;
        this.emailAddressTextInputLayout = emailAddressTextInputLayout;
        this.saveProfileButton = saveProfileButton;
        this.removeAccountButton = removeAccountButton;
        this.profileInfoText = profileInfoText;
        this.profileInfoRequiredText = profileInfoRequiredText;
        this.titleText = titleText;
        this.saveInfo = saveInfo;
    }

    public static ViewProfileBinding bind(View view) {
        MaterialToolbar toolbar = required(view, R.id.toolbar);
        // required returns the included view, and ViewPhoneInputBinding.bind then searches only
        // inside it. A missing phone id therefore fails with that row's own id name, after the
        // toolbar has already been found.
        ViewPhoneInputBinding phoneLayout = ViewPhoneInputBinding.bind(required(view, R.id.phoneLayout));
        TextInputEditText firstNameEditText = required(view, R.id.firstNameEditText);
        TextInputEditText lastNameEditText = required(view, R.id.lastNameEditText);
        TextInputEditText emailAddressEditText = required(view, R.id.emailAddressEditText);
        TextInputLayout firstNameTextInputLayout = required(view, R.id.firstNameTextInputLayout);
        TextInputLayout lastNameTextInputLayout = required(view, R.id.lastNameTextInputLayout);
        TextInputLayout emailAddressTextInputLayout = required(view, R.id.emailAddressTextInputLayout);
        LoadingButton saveProfileButton = required(view, R.id.saveProfileButton);
        Button removeAccountButton = required(view, R.id.removeAccountButton);
        TextView profileInfoText = required(view, R.id.profileInfoText);
        TextView profileInfoRequiredText = required(view, R.id.profileInfoRequiredText);
        TextView titleText = required(view, R.id.titleText);
        TextView saveInfo = required(view, R.id.saveInfo);
        // The root cast runs after all fourteen lookups succeed, and any root other than a
        // LinearLayout throws ClassCastException here.
        return new ViewProfileBinding((LinearLayout) view, toolbar, phoneLayout, firstNameEditText, lastNameEditText, emailAddressEditText, firstNameTextInputLayout, lastNameTextInputLayout, emailAddressTextInputLayout, saveProfileButton, removeAccountButton, profileInfoText, profileInfoRequiredText, titleText, saveInfo);
    }

    @Override
    public LinearLayout getRoot() {
        return this.rootView;
    }

    /**
     * T is inferred from the assignment in bind. Because of erasure, an id that belongs to a view
     * of another class fails with ClassCastException at that assignment, not inside this method.
     */
    private static <T extends View> T required(View view, int id) {
        T found = ViewBindings.findChildViewById(view, id);
        if (found == null) {
            throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(id)));
        }
        return found;
    }
}

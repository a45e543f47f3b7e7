/*
 * Binds the SMS preferences sheet, whose root is a FrameLayout. bind resolves all twelve child
 * views first and only then calls the private constructor, so a binding is never half-filled.
 * Callers reach the views through the public final fields and the root through getRoot. The fields
 * are set once and never reassigned.
 */
package io.parking.core.databinding;

import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import androidx.appcompat.widget.SwitchCompat;
import com.google.android.material.textfield.TextInputLayout;
import io.parking.core.ui.widgets.PhoneNumberEditText;
import com.passportparking.mobile.parkomaha.R;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class ViewSmsPreferencesBinding implements ViewBinding {
    /**
     * Kept as FrameLayout rather than View so that getRoot can return the narrower type.
     */
    private final FrameLayout rootView;
    public final View btnCancel;
    public final SwitchCompat swReceipts;
    public final SwitchCompat swReminders;
    public final View confirmArea;
    public final PhoneNumberEditText phoneNumberEditText;
    public final ImageView clearButton;
    public final Button btnConfirm;
    public final LinearLayout selectCountryLayout;
    public final ImageView countryButtonImage;
    public final TextInputLayout phoneInputLayout;
    public final LinearLayout container;
    public final ProgressBar progressBar;

    private ViewSmsPreferencesBinding(FrameLayout rootView, View btnCancel, SwitchCompat swReceipts, SwitchCompat swReminders, View confirmArea, PhoneNumberEditText phoneNumberEditText, ImageView clearButton, Button btnConfirm, LinearLayout selectCountryLayout, ImageView countryButtonImage, TextInputLayout phoneInputLayout, LinearLayout container, ProgressBar progressBar) {
        this.rootView = rootView;
        this.btnCancel = btnCancel;
        this.swReceipts = swReceipts;
        this.swReminders = swReminders;
        this.confirmArea = confirmArea;
        this.phoneNumberEditText = phoneNumberEditText;
        this.clearButton = clearButton;
        this.btnConfirm = btnConfirm;
        this.selectCountryLayout = selectCountryLayout;
        this.countryButtonImage = countryButtonImage;
        this.phoneInputLayout = phoneInputLayout;
        this.container = container;
        this.progressBar = progressBar;
    }

    /**
     * Each lookup throws at the first missing id in this order, so a layout lacking several views
     * reports only the earliest. A view whose class differs from its variable fails with
     * ClassCastException at the assignment, because the generic return is checked there.
     */
    public static ViewSmsPreferencesBinding bind(View view) {
        View btnCancel = required(view, R.id.btnCancel);
        SwitchCompat swReceipts = required(view, R.id.swReceipts);
        SwitchCompat swReminders = required(view, R.id.swReminders);
        View confirmArea = required(view, R.id.confirmArea);
        PhoneNumberEditText phoneNumberEditText = required(view, R.id.phoneNumberEditText);
        ImageView clearButton = required(view, R.id.clearButton);
        Button btnConfirm = required(view, R.id.btnConfirm);
        LinearLayout selectCountryLayout = required(view, R.id.selectCountryLayout);
        ImageView countryButtonImage = required(view, R.id.countryButtonImage);
        TextInputLayout phoneInputLayout = required(view, R.id.phoneInputLayout);
        LinearLayout container = required(view, R.id.container);
        ProgressBar progressBar = required(view, R.id.progressBar);
        // This cast comes after all the lookups. A root that is not a FrameLayout therefore throws
        // ClassCastException only once every child has been found.
        return new ViewSmsPreferencesBinding((FrameLayout) view, btnCancel, swReceipts, swReminders, confirmArea, phoneNumberEditText, clearButton, btnConfirm, selectCountryLayout, countryButtonImage, phoneInputLayout, container, progressBar);
    }

    @Override
    public FrameLayout getRoot() {
        return this.rootView;
    }

    /**
     * ViewBindings.findChildViewById searches beneath the given view, not the view itself, so an
     * id on the root is not found here. T is inferred from the caller's variable.
     */
    private static <T extends View> T required(View view, int id) {
        T found = ViewBindings.findChildViewById(view, id);
        if (found == null) {
            throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(id)));
        }
        return found;
    }
}

/*
 * Binds the phone entry row to its six child views. bind resolves each id in turn with required,
 * so the first missing one stops binding with a NullPointerException that names its resource. Only
 * when all six are found is the root cast to LinearLayout and everything passed to the private
 * constructor. ViewProfileBinding calls bind on its included phoneLayout view, so that included
 * root must be a LinearLayout too.
 */
package app.ui.binding;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.google.android.material.textfield.TextInputLayout;
import io.parking.core.ui.widgets.PhoneNumberEditText;
import com.passportparking.mobile.parkomaha.R;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

/** The phone row: country button with its flag, and the number field. */
public final class ViewPhoneInputBinding implements ViewBinding {
    private final LinearLayout rootView;
    public final ImageView countryButtonImage;
    public final PhoneNumberEditText phoneNumberEditText;
    public final TextView phoneNumberLabel;
    public final TextView countryLabel;
    public final TextInputLayout phoneNumberTextInputLayout;
    public final LinearLayout selectCountryButton;

    private ViewPhoneInputBinding(LinearLayout rootView, ImageView countryButtonImage, PhoneNumberEditText phoneNumberEditText, TextView phoneNumberLabel, TextView countryLabel, TextInputLayout phoneNumberTextInputLayout, LinearLayout selectCountryButton) {
        this.rootView = rootView;
        this.countryButtonImage = countryButtonImage;
        this.phoneNumberEditText = phoneNumberEditText;
        this.phoneNumberLabel = phoneNumberLabel;
        this.countryLabel = countryLabel;
        this.phoneNumberTextInputLayout = phoneNumberTextInputLayout;
        this.selectCountryButton = selectCountryButton;
    }

    public static ViewPhoneInputBinding bind(View view) {
        ImageView countryButtonImage = required(view, R.id.countryButtonImage);
        PhoneNumberEditText phoneNumberEditText = required(view, R.id.phoneNumberEditText);
        TextView phoneNumberLabel = required(view, R.id.phoneNumberLabel);
        TextView countryLabel = required(view, R.id.countryLabel);
        TextInputLayout phoneNumberTextInputLayout = required(view, R.id.phoneNumberTextInputLayout);
        LinearLayout selectCountryButton = required(view, R.id.selectCountryButton);
        // The cast comes after every lookup, so a wrong root type shows up as ClassCastException
        // only when all children exist.
        return new ViewPhoneInputBinding((LinearLayout) view, countryButtonImage, phoneNumberEditText, phoneNumberLabel, countryLabel, phoneNumberTextInputLayout, selectCountryButton);
    }

    @Override
    public LinearLayout getRoot() {
        return this.rootView;
    }

    private static <T extends View> T required(View view, int id) {
        // findChildViewById searches below the given view, not the view itself, and returns null
        // instead of throwing when no child has the id.
        T found = ViewBindings.findChildViewById(view, id);
        if (found == null) {
            // Turns that null into an error carrying the id's resource name.
            throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(id)));
        }
        return found;
    }
}

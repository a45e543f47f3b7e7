/*
 * Binds an already inflated code-entry screen and checks, while the binding is built, that each of
 * the seven widgets it exposes is present. If any one is absent, bind throws at once, instead of
 * later when a field is first used.
 */
package app.ui.binding;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import com.google.android.material.appbar.MaterialToolbar;
import com.passportparking.mobile.parkomaha.R;
import io.parking.core.ui.widgets.CodeEntryView;
import io.parking.core.ui.widgets.LoadingButton;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

/** Binding of {@code view_enter_code}: the sign-in code screen. */
public final class ViewEnterCodeBinding implements ViewBinding {
    private final View rootView;
    public final MaterialToolbar toolbar;
    public final TextView instructionsText;
    public final CodeEntryView codeField;
    public final EditText editPinHidden;
    public final TextView errorText;
    public final LoadingButton verifyButton;
    public final Button mfaButton;

    /**
     * Each lookup goes through required, so the first missing id ends construction with an
     * exception that names that id's resource.
     */
    private ViewEnterCodeBinding(View rootView) {
        this.rootView = rootView;
        this.toolbar = required(rootView, R.id.toolbar);
        this.instructionsText = required(rootView, R.id.instructionsText);
        this.codeField = required(rootView, R.id.codeField);
        this.editPinHidden = required(rootView, R.id.editPinHidden);
        this.errorText = required(rootView, R.id.errorText);
        this.verifyButton = required(rootView, R.id.verifyButton);
        this.mfaButton = required(rootView, R.id.mfaButton);
    }

    public static ViewEnterCodeBinding bind(View view) {
        return new ViewEnterCodeBinding(view);
    }

    @Override
    public View getRoot() {
        return this.rootView;
    }

    /**
     * Searches only the descendants of view, not view itself. T is inferred from the field being
     * assigned and is not checked here, so a view of the wrong type surfaces as a
     * ClassCastException at that assignment.
     */
    private static <T extends View> T required(View view, int id) {
        T found = ViewBindings.findChildViewById(view, id);
        if (found == null) {
            throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(id)));
        }
        return found;
    }
}

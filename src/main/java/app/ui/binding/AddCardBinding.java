/*
 * Holds typed references to every named view of the add-card form, all found once under a
 * RelativeLayout root so callers can use fields instead of repeated id lookups. The static bind
 * method looks up each child by id in a fixed order and nests each next lookup inside the null
 * check of the one before. It hands the results to the private constructor only when every lookup
 * has succeeded. If any lookup comes back null, bind throws a NullPointerException that names the
 * first absent id, so no instance ever holds a null field. getRoot returns the view passed to
 * bind, typed as its RelativeLayout.
 */
package app.ui.binding;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.sylatix.sonic.widget.SonicView;
import com.passportparking.mobile.parkomaha.R;
import com.visa.SensoryBrandingView;

import io.parking.core.ui.widgets.LoadingButton;
import io.parking.core.ui.widgets.payment.CreditCardEditText;
import io.parking.core.ui.widgets.payment.ExpirationEditText;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

/**
 * Callers get an instance only through bind. After that the object is read-only: every reference
 * is final and fixed at construction, so it keeps pointing at the same views for as long as the
 * caller holds it.
 */
public final class AddCardBinding implements ViewBinding {
    /**
     * The view that bind was given and under which every child was searched. It is kept private
     * and reached through getRoot, so callers see it with its concrete RelativeLayout type.
     */
    private final RelativeLayout rootView;
    /**
     * Each public field is final and set once from bind, which builds the object only after
     * confirming that every lookup returned a view. Code holding an AddCardBinding can therefore
     * use these fields without null checks.
     */
    public final TextInputEditText addressEditText;
    public final TextInputLayout addressInputLayout;
    public final LinearLayout bottomLayout;
    public final LinearLayout cardHeader;
    public final TextInputLayout cardInputLayout;
    public final TextView cardName;
    /**
     * Declared with the CreditCardEditText subtype, so bind casts the found view to it. A layout
     * whose cardNumberEditText id sits on a plain EditText fails with a ClassCastException at that
     * cast, not with the missing-view exception.
     */
    public final CreditCardEditText cardNumberEditText;
    public final TextInputEditText cityEditText;
    public final TextInputLayout cityInputLayout;
    public final TextInputLayout cvvCodeInputLayout;
    public final TextInputEditText cvvEditText;
    /**
     * Typed as plain View, so any widget class carrying this id is accepted, and bind does no cast
     * for it.
     */
    public final View errorLine;
    public final LinearLayout expAndCvvLayout;
    public final ExpirationEditText expirationEditText;
    public final TextInputLayout expirationInputLayout;
    public final ProgressBar loadingCircle;
    /**
     * Both branding fields, this and sensoryBranding, are required like every other field.
     * Removing either id from the layout makes bind throw for it, so showing or hiding them has to
     * be done on the found views.
     */
    public final SonicView masterSensoryBranding;
    public final TextInputEditText nicknameEditText;
    public final TextInputLayout nicknameInputLayout;
    public final TextView paymentInfoRequiredText;
    public final LoadingButton saveButton;
    public final ScrollView scrollView;
    public final SensoryBrandingView sensoryBranding;
    /**
     * Unlike the address, city and zip fields, which each pair an edit text with a
     * TextInputLayout, this entry is a LinearLayout. Its label and error text are the separate
     * stateProvinceTextView and stateProvinceError fields, so its error is set on its own view.
     */
    public final LinearLayout stateProvince;
    public final TextView stateProvinceError;
    public final TextView stateProvinceTextView;
    public final TextView title;
    public final MaterialToolbar toolbar;
    public final TextInputEditText zipCodeEditText;
    public final TextInputLayout zipCodeInputLayout;
    public final LinearLayout zipLayout;

    /**
     * Stores the references it is given without checking them and relies on bind's null checks.
     * The argument order in the single call in bind must match this parameter list. Many
     * neighbours share a type, such as addressEditText, cityEditText and cvvEditText, so swapping
     * two of them would still compile and silently bind the wrong view.
     */
    private AddCardBinding(RelativeLayout rootView, TextInputEditText addressEditText, TextInputLayout addressInputLayout, LinearLayout bottomLayout, LinearLayout cardHeader, TextInputLayout cardInputLayout, TextView cardName, CreditCardEditText cardNumberEditText, TextInputEditText cityEditText, TextInputLayout cityInputLayout, TextInputLayout cvvCodeInputLayout, TextInputEditText cvvEditText, View errorLine, LinearLayout expAndCvvLayout, ExpirationEditText expirationEditText, TextInputLayout expirationInputLayout, ProgressBar loadingCircle, SonicView masterSensoryBranding, TextInputEditText nicknameEditText, TextInputLayout nicknameInputLayout, TextView paymentInfoRequiredText, LoadingButton saveButton, ScrollView scrollView, SensoryBrandingView sensoryBranding, LinearLayout stateProvince, TextView stateProvinceError, TextView stateProvinceTextView, TextView title, MaterialToolbar toolbar, TextInputEditText zipCodeEditText, TextInputLayout zipCodeInputLayout, LinearLayout zipLayout) {
        this.rootView = rootView;
        this.addressEditText = addressEditText;
        this.addressInputLayout = addressInputLayout;
        this.bottomLayout = bottomLayout;
        this.cardHeader = cardHeader;
        this.cardInputLayout = cardInputLayout;
        this.cardName = cardName;
        this.cardNumberEditText = cardNumberEditText;
        this.cityEditText = cityEditText;
        this.cityInputLayout = cityInputLayout;
        this.cvvCodeInputLayout = cvvCodeInputLayout;
        this.cvvEditText = cvvEditText;
        this.errorLine = errorLine;
        this.expAndCvvLayout = expAndCvvLayout;
        this.expirationEditText = expirationEditText;
        this.expirationInputLayout = expirationInputLayout;
        this.loadingCircle = loadingCircle;
        this.masterSensoryBranding = masterSensoryBranding;
        this.nicknameEditText = nicknameEditText;
        this.nicknameInputLayout = nicknameInputLayout;
        this.paymentInfoRequiredText = paymentInfoRequiredText;
        this.saveButton = saveButton;
        this.scrollView = scrollView;
        this.sensoryBranding = sensoryBranding;
        this.stateProvince = stateProvince;
        this.stateProvinceError = stateProvinceError;
        this.stateProvinceTextView = stateProvinceTextView;
        this.title = title;
        this.toolbar = toolbar;
        this.zipCodeEditText = zipCodeEditText;
        this.zipCodeInputLayout = zipCodeInputLayout;
        this.zipLayout = zipLayout;
    }

    /**
     * Each lookup goes through ViewBindings.findChildViewById, which searches beneath the given
     * root, not the root itself, and returns null when no view there has the id. Lookups run in
     * field-declaration order, and the first null ends the chain, so the views after it are never
     * searched. Only one failure is ever reported per call, even when several ids are absent.
     */
    public static AddCardBinding bind(View view) {
        // Declared ahead of the chain because it is assigned inside the condition of the
        // cvvEditText check rather than in a statement of its own.
        View errorLine;
        // id tracks the view being looked up so a missing one can be reported by name
        int id = R.id.addressEditText;
        // The first lookup. If addressEditText is absent, the chain ends here and id still holds
        // R.id.addressEditText when the exception message is built.
        TextInputEditText addressEditText = (TextInputEditText) ViewBindings.findChildViewById(view, R.id.addressEditText);
        if (addressEditText != null) {
            id = R.id.addressInputLayout;
            // Casting before the null check is harmless, because a null reference can be cast to
            // any type. Only a non-null view of the wrong class throws here, with a
            // ClassCastException.
            TextInputLayout addressInputLayout = (TextInputLayout) ViewBindings.findChildViewById(view, R.id.addressInputLayout);
            if (addressInputLayout != null) {
                id = R.id.bottomLayout;
                LinearLayout bottomLayout = (LinearLayout) ViewBindings.findChildViewById(view, R.id.bottomLayout);
                if (bottomLayout != null) {
                    id = R.id.cardHeader;
                    LinearLayout cardHeader = (LinearLayout) ViewBindings.findChildViewById(view, R.id.cardHeader);
                    if (cardHeader != null) {
                        id = R.id.cardInputLayout;
                        TextInputLayout cardInputLayout = (TextInputLayout) ViewBindings.findChildViewById(view, R.id.cardInputLayout);
                        if (cardInputLayout != null) {
                            id = R.id.cardName;
                            TextView cardName = (TextView) ViewBindings.findChildViewById(view, R.id.cardName);
                            if (cardName != null) {
                                id = R.id.cardNumberEditText;
                                CreditCardEditText cardNumberEditText = (CreditCardEditText) ViewBindings.findChildViewById(view, R.id.cardNumberEditText);
                                if (cardNumberEditText != null) {
                                    id = R.id.cityEditText;
                                    TextInputEditText cityEditText = (TextInputEditText) ViewBindings.findChildViewById(view, R.id.cityEditText);
                                    if (cityEditText != null) {
                                        id = R.id.cityInputLayout;
                                        TextInputLayout cityInputLayout = (TextInputLayout) ViewBindings.findChildViewById(view, R.id.cityInputLayout);
                                        if (cityInputLayout != null) {
                                            id = R.id.cvvCodeInputLayout;
                                            TextInputLayout cvvCodeInputLayout = (TextInputLayout) ViewBindings.findChildViewById(view, R.id.cvvCodeInputLayout);
                                            if (cvvCodeInputLayout != null) {
                                                id = R.id.cvvEditText;
                                                TextInputEditText cvvEditText = (TextInputEditText) ViewBindings.findChildViewById(view, R.id.cvvEditText);
                                                // The && short-circuits, so id moves to
                                                // R.id.errorLine and the errorLine lookup runs only
                                                // once cvvEditText has been found. Trace: if
                                                // cvvEditText is absent, id stays R.id.cvvEditText
                                                // and the message names it; if cvvEditText is
                                                // present but errorLine is absent, id is
                                                // R.id.errorLine. Both cases leave this single if
                                                // and fall through to the throw.
                                                if (cvvEditText != null && (errorLine = ViewBindings.findChildViewById(view, (id = R.id.errorLine))) != null) {
                                                    id = R.id.expAndCvvLayout;
                                                    LinearLayout expAndCvvLayout = (LinearLayout) ViewBindings.findChildViewById(view, R.id.expAndCvvLayout);
                                                    if (expAndCvvLayout != null) {
                                                        id = R.id.expirationEditText;
                                                        ExpirationEditText expirationEditText = (ExpirationEditText) ViewBindings.findChildViewById(view, R.id.expirationEditText);
                                                        if (expirationEditText != null) {
                                                            id = R.id.expirationInputLayout;
                                                            TextInputLayout expirationInputLayout = (TextInputLayout) ViewBindings.findChildViewById(view, R.id.expirationInputLayout);
                                                            if (expirationInputLayout != null) {
                                                                id = R.id.loadingCircle;
                                                                ProgressBar loadingCircle = (ProgressBar) ViewBindings.findChildViewById(view, R.id.loadingCircle);
                                                                if (loadingCircle != null) {
                                                                    id = R.id.masterSensoryBranding;
                                                                    SonicView masterSensoryBranding = (SonicView) ViewBindings.findChildViewById(view, R.id.masterSensoryBranding);
                                                                    if (masterSensoryBranding != null) {
                                                                        id = R.id.nicknameEditText;
                                                                        TextInputEditText nicknameEditText = (TextInputEditText) ViewBindings.findChildViewById(view, R.id.nicknameEditText);
                                                                        if (nicknameEditText != null) {
                                                                            id = R.id.nicknameInputLayout;
                                                                            TextInputLayout nicknameInputLayout = (TextInputLayout) ViewBindings.findChildViewById(view, R.id.nicknameInputLayout);
                                                                            if (nicknameInputLayout != null) {
                                                                                id = R.id.paymentInfoRequiredText;
                                                                                TextView paymentInfoRequiredText = (TextView) ViewBindings.findChildViewById(view, R.id.paymentInfoRequiredText);
                                                                                if (paymentInfoRequiredText != null) {
                                                                                    id = R.id.saveButton;
                                                                                    // Cast to the app's LoadingButton type, so the
                                                                                    // saveButton id must sit on that widget class in the
                                                                                    // layout, not on a plain Button.
                                                                                    LoadingButton saveButton = (LoadingButton) ViewBindings.findChildViewById(view, R.id.saveButton);
                                                                                    if (saveButton != null) {
                                                                                        id = R.id.scrollView;
                                                                                        ScrollView scrollView = (ScrollView) ViewBindings.findChildViewById(view, R.id.scrollView);
                                                                                        if (scrollView != null) {
                                                                                            id = R.id.sensoryBranding;
                                                                                            SensoryBrandingView sensoryBranding = (SensoryBrandingView) ViewBindings.findChildViewById(view, R.id.sensoryBranding);
                                                                                            if (sensoryBranding != null) {
                                                                                                id = R.id.stateProvince;
                                                                                                // The state/province row is looked up as a
                                                                                                // LinearLayout, followed by its two TextViews. All
                                                                                                // three must exist even if the row is hidden for
                                                                                                // some regions, or bind throws at whichever comes
                                                                                                // first.
                                                                                                LinearLayout stateProvince = (LinearLayout) ViewBindings.findChildViewById(view, R.id.stateProvince);
                                                                                                if (stateProvince != null) {
                                                                                                    id = R.id.stateProvinceError;
                                                                                                    TextView stateProvinceError = (TextView) ViewBindings.findChildViewById(view, R.id.stateProvinceError);
                                                                                                    if (stateProvinceError != null) {
                                                                                                        id = R.id.stateProvinceTextView;
                                                                                                        TextView stateProvinceTextView = (TextView) ViewBindings.findChildViewById(view, R.id.stateProvinceTextView);
                                                                                                        if (stateProvinceTextView != null) {
                                                                                                            id = R.id.title;
                                                                                                            TextView title = (TextView) ViewBindings.findChildViewById(view, R.id.title);
                                                                                                            if (title != null) {
                                                                                                                id = R.id.toolbar;
                                                                                                                MaterialToolbar toolbar = (MaterialToolbar) ViewBindings.findChildViewById(view, R.id.toolbar);
                                                                                                                if (toolbar != null) {
                                                                                                                    id = R.id.zipCodeEditText;
                                                                                                                    TextInputEditText zipCodeEditText = (TextInputEditText) ViewBindings.findChildViewById(view, R.id.zipCodeEditText);
                                                                                                                    if (zipCodeEditText != null) {
                                                                                                                        id = R.id.zipCodeInputLayout;
                                                                                                                        TextInputLayout zipCodeInputLayout = (TextInputLayout) ViewBindings.findChildViewById(view, R.id.zipCodeInputLayout);
                                                                                                                        if (zipCodeInputLayout != null) {
                                                                                                                            id = R.id.zipLayout;
                                                                                                                            LinearLayout zipLayout = (LinearLayout) ViewBindings.findChildViewById(view, R.id.zipLayout);
                                                                                                                            if (zipLayout != null) {
                                                                                                                                // Reached only when all thirty-one child lookups
                                                                                                                                // have succeeded. The root is cast to RelativeLayout
                                                                                                                                // only here, so a root of another class passes every
                                                                                                                                // lookup and then throws ClassCastException instead
                                                                                                                                // of returning.
                                                                                                                                return new AddCardBinding((RelativeLayout) view, addressEditText, addressInputLayout, bottomLayout, cardHeader, cardInputLayout, cardName, cardNumberEditText, cityEditText, cityInputLayout, cvvCodeInputLayout, cvvEditText, errorLine, expAndCvvLayout, expirationEditText, expirationInputLayout, loadingCircle, masterSensoryBranding, nicknameEditText, nicknameInputLayout, paymentInfoRequiredText, saveButton, scrollView, sensoryBranding, stateProvince, stateProvinceError, stateProvinceTextView, title, toolbar, zipCodeEditText, zipCodeInputLayout, zipLayout);
                                                                                                                            }
                                                                                                                        }
                                                                                                                    }
                                                                                                                }
                                                                                                            }
                                                                                                        }
                                                                                                    }
                                                                                                }
                                                                                            }
                                                                                        }
                                                                                    }
                                                                                }
                                                                            }
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Reached whenever any lookup returned null. id then holds the id of that first absent
        // view, because each id assignment precedes its lookup. For example, with bottomLayout
        // absent, id is R.id.bottomLayout and the message ends with that id's full resource name
        // from getResourceName.
        throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(id)));
    }

    /**
     * Covariant override: it returns RelativeLayout instead of View, so callers can use
     * layout-specific methods on the root without a cast.
     */
    @Override
    public RelativeLayout getRoot() {
        return this.rootView;
    }
}

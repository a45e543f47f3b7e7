/*
 * Binds one card-info row whose LinearLayout root contains an amount label, an inner info
 * container, a caret image and a payment-type label. bind finds the four children in order and
 * throws a NullPointerException naming the first absent one. The root is taken as the view itself,
 * not searched for.
 */
package app.ui.binding;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.passportparking.mobile.parkomaha.R;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class CardInfoItemBinding implements ViewBinding {
    public final TextView amount;
    public final LinearLayout cardInfoContainer;
    public final ImageView caret;
    public final TextView paymentTypeLabel;
    private final LinearLayout rootView;
    /**
     * The root view itself, not a child. bind does no lookup for it and stores the same
     * LinearLayout as both rootView and rootContainer, so the two fields always refer to one
     * object.
     */
    public final LinearLayout rootContainer;

    private CardInfoItemBinding(LinearLayout rootView, TextView amount, LinearLayout cardInfoContainer, ImageView caret, TextView paymentTypeLabel, LinearLayout rootContainer) {
        this.rootView = rootView;
        this.amount = amount;
        this.cardInfoContainer = cardInfoContainer;
        this.caret = caret;
        this.paymentTypeLabel = paymentTypeLabel;
        this.rootContainer = rootContainer;
    }

    public static CardInfoItemBinding bind(View view) {
        int id = R.id.amount;
        TextView amount = (TextView) ViewBindings.findChildViewById(view, R.id.amount);
        if (amount != null) {
            id = R.id.cardInfoContainer;
            LinearLayout cardInfoContainer = (LinearLayout) ViewBindings.findChildViewById(view, R.id.cardInfoContainer);
            if (cardInfoContainer != null) {
                id = R.id.caret;
                ImageView caret = (ImageView) ViewBindings.findChildViewById(view, R.id.caret);
                if (caret != null) {
                    id = R.id.paymentTypeLabel;
                    TextView paymentTypeLabel = (TextView) ViewBindings.findChildViewById(view, R.id.paymentTypeLabel);
                    if (paymentTypeLabel != null) {
                        // The root is cast only after all four child lookups succeed, so a missing
                        // child is reported before a wrong root class would surface as a
                        // ClassCastException.
                        LinearLayout rootContainer = (LinearLayout) view;
                        return new CardInfoItemBinding(rootContainer, amount, cardInfoContainer, caret, paymentTypeLabel, rootContainer);
                    }
                }
            }
        }
        // id names the first lookup that returned null. For example, with caret absent, the
        // message names caret and paymentTypeLabel is never searched.
        throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(id)));
    }

    @Override
    public LinearLayout getRoot() {
        return this.rootView;
    }
}

/*
 * Binds one wallet-transaction row laid out in a ConstraintLayout: balance and type labels, a
 * secondary type label, a date banner, and a calendar card showing the day name and number.
 * inflate builds the row unattached, adds it to the parent when asked, and hands it to bind. bind
 * finds the seven children in field order and builds the binding only when all are present. The
 * first absent id ends the chain in a NullPointerException that names it.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.passportparking.mobile.parkomaha.R;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class WalletTransactionItemBinding implements ViewBinding {
    public final TextView balanceLabel;
    /**
     * Looked up as an androidx CardView. The layout's view at calendarCard must be that class or a
     * subclass, or the cast in bind throws ClassCastException.
     */
    public final CardView calendarCard;
    public final TextView dateBanner;
    private final ConstraintLayout rootView;
    public final TextView transactionDayName;
    public final TextView transactionDayNumber;
    public final TextView typeLabel;
    public final TextView typeLabelSecondary;

    private WalletTransactionItemBinding(ConstraintLayout rootView, TextView balanceLabel, CardView calendarCard, TextView dateBanner, TextView transactionDayName, TextView transactionDayNumber, TextView typeLabel, TextView typeLabelSecondary) {
        this.rootView = rootView;
        this.balanceLabel = balanceLabel;
        this.calendarCard = calendarCard;
        this.dateBanner = dateBanner;
        this.transactionDayName = transactionDayName;
        this.transactionDayNumber = transactionDayNumber;
        this.typeLabel = typeLabel;
        this.typeLabelSecondary = typeLabelSecondary;
    }

    public static WalletTransactionItemBinding bind(View view) {
        // id is updated before each lookup so that, when a lookup returns null, the throw names
        // that view. Views after the first missing one are never searched.
        int id = R.id.balanceLabel;
        TextView balanceLabel = (TextView) ViewBindings.findChildViewById(view, R.id.balanceLabel);
        if (balanceLabel != null) {
            id = R.id.calendarCard;
            CardView calendarCard = (CardView) ViewBindings.findChildViewById(view, R.id.calendarCard);
            if (calendarCard != null) {
                id = R.id.dateBanner;
                TextView dateBanner = (TextView) ViewBindings.findChildViewById(view, R.id.dateBanner);
                if (dateBanner != null) {
                    id = R.id.transactionDayName;
                    TextView transactionDayName = (TextView) ViewBindings.findChildViewById(view, R.id.transactionDayName);
                    if (transactionDayName != null) {
                        id = R.id.transactionDayNumber;
                        TextView transactionDayNumber = (TextView) ViewBindings.findChildViewById(view, R.id.transactionDayNumber);
                        if (transactionDayNumber != null) {
                            id = R.id.typeLabel;
                            TextView typeLabel = (TextView) ViewBindings.findChildViewById(view, R.id.typeLabel);
                            if (typeLabel != null) {
                                id = R.id.typeLabelSecondary;
                                TextView typeLabelSecondary = (TextView) ViewBindings.findChildViewById(view, R.id.typeLabelSecondary);
                                if (typeLabelSecondary != null) {
                                    // Reached only after all seven lookups succeed. The root is
                                    // cast to ConstraintLayout here, so a root of another class
                                    // throws ClassCastException at this point.
                                    return new WalletTransactionItemBinding((ConstraintLayout) view, balanceLabel, calendarCard, dateBanner, transactionDayName, transactionDayNumber, typeLabel, typeLabelSecondary);
                                }
                            }
                        }
                    }
                }
            }
        }
        // For example, if transactionDayNumber is absent, id is R.id.transactionDayNumber,
        // typeLabel and typeLabelSecondary are never searched, and the message carries that id's
        // full resource name.
        throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(id)));
    }

    public static WalletTransactionItemBinding inflate(LayoutInflater layoutInflater, ViewGroup viewGroup, boolean attachToParent) {
        // Inflated with false so the inflater returns the row itself; addView below attaches it
        // only when attachToParent is true, and then viewGroup must be non-null. In both cases
        // bind receives the row's root.
        View inflate = layoutInflater.inflate(R.layout.view_wallet_transaction_item, viewGroup, false);
        if (attachToParent) {
            viewGroup.addView(inflate);
        }
        return bind(inflate);
    }

    @Override
    public ConstraintLayout getRoot() {
        return this.rootView;
    }
}

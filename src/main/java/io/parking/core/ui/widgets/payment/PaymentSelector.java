package io.parking.core.ui.widgets.payment;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.passportparking.mobile.parkomaha.R;

import payment.PaymentItem;

/**
 * The chosen payment method on a checkout screen, under the label {@code paymentTypeLabel}; a
 * tap opens the choice of methods, which the caret points to.
 */
public class PaymentSelector extends LinearLayout {

    private final ImageView caret;
    private PaymentItem paymentItem;

    public PaymentSelector(Context context) {
        this(context, null);
    }

    public PaymentSelector(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PaymentSelector(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.widget_payment_selector, this, true);
        caret = findViewById(R.id.paymentSelectorCaret);
    }

    /** {@link android.view.View#VISIBLE}, {@code INVISIBLE} or {@code GONE}. */
    public void setCaretVisibility(int visibility) {
        caret.setVisibility(visibility);
    }

    /** Shows the chosen way of paying. */
    public void setPaymentItem(PaymentItem item) {
        paymentItem = item;
        ((TextView) findViewById(R.id.paymentSelectorText)).setText(item == null ? "" : item.getLabel());
    }

    /** The chosen way of paying, null for none. */
    public PaymentItem getPaymentItem() {
        return paymentItem;
    }
}

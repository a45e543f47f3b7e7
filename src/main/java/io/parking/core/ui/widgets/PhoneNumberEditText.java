package io.parking.core.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputEditText;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.util.Locale;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * A phone number field for the country set with {@link #setIso(String)}: the user types the
 * national number, and the field gives it with or without the country's calling code.
 */
public class PhoneNumberEditText extends TextInputEditText {

    /** Put before the calling code to make the international form. */
    private static final String PRE_PREFIX = "+";

    private String iso;
    private TextView phoneLabel;
    private TextView countryLabel;
    /** The number a locked field shows as its hint, in international form; it counts as typed. */
    private String customHint;

    public PhoneNumberEditText(Context context) {
        super(context);
    }

    public PhoneNumberEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PhoneNumberEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public String getIso() {
        return iso;
    }

    public void setIso(String iso) {
        this.iso = iso;
        showCountry();
    }

    public String getPrePreFix() {
        return PRE_PREFIX;
    }

    /** From now on the phone label shows the calling code ("+1") and the country label the country ("US"). */
    public void bindCountryCode(TextView phoneLabel, TextView countryLabel) {
        this.phoneLabel = phoneLabel;
        this.countryLabel = countryLabel;
        showCountry();
    }

    public boolean isPhoneNumberEmpty() {
        return nationalDigits().isEmpty() && (customHint == null || customHint.isEmpty());
    }

    /** Shows the account's number in a locked field as its hint; with nothing typed, it is the field's number. */
    public void setCustomHint(String hint) {
        customHint = hint;
        setHint(hint);
    }

    /**
     * Calls back with the number in international form, "+" and calling code first
     * ("+14025551234"), or with the custom hint's number, or an empty string, when no number is typed.
     */
    public void fetchPhoneNumber(Function1<? super String, Unit> callback) {
        String national = nationalDigits();
        callback.invoke(national.isEmpty() ? (customHint == null ? "" : customHint) : PRE_PREFIX + callingCode() + national);
    }

    /** Calls back with the calling code and number without "+" ("14025551234"), only when a number is typed. */
    public void withPhoneWithCode(Function1<? super String, Unit> callback) {
        String national = nationalDigits();
        if (!national.isEmpty()) {
            callback.invoke(callingCode() + national);
        }
    }

    /** Calls back with the national number's digits, only when a number is typed. */
    public void withNationalPhone(Function1<? super String, Unit> callback) {
        String national = nationalDigits();
        if (!national.isEmpty()) {
            callback.invoke(national);
        }
    }

    private String nationalDigits() {
        CharSequence text = getText();
        return text == null ? "" : text.toString().replaceAll("[^0-9]", "");
    }

    private String callingCode() {
        if (iso == null || iso.isEmpty()) {
            return "";
        }
        int code = PhoneNumberUtil.getInstance().getCountryCodeForRegion(iso.toUpperCase(Locale.ROOT));
        return code == 0 ? "" : String.valueOf(code);
    }

    private void showCountry() {
        String code = callingCode();
        if (phoneLabel != null) {
            phoneLabel.setText(code.isEmpty() ? "" : PRE_PREFIX + code);
        }
        if (countryLabel != null) {
            countryLabel.setText(iso == null ? "" : iso.toUpperCase(Locale.ROOT));
        }
    }
}

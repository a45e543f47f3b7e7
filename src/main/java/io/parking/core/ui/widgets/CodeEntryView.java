/*
 * Displays a code as one large centred line and publishes each new value. setCode stores the code,
 * redraws through show and emits it on the subject that both codeChanges and changes return.
 * Masking is read once from the layout, and setError only swaps the text colour.
 */
package io.parking.core.ui.widgets;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;

/**
 * Shows a code that is typed elsewhere, one place a digit (with {@code android:password}, a PIN,
 * as dots), and tells its changes. In error it turns red.
 */
public class CodeEntryView extends FrameLayout {

    /**
     * A PublishSubject replays nothing, so a subscriber sees only codes set after it subscribes.
     */
    private final PublishSubject<String> changes = PublishSubject.create();
    private final TextView text;
    private final ColorStateList normalColors;
    private final boolean masked;
    private String code = "";
    private boolean error;

    public CodeEntryView(Context context) {
        this(context, null);
    }

    public CodeEntryView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray attributes = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.password});
        // Index 0 is android.R.attr.password, the only attribute requested. When it is absent the
        // text is unmasked.
        masked = attributes.getBoolean(0, false);
        attributes.recycle();
        text = new TextView(context);
        text.setTextSize(28);
        text.setLetterSpacing(0.5f);
        text.setGravity(Gravity.CENTER);
        if (masked) {
            text.setTransformationMethod(PasswordTransformationMethod.getInstance());
        }
        addView(text, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        // Captured before any error colour is applied, so setError(false) can restore the original
        // colours.
        normalColors = text.getTextColors();
        show();
    }

    /**
     * code must not be null, because show passes it to new StringBuilder. The display updates
     * before the emit, so subscribers that read the view see the new code.
     */
    public void setCode(String code) {
        this.code = code;
        show();
        changes.onNext(code);
    }

    public String getCode() {
        return code;
    }

    public void clearCode() {
        setCode("");
    }

    public void clear() {
        clearCode();
    }

    /** The code after each change. */
    public Observable<String> codeChanges() {
        return changes;
    }

    public Observable<String> changes() {
        return changes;
    }

    public boolean getError() {
        return error;
    }

    public void setError(boolean error) {
        this.error = error;
        if (error) {
            text.setTextColor(Color.parseColor("#C62828"));
        } else {
            text.setTextColor(normalColors);
        }
    }

    /** The digits, then a mark for each empty place (none for a PIN). */
    private void show() {
        StringBuilder shown = new StringBuilder(code);
        // Only unmasked codes are padded to six places: "12" shows as "12____". A code of six or
        // more characters shows as it is, and a masked empty code shows nothing.
        while (!masked && shown.length() < 6) {
            shown.append('_');
        }
        text.setText(shown);
    }
}

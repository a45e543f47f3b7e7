package io.parking.core.ui.widgets;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.passportparking.mobile.parkomaha.R;

/**
 * A button that shows a spinner in place of its text while its action runs; it takes no taps
 * while loading. Taps go to {@link #getButton()}. The text can be set in the layout with
 * {@code android:text}.
 */
public class LoadingButton extends FrameLayout {

    private final Button button;
    private final ProgressBar progress;
    private ColorStateList textColors;
    private boolean loading;

    public LoadingButton(Context context) {
        this(context, null);
    }

    public LoadingButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LoadingButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater.from(context).inflate(R.layout.widget_loading_button, this, true);
        button = findViewById(R.id.loadingButtonButton);
        progress = findViewById(R.id.loadingButtonProgress);
        TypedArray attributes = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.text});
        CharSequence text = attributes.getText(0);
        attributes.recycle();
        if (text != null) {
            button.setText(text);
        }
    }

    public Button getButton() {
        return button;
    }

    public void setLoading(boolean loading) {
        if (loading == this.loading) {
            return;
        }
        this.loading = loading;
        if (loading) {
            // The text keeps its place, so the button keeps its size, but is not seen.
            textColors = button.getTextColors();
            button.setTextColor(Color.TRANSPARENT);
        } else if (textColors != null) {
            button.setTextColor(textColors);
        }
        progress.setVisibility(loading ? View.VISIBLE : View.GONE);
        button.setEnabled(!loading && isEnabled());
    }

    public String getButtonText() {
        return button.getText().toString();
    }

    public void setButtonText(String text) {
        button.setText(text);
    }

    public void setButtonColor(int color) {
        button.setBackgroundTintList(ColorStateList.valueOf(color));
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        button.setEnabled(enabled && !loading);
    }
}

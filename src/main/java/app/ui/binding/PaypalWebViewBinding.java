/*
 * Binds the web-view payment screen: a header, a WebView, a title, a toolbar and a loading
 * container under a RelativeLayout root. bind is the only factory here, so callers inflate the
 * layout themselves and pass its root. The five children are looked up in order, and the first
 * absent one ends the chain in a NullPointerException naming its id.
 */
package app.ui.binding;

import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.material.appbar.MaterialToolbar;
import com.passportparking.mobile.parkomaha.R;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class PaypalWebViewBinding implements ViewBinding {
    private final RelativeLayout rootView;
    public final LinearLayout paypalHeader;
    /**
     * Cast to android.webkit.WebView, so the layout must place a WebView or subclass at this id.
     */
    public final WebView paypalWebview;
    public final TextView title;
    public final MaterialToolbar toolbar;
    /**
     * Looked up as a LinearLayout like paypalHeader. Both containers are required, so a layout
     * variant without the loader makes bind throw.
     */
    public final LinearLayout webViewLoader;

    private PaypalWebViewBinding(RelativeLayout rootView, LinearLayout paypalHeader, WebView paypalWebview, TextView title, MaterialToolbar toolbar, LinearLayout webViewLoader) {
        this.rootView = rootView;
        this.paypalHeader = paypalHeader;
        this.paypalWebview = paypalWebview;
        this.title = title;
        this.toolbar = toolbar;
        this.webViewLoader = webViewLoader;
    }

    public static PaypalWebViewBinding bind(View view) {
        int id = R.id.paypalHeader;
        LinearLayout paypalHeader = (LinearLayout) ViewBindings.findChildViewById(view, R.id.paypalHeader);
        if (paypalHeader != null) {
            id = R.id.paypalWebview;
            WebView paypalWebview = (WebView) ViewBindings.findChildViewById(view, R.id.paypalWebview);
            if (paypalWebview != null) {
                id = R.id.title;
                TextView title = (TextView) ViewBindings.findChildViewById(view, R.id.title);
                if (title != null) {
                    id = R.id.toolbar;
                    MaterialToolbar toolbar = (MaterialToolbar) ViewBindings.findChildViewById(view, R.id.toolbar);
                    if (toolbar != null) {
                        id = R.id.webViewLoader;
                        LinearLayout webViewLoader = (LinearLayout) ViewBindings.findChildViewById(view, R.id.webViewLoader);
                        if (webViewLoader != null) {
                            // The root is cast only after all five lookups succeed. A wrong root
                            // class therefore shows up as a ClassCastException only when every
                            // child is present.
                            return new PaypalWebViewBinding((RelativeLayout) view, paypalHeader, paypalWebview, title, toolbar, webViewLoader);
                        }
                    }
                }
            }
        }
        // id holds the first absent view's id. For example, if title is missing, toolbar and
        // webViewLoader are never searched and the message names title.
        throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(id)));
    }

    @Override
    public RelativeLayout getRoot() {
        return this.rootView;
    }
}

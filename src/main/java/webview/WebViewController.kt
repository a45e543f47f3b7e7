package webview

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import com.bluelinelabs.conductor.Controller
import com.bluelinelabs.conductor.Router
import com.bluelinelabs.conductor.RouterTransaction
import com.bluelinelabs.conductor.changehandler.HorizontalChangeHandler

/** Shows an HTML document: given as text, or as a page at a URL (an app asset, for instance). */
class WebViewController(args: Bundle) : Controller(args) {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup): View {
        val webView = WebView(inflater.context)
        val url = args.getString(KEY_URL)
        if (url != null) webView.loadUrl(url)
        else webView.loadDataWithBaseURL(null, args.getString(KEY_HTML).orEmpty(), "text/html", "UTF-8", null)
        return webView
    }

    companion object WebViewNavigator {
        private const val KEY_HTML = "html"
        private const val KEY_URL = "url"

        fun create(html: String) = WebViewController(Bundle().apply { putString(KEY_HTML, html) })

        fun createForUrl(url: String) = WebViewController(Bundle().apply { putString(KEY_URL, url) })

        /** The HTML [content], or else the app's asset [fileName]. */
        fun newInstance(content: String? = null, fileName: String? = null): WebViewController =
            if (content != null) create(content) else createForUrl("file:///android_asset/$fileName")

        /** Pushes the page, sliding in. */
        fun show(router: Router, controller: WebViewController) {
            router.pushController(RouterTransaction.with(controller).withChangeHandlers())
        }
    }
}

/** Slides the page in and out. */
fun RouterTransaction.withChangeHandlers(): RouterTransaction =
    pushChangeHandler(HorizontalChangeHandler()).popChangeHandler(HorizontalChangeHandler())

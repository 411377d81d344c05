/*
 * Loads a fixed popup page in a web view and lets the user go on with a proceed button that calls
 * presenter.load when the finger lifts. If the popup page itself answers with an HTTP error, the
 * web view client calls presenter.load at once, so an error response from that page does not leave
 * the user stuck on it.
 */
package `in`.bravebex.launcher.fragments

import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import `in`.bravebex.common.utils.HLog
import `in`.bravebex.launchers.base.R

class MarketingFragment : LauncherFragment() {

    override val layoutId: Int
        get() = R.layout.fragment_marketing_frame

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val webview = view.findViewById<View>(R.id.webView) as WebView
        webview.loadUrl("http://launcher.example/popup/")
        webview.webViewClient = object : WebViewClient() {
            override fun onReceivedHttpError(view: WebView?, request: WebResourceRequest?, errorResponse: WebResourceResponse?) {
                super.onReceivedHttpError(view, request, errorResponse)
                // Only an exact match on the popup URL counts; HTTP errors for images, scripts or
                // other resources on the page are ignored.
                if (request?.url.toString() == "http://launcher.example/popup/") {
                    presenter.load()
                }
            }
        }
        // Returns true for every event so the gesture is consumed and its ACTION_UP arrives here.
        view.findViewById<View>(R.id.proceed_button)!!.setOnTouchListener { v, event ->
            if (event.actionMasked == MotionEvent.ACTION_UP) {
                try {
                    presenter.load()
                } catch (ex: Exception) {
                    ex.printStackTrace()
                    HLog.error(TAG, ex.toString())
                }
            }
            true
        }
    }

    companion object {
        private val TAG = MarketingFragment::class.java.simpleName
    }
}

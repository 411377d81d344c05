/*
 * Loads an authentication page in a web view and checks every page start for a redirect to the
 * auth result URL. When that redirect's query has a success or error key, loading stops, a
 * non-empty success value is saved through AccessTokenPreference, and the activity goes back. Any
 * other page start sets the loading flag and any page finish clears it. updateLoadingState swaps
 * the progress layout and the web view to match, and onStart applies the flag again whenever the
 * fragment becomes visible. The skip button hands off to presenter.load instead of waiting for the
 * sign-in.
 */
package `in`.bravebex.launcher.fragments

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import `in`.bravebex.common.framework.Utilities
import `in`.bravebex.common.utils.HLog
import `in`.bravebex.launcher.AccessTokenPreference
import `in`.bravebex.launchers.base.R
import `in`.bravebex.social.data.SocialConstants

class BrowserFragment : LauncherFragment() {
    /**
     * Success value from the result URL, or an empty string when only an error key came back.
     */
    private var token: String? = null
    /**
     * Starts true so the progress layout shows until the first page finishes.
     */
    private var loading: Boolean = true

    override val layoutId: Int
        get() = R.layout.fragment_signin_browser

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Exceptions from presenter.load are logged and not rethrown, so a failing skip does not
        // crash the screen.
        view.findViewById<View>(R.id.startup_skip)!!.setOnClickListener {
            try {
                presenter.load()
            } catch (ex: Exception) {
                ex.printStackTrace()
                HLog.error(TAG, ex.toString())
            }
        }
        initWebView(view)
    }

    override val shouldShowToolbar: Boolean
        get() = true

    override val shouldShowHomeButton: Boolean
        get() = true

    override fun onStart() {
        super.onStart()
        updateLoadingState()
    }

    private fun updateLoadingState() {
        // view is null before onCreateView and after onDestroyView, and web view callbacks can
        // still arrive then, so nothing is updated in that case.
        val rootView = view
        if (rootView != null) {
            rootView.findViewById<View>(R.id.progressLayout)!!.visibility = if (loading) View.VISIBLE else View.GONE
            // INVISIBLE keeps the web view's layout space while it is hidden under the progress
            // layout.
            rootView.findViewById<View>(R.id.webView)!!.visibility = if (loading) View.INVISIBLE else View.VISIBLE
        }
    }

    override val title: CharSequence?
        get() = getString(R.string.signin_browser_title)

    @SuppressLint("SetJavaScriptEnabled")
    private fun initWebView(rootView: View) {
        val webView = rootView.findViewById(R.id.webView) as? WebView
        if (webView != null) {
            webView.loadUrl(SocialConstants.getFacebookAuthUrl())
            webView.settings.javaScriptEnabled = true

            webView.webViewClient = object : WebViewClient() {
                override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                    super.onPageStarted(view, url, favicon)
                    if (url == null) {
                        return
                    }
                    // The query part may carry the access token, so it is not logged
                    HLog.debug(TAG, "onPageStarted: " + url.substringBefore('?'))
                    if (!TextUtils.isEmpty(url) && url.startsWith(SocialConstants.getAuthResultUrl())) {
                        HLog.debug(TAG, "onPageStarted 2: " + url.substringBefore('?'))
                        var pageUrl = url

                        // Removes the URL fragment before parsing, so "…?success=abc#x" becomes
                        // "…?success=abc" and the value read is "abc".
                        val identifierIndex = pageUrl.indexOf('#', 0)
                        if (identifierIndex > 0) {
                            pageUrl = pageUrl.substring(0, identifierIndex)
                        }

                        val parsedQueryString = Utilities.parseQueryString(pageUrl)
                        // Either key ends the flow. An error with no success leaves token empty,
                        // so nothing is stored but the activity still goes back.
                        if (parsedQueryString.containsKey("success") || parsedQueryString.containsKey("error")) {
                            HLog.debug(TAG, "onPageStarted, token received: " + (parsedQueryString["success"] != null))
                            token = parsedQueryString["success"] ?: ""
                            HLog.debug(TAG, "onPageStarted, mToken empty: " + TextUtils.isEmpty(token))
                            // Stops the web view from loading the result page itself.
                            view?.stopLoading()
                            if (!TextUtils.isEmpty(token)) {
                                AccessTokenPreference.setAccessToken(context!!, token!!)
                            }
                            activity?.onBackPressed()
                            return
                        }
                    }
                    // Reached for every page that is not a finished result, including result URLs
                    // that have neither key.
                    loading = true
                    updateLoadingState()
                }

                override fun onPageFinished(view: WebView?, url: String?) {
                    super.onPageFinished(view, url)
                    // No count of pending pages is kept, so the first page that finishes hides the
                    // progress layout.
                    loading = false
                    updateLoadingState()
                }
            }

            webView.webChromeClient = object : WebChromeClient() {}
        }
    }

    companion object {
        private val TAG = BrowserFragment::class.java.simpleName
    }
}

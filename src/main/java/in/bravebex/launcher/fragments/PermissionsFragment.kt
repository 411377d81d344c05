/*
 * Shows the permissions step: two policy links rendered from HTML string resources, and a request
 * button that passes the request to the presenter. onViewCreated wires the links and keeps the
 * button. onResume then checks the presenter's permission list each time the fragment returns.
 * When that list is empty it calls load(); otherwise it reveals the button. Presenter exceptions
 * in both paths are caught, printed and passed to HLog.error, so they do not escape the click
 * handler or onResume.
 */
package `in`.bravebex.launcher.fragments

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.text.Spanned
import android.view.View
import android.widget.TextView
import `in`.bravebex.common.utils.HLog
import `in`.bravebex.launchers.base.R

open class PermissionsFragment : LauncherFragment() {
    /**
     * Kept from onViewCreated so updateRequestButton can show it later; it stays null if the
     * layout has no request_button.
     */
    private var requestButton: View? = null

    override val layoutId: Int get() {
        return R.layout.fragment_permissions
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        (view.findViewById<View?>(R.id.policy_button) as? TextView)?.also {
            it.text = formatHtml(getString(R.string.permissions_policy))
            it.setOnClickListener {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse("http://launcher.example/privacy-policy.html"))
                startActivity(intent)
            }
        }
        (view.findViewById<View?>(R.id.usage_button) as? TextView)?.also {
            it.text = formatHtml(getString(R.string.usage_policy))
            it.setOnClickListener {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse("http://launcher.example/terms-condition.html"))
                startActivity(intent)
            }
        }
        requestButton = view.findViewById<View?>(R.id.request_button)?.also {
            it.setOnClickListener {
                try {
                    presenter.request()
                } catch (e: Exception) {
                    e.printStackTrace()
                    HLog.error(TAG, e.toString())
                }
            }
        }
    }

    /**
     * The overload that takes a mode exists only from API 24, so earlier releases use the
     * single-argument form.
     */
    fun formatHtml(source: String): Spanned {
        return if (Build.VERSION.SDK_INT >= 24) {
            Html.fromHtml(source, Html.FROM_HTML_MODE_LEGACY)
        } else {
            Html.fromHtml(source)
        }
    }

    override fun onResume() {
        super.onResume()
        updateRequestButton()
    }

    private fun updateRequestButton() {
        // onResume can run while no view exists, and in that case nothing is touched.
        view ?: return

        try {
            if (presenter.permissions.isEmpty()) {
                presenter.load()
            } else {
                requestButton!!.visibility = View.VISIBLE
            }
        } catch (e: Exception) {
            e.printStackTrace()
            HLog.error(TAG, e.toString())
        }
    }

    companion object {
        private val TAG: String = PermissionsFragment::class.java.simpleName
    }
}

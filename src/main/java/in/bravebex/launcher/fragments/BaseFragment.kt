/*
 * Inflates a layout that each subclass picks through layoutId, then looks for a view with id
 * toolbar. If it finds a Toolbar there, it shows or hides it according to shouldShowToolbar, and
 * when shown makes it the host AppCompatActivity's support action bar. Subclasses turn on the home
 * button and title by overriding the three open properties. The companion helpers change a view's
 * visibility and report whether anything actually changed.
 */
package `in`.bravebex.launcher.fragments

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import `in`.bravebex.launchers.base.R

abstract class BaseFragment : Fragment() {
    private var toolbar: Toolbar? = null

    companion object {
        /**
         * Returns true only when a non-null view went from VISIBLE to GONE; a null view or one
         * already hidden gives false and is left as it is.
         */
        fun hideView(view: View?): Boolean {
            if (view != null && view.visibility == View.VISIBLE) {
                view.visibility = View.GONE
                return true
            }
            return false
        }

        /**
         * Returns true only when a non-null view moved from INVISIBLE or GONE to VISIBLE.
         */
        fun showView(view: View?): Boolean {
            if (view != null && view.visibility != View.VISIBLE) {
                view.visibility = View.VISIBLE
                return true
            }
            return false
        }

        fun setViewVisible(view: View, visible: Boolean): Boolean = if (visible) {
            showView(view)
        } else {
            hideView(view)
        }
    }

    /**
     * attachToRoot is false because the fragment manager adds the returned view to the container
     * itself.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? =
            inflater.inflate(layoutId, container, false)

    protected abstract val layoutId: Int

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The as? cast gives null when the layout has no Toolbar at this id, and then the whole
        // toolbar setup below is skipped.
        toolbar = view.findViewById(R.id.toolbar) as? Toolbar
        toolbar?.let { toolbar ->
            setViewVisible(toolbar, shouldShowToolbar)
            if (shouldShowToolbar) {
                (activity as? AppCompatActivity)?.let { activity ->
                    activity.setSupportActionBar(toolbar)
                    // The action bar is read after setSupportActionBar so that it wraps this
                    // toolbar; a host that is not an AppCompatActivity yields null and skips the
                    // title and home setup.
                    activity.supportActionBar
                }?.let { actionBar ->
                    if (shouldShowHomeButton) {
                        actionBar.setDisplayHomeAsUpEnabled(true)
                        actionBar.setDisplayShowHomeEnabled(true)
                        actionBar.setHomeButtonEnabled(true)
                        setHasOptionsMenu(true)
                        // The navigation icon goes through goBack, which calls the activity's
                        // onBackPressed and throws if the fragment is detached.
                        toolbar.setNavigationOnClickListener { goBack() }
                    }
                    // A null title sets an empty string, so any earlier title is cleared.
                    actionBar.setTitle(title ?: "")
                }
            }
        }
    }

    protected fun goBack() = activity!!.onBackPressed()

    protected open val shouldShowHomeButton: Boolean
        get() = false

    protected open val shouldShowToolbar: Boolean
        get() = false

    protected open val title: CharSequence?
        get() = null
}

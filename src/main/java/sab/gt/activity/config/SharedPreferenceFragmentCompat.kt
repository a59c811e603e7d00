/*
 * Writes a log entry through FragmentDelegate on each lifecycle callback, then passes the call on
 * to the androidx preference fragment. It also forwards storage permission results to child
 * fragments. Because the log call comes first, an entry is recorded even if the super call throws.
 */
package sab.gt.activity.config

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.preference.PreferenceFragmentCompat
import app.logging.LoggerNameProvider
import app.activity.base.ActivityHost
import app.activity.base.FragmentDelegate
import text.Logger
import utils.BaseLogger

abstract class SharedPreferenceFragmentCompat : PreferenceFragmentCompat(), LoggerNameProvider {
    /**
     * Runs while the object is being constructed, so an override of loggerName() is called before
     * any subclass property is initialized. The hash code helps tell apart the log lines of
     * separate instances of one class.
     */
    val logger: Logger = BaseLogger("${loggerName()}@${hashCode()}")

    /**
     * Open so a subclass can return another logger; the logger property itself always stays this
     * base one.
     */
    open fun logger(): Logger {
        return logger
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        FragmentDelegate.logFragmentState(this, "onActivityCreated()")
        super.onActivityCreated(savedInstanceState)
    }

    override fun onAttach(context: Context) {
        FragmentDelegate.logFragmentState(this, "onAttach()")
        super.onAttach(context)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        FragmentDelegate.logFragmentState(this, "onCreate()")
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        FragmentDelegate.logFragmentState(this, "onCreateView()")
        // PreferenceFragmentCompat builds the view that holds the preference list; this override
        // only adds the log entry.
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    override fun onDestroy() {
        FragmentDelegate.logFragmentState(this, "onDestroy()")
        super.onDestroy()
    }

    override fun onDestroyView() {
        FragmentDelegate.logFragmentState(this, "onDestroyView()")
        super.onDestroyView()
    }

    override fun onDetach() {
        FragmentDelegate.logFragmentState(this, "onDetach()")
        super.onDetach()
    }

    override fun onPause() {
        FragmentDelegate.logFragmentState(this, "onPause()")
        super.onPause()
    }

    override fun onResume() {
        FragmentDelegate.logFragmentState(this, "onResume()")
        super.onResume()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        FragmentDelegate.logFragmentState(this, "onSaveInstanceState()")
        super.onSaveInstanceState(outState)
    }

    override fun onStart() {
        FragmentDelegate.logFragmentState(this, "onStart()")
        super.onStart()
    }

    override fun onStop() {
        FragmentDelegate.logFragmentState(this, "onStop()")
        super.onStop()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        FragmentDelegate.logFragmentState(this, "onViewCreated()")
        super.onViewCreated(view, savedInstanceState)
    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        FragmentDelegate.logFragmentState(this, "onViewStateRestored()")
        super.onViewStateRestored(savedInstanceState)
    }

    open fun storagePermissionsChanged(granted: Boolean) {
        // Reaches only direct children of this fragment, and only those implementing ActivityHost;
        // the others get no notice.
        childFragmentManager.fragments.forEach {
            if (it is ActivityHost) {
                it.storagePermissionsChanged(granted)
            }
        }
    }
}

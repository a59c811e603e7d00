/*
 * Shows a bottom sheet that hosts the feedback web app as a nested child fragment inside a scroll
 * view. showFeedback puts the screen name into the arguments. onViewCreated passes that name on to
 * the child through WebAppParams and adds the child only on first creation. While the sheet is
 * resumed, a global layout listener watches for the keyboard and, when it appears, expands the
 * sheet and scrolls to the bottom. Dismissal publishes an empty fragment result so that listeners
 * on the parent manager learn the sheet closed.
 */
package sab.gt.activity.feedback

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.FragmentManager
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import control.AllowedFeatures
import java.util.concurrent.atomic.AtomicBoolean
import sab.gt.app.R
import app.shared.ui.TwsBottomSheetDialogFragment
import app.shared.web.WebAppParams

class FeedbackBottomSheet : TwsBottomSheetDialogFragment() {

    private var nestedScroll: NestedScrollView? = null
    private val keyboardVisible = AtomicBoolean(false)
    private val listener = ViewTreeObserver.OnGlobalLayoutListener {
        val scrollView = nestedScroll ?: return@OnGlobalLayoutListener
        val isKeyboardShown = isKeyboardVisible()
        // compareAndSet succeeds only when visibility changed since the last layout pass, so
        // repeated callbacks in the same state do nothing, and a hidden keyboard only updates the
        // flag.
        if (keyboardVisible.compareAndSet(isKeyboardShown.not(), isKeyboardShown)) {
            if (isKeyboardShown) {
                val bs = dialog as BottomSheetDialog
                val behavior = BottomSheetBehavior.from(bs.findViewById(R.id.design_bottom_sheet)!!)
                // With skipCollapsed set, dragging the sheet down skips the collapsed state.
                behavior.skipCollapsed = true
                behavior.state = BottomSheetBehavior.STATE_EXPANDED

                // After a 100 ms delay it scrolls to the first child's full height, which is at or
                // past the end, so the scroll view stops at the bottom.
                scrollView.postDelayed({
                    val contentHeight = scrollView.getChildAt(0).height
                    scrollView.smoothScrollTo(0, contentHeight)
                }, 100)
            }
        }
    }

    override fun getTheme(): Int {
        return when {
            // Internal builds use a soft-input-mode theme overlay, while all other builds keep the
            // base theme.
            AllowedFeatures.isInternalBuild() -> {
                R.style.ThemeOverlay_Impact_BottomSheetDialog_SoftInputMode
            }
            else -> super.getTheme()
        }
    }

    override fun onCreateViewGuarded(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        return inflater.inflate(R.layout.scrollable_single_fragment, container, false)
    }

    override fun onDismiss(dialog: DialogInterface) {
        // Sent before the super call on every dismissal, including dismissAllowingStateLoss from
        // the web app.
        parentFragmentManager.setFragmentResult("sab.gt.activity.feedback.feedback_bottom_sheet", Bundle())
        super.onDismiss(dialog)
    }

    fun onFinishWebApp() {
        dismissAllowingStateLoss()
    }

    override fun onPause() {
        super.onPause()
        // Each resume adds the listener once and each pause removes it, so it never runs while
        // paused and is never registered twice.
        rootView().viewTreeObserver.removeOnGlobalLayoutListener(listener)
    }

    override fun onResume() {
        super.onResume()
        rootView().viewTreeObserver.addOnGlobalLayoutListener(listener)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // On recreation the child manager restores the child itself, so adding it again would
        // stack a second copy.
        if (savedInstanceState == null) {
            // Create the fragment and add it as a nested fragment
            val srcProcess = requireArguments().getString(EXTRA_SCREEN_NAME)
            val child = FeedbackWebAppFragment().apply {
                arguments = Bundle().apply {
                    putParcelable(
                        "sab.gt.activity.webapp.url.data",
                        WebAppParams().setSrcProcess(srcProcess),
                    )
                }
            }
            childFragmentManager.beginTransaction()
                .add(R.id.fragment_holder, child, CHILD_TAG)
                .commit()
        }
        // Assigned on every creation, including restored ones, because the listener returns early
        // while it is null.
        nestedScroll = view.findViewById(R.id.nested_scroll)
    }

    companion object {
        private const val TAG = "FeedbackBottomSheet"
        private const val CHILD_TAG = "FeedbackWebAppFragment"

        // Extras
        private const val EXTRA_SCREEN_NAME = "$TAG.ScreenName"

        @JvmStatic
        fun showFeedback(fragmentManager: FragmentManager, screenName: String?) {
            FeedbackBottomSheet().apply {
                arguments = Bundle().apply {
                    putString(EXTRA_SCREEN_NAME, screenName)
                }
            }.show(fragmentManager, TAG)
        }
    }
}

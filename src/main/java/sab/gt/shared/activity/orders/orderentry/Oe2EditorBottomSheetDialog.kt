/*
 * Hosts a ViewPager2 of order editors inside a bottom sheet and steps through it page by page. The
 * starting editor comes from EditorStartArgs, read in onCreate. The pager is wired up only after
 * both the view and the OrderFormView listener exist, whichever arrives last. Page changes go to
 * the listener through selectEditor, and stepping past the last page transmits and dismisses.
 * Static helpers find the fragment by FRAGMENT_TAG and forward calls to it, doing nothing when it
 * is absent.
 */
package sab.gt.shared.activity.orders.orderentry

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityEvent
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.bottomsheet.BottomSheetBehavior
import dialog2.EditorStartArgs
import dialog2.OrderFormView
import res.LayoutIds
import res.ViewIds

class Oe2EditorBottomSheetDialog : Fragment() {

    private lateinit var m_viewPager: ViewPager2
    /**
     * Created once by initializeViewPager; enableEditor and update check isInitialized and
     * silently do nothing before then.
     */
    private lateinit var m_editorAdapter: OrderEditorAdapter
    private lateinit var m_editorInitializerData: EditorStartArgs
    /**
     * Set only through modifiedValueListener, so setting it also tries to build the pager.
     */
    var m_modifiedValueListener: OrderFormView? = null
        private set

    fun enableEditor(enabled: Boolean, editorToEnable: Oe2EditorType) {
        if (this::m_editorAdapter.isInitialized) {
            m_editorAdapter.setEditorEnabled(enabled, editorToEnable)
        }
    }

    fun update(editorType: Oe2EditorType, anyChangePayload: String? = null) {
        if (this::m_editorAdapter.isInitialized) {
            // Positions follow visibleEditors, not enum order, so an editor that is not currently
            // visible gives -1 and nothing is notified.
            m_editorAdapter.visibleEditors.indexOf(editorType).let {
                if (it != -1)
                    // A null payload asks the adapter for a full rebind; a string payload reaches
                    // the adapter's partial bind.
                    m_editorAdapter.notifyItemChanged(it, anyChangePayload)
            }
        }
    }

    fun updateEditorType(editorType: Oe2EditorType) {
        m_viewPager.setCurrentItem(m_editorAdapter.visibleEditors.indexOf(editorType), false)
    }

    private fun updateFromRecord() {
        update(Oe2EditorType.QUANTITY, "PERCENT_INPUT_CHANGED")
    }

    private fun displayNextEditor() {
        // Example: with 3 items and page 1 showing, index 2 is shown next; from page 2, index 3
        // equals itemCount, so the listener transmits and the sheet closes.
        val nextPageIndex = m_viewPager.currentItem + 1

        if (nextPageIndex < m_editorAdapter.itemCount) {
            m_viewPager.currentItem = nextPageIndex
        } else {
            m_modifiedValueListener?.transmit()
            dismiss()
        }
    }

    private fun initializeViewPager() {
        // Runs at most once: it needs the pager from onViewCreated and a listener, and it skips
        // when the adapter already exists, so the two callers may arrive in either order.
        if (this::m_viewPager.isInitialized && m_modifiedValueListener != null && !this::m_editorAdapter.isInitialized) {
            val viewPager = m_viewPager
            val listener = m_modifiedValueListener!!

            // The adapter's callback closes the sheet through dismiss, which also tells the
            // listener.
            m_editorAdapter = OrderEditorAdapter(listener) { dismiss() }

            viewPager.apply {
                adapter = m_editorAdapter
                offscreenPageLimit = 1
                // No-op page transformer
                setPageTransformer { _, _ -> }
                // Swiping is off, so pages change only through displayNextEditor, updateEditorType
                // or the start position.
                isUserInputEnabled = false
            }

            val onPageChangeCallback = object : ViewPager2.OnPageChangeCallback() {
                override fun onPageSelected(position: Int) {
                    m_editorAdapter.let { adapter ->
                        adapter.notifyItemChanged(position) // One item only!

                        val editorAt = adapter.visibleEditors[position]

                        m_modifiedValueListener?.selectEditor(editorAt)
                    }
                }
            }

            // The page is set and onPageSelected is fired by hand before the callback is
            // registered, so the listener still learns which editor it starts on.
            val startEditorPosition = m_editorAdapter.visibleEditors.indexOf(m_editorInitializerData.startingEditorType)
            viewPager.setCurrentItem(startEditorPosition, false)
            onPageChangeCallback.onPageSelected(viewPager.currentItem)
            viewPager.registerOnPageChangeCallback(onPageChangeCallback)
        }
    }

    /**
     * Tells the listener first, then removes this fragment. It is reached from the hidden sheet
     * state, the adapter callback, the last page and dismissEditor.
     */
    fun dismiss() {
        m_modifiedValueListener?.onEditorClosed()
        parentFragmentManager.beginTransaction().let {
            it.remove(this)
            it.commit()
        }
    }

    fun modifiedValueListener(modifiedValueListener: OrderFormView?) {
        m_modifiedValueListener = modifiedValueListener
        initializeViewPager()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Saved state wins over arguments, so a recreated sheet reopens on the editor that was
        // showing. A missing value in either source throws IllegalArgumentException.
        if (savedInstanceState != null) {
            m_editorInitializerData = savedInstanceState.getParcelable(SAVED_STATE_INITIALIZER_DATA) ?: throw IllegalArgumentException("Initial configuration should be provided")
        } else {
            arguments?.let {
                m_editorInitializerData = requireNotNull(it.getParcelable(ARG_INITIALIZER_DATA)) { "Initial configuration should be provided" }
            }
        }
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(LayoutIds.q1, container, false)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        // The current page index is mapped through the visible editor list once the adapter exists,
        // and through the declaration order of Oe2EditorType before that.
        val currentEditorType = if (this::m_editorAdapter.isInitialized) m_editorAdapter.visibleEditors[m_viewPager.currentItem] else Oe2EditorType.values()[m_viewPager.currentItem]
        // Only the editor type is kept; on recreation it becomes startingEditorType.
        val startArgs = EditorStartArgs(currentEditorType)
        outState.putParcelable(SAVED_STATE_INITIALIZER_DATA, startArgs)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        BottomSheetBehavior.from(view).apply {
            // The sheet opens fully expanded with no peek height and skips the collapsed state, so
            // dragging it down hides it, and the callback turns that into dismiss.
            state = BottomSheetBehavior.STATE_EXPANDED
            peekHeight = 0
            skipCollapsed = true
            isHideable = true
            addBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
                override fun onSlide(bottomSheet: View, slideOffset: Float) {}
                override fun onStateChanged(bottomSheet: View, newState: Int) {
                    when (newState) {
                        BottomSheetBehavior.STATE_HIDDEN -> dismiss()
                    }
                }
            })
        }

        m_viewPager = view.findViewById(ViewIds.co)
        // This is the second entry point to initializeViewPager; it builds the pager here only if
        // the listener was set earlier.
        initializeViewPager()
        view.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED)
    }

    fun requestNextEditor() {
        displayNextEditor()
    }

    companion object {
        /**
         * Lookup key for findDialog and dismissEditor; the fragment must be added under this tag
         * for the static helpers to reach it.
         */
        const val FRAGMENT_TAG = "OrderEntryEditorBottomSheetDialog"
        private const val SAVED_STATE_INITIALIZER_DATA = "SAVED_STATE_INITIALIZER_DATA"
        private const val ARG_INITIALIZER_DATA = "ARG_INITIALIZER_DATA"

        @JvmStatic
        fun newInstance(initialConfiguration: EditorStartArgs) = Oe2EditorBottomSheetDialog().apply {
            val args = Bundle()
            args.putParcelable(ARG_INITIALIZER_DATA, initialConfiguration)
            arguments = args
        }

        fun findDialog(activity: FragmentActivity?): Oe2EditorBottomSheetDialog? {
            // Returns null when the activity is null, no fragment has the tag, or the fragment is
            // of another type.
            return activity?.supportFragmentManager?.findFragmentByTag(FRAGMENT_TAG) as? Oe2EditorBottomSheetDialog
        }

        @JvmStatic
        fun dismissEditor(fragmentActivity: FragmentActivity): Boolean {
            val fragmentByTag = fragmentActivity.supportFragmentManager.findFragmentByTag(FRAGMENT_TAG)
            return if (fragmentByTag is Oe2EditorBottomSheetDialog) {
                fragmentByTag.dismiss()
                true
            } else {
                false
            }
        }

        @JvmStatic
        fun enableEditor(activity: FragmentActivity?, enabled: Boolean, editorToEnable: Oe2EditorType) {
            findDialog(activity)?.enableEditor(enabled, editorToEnable)
        }

        /**
         * Notifies the adapter item change
         *
         * @param activity activity from which the adapter will be pulled
         * @param editorType type of the editor whose item has changed
         */
        @JvmStatic
        fun updateEditor(activity: FragmentActivity?, editorType: Oe2EditorType) {
            findDialog(activity)?.update(editorType)
        }

        @JvmStatic
        fun updateFromRecord(activity: FragmentActivity?) {
            findDialog(activity)?.updateFromRecord()
        }

        @JvmStatic
        fun valueChangedByField(activity: FragmentActivity?, editorType: Oe2EditorType) {
            findDialog(activity)?.update(editorType, "SPINNER_SELECTION_CHANGED")
        }

        @JvmStatic
        fun updateEstimateLabel(activity: FragmentActivity?) {
            findDialog(activity)?.apply {
                // The estimate change goes to the amount and quantity editors alike; either one is
                // skipped if it is not visible.
                update(Oe2EditorType.AMOUNT, "ESTIMATED_AMOUNT_CHANGE")
                update(Oe2EditorType.QUANTITY, "ESTIMATED_AMOUNT_CHANGE")
            }
        }
    }
}

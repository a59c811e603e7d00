/*
 * Shows a bottom sheet explaining a compliance annotation, built from a StructuredPropertyResponse
 * held by its view model. newInstance packs the response, screen and property name into the
 * arguments, and onCreate hands those to a SavedStateViewModelFactory so the view model starts
 * with them. Once the views are bound, onViewCreated fills texts, lists and learn-more links once
 * from the current state. It then starts ResponseCollector, which shows or hides the table and
 * timeline from each state while the fragment is resumed. Learn-more clicks and every dismissal
 * report back to the view model.
 */
package sab.gt.shared.activity.account

import android.content.DialogInterface
import android.graphics.Color
import android.os.Bundle
import android.text.Html
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.lifecycle.SavedStateViewModelFactory
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import compliance.ComplianceAnnotationBottomSheetViewModel
import compliance.ComplianceAnnotationTableAdapter
import compliance.ComplianceAnnotationTimelineAdapter
import control.AllowedFeatures
import res.LayoutIds
import res.StringIds2
import res.ViewIds
import sab.gt.shared.structuredproperty.StructuredPropertyResponse
import app.shared.ui.TwsBottomSheetDialogFragment
import app.shared.ui.component.LinkTextView
import app.shared.util.BaseUIUtil
import utils.PrivacyModeSnackbar

class ComplianceAnnotationBottomSheetDialogFragment : TwsBottomSheetDialogFragment() {

    companion object {
        const val TAG = "ComplianceAnnotationBottomSheetDialogFragment"
        const val STRUCTURED_PROPERTY_RESPONSE_KEY = "STRUCTURED_PROPERTY_RESPONSE_KEY"
        const val SCREEN_KEY = "SCREEN_KEY"
        const val STRUCTURED_PROPERTY_KEY = "STRUCTURED_PROPERTY_KEY"

        /**
         * Puts the inputs in the arguments bundle; onCreate passes that bundle to the view model
         * factory as default state, which is how the view model receives them.
         */
        fun newInstance(
            structuredPropertyResponse: StructuredPropertyResponse,
            screen: String,
            structuredProperty: String
        ): ComplianceAnnotationBottomSheetDialogFragment {
            return ComplianceAnnotationBottomSheetDialogFragment().apply {
                arguments = Bundle().apply {
                    putParcelable(STRUCTURED_PROPERTY_RESPONSE_KEY, structuredPropertyResponse)
                    putString(SCREEN_KEY, screen)
                    putString(STRUCTURED_PROPERTY_KEY, structuredProperty)
                }
            }
        }
    }

    private lateinit var m_tvTitle: TextView
    private lateinit var m_tvTopDesc: TextView
    private lateinit var m_tvTableTitle: TextView
    private lateinit var m_tvBottomDescTitle: TextView
    private lateinit var m_tvBottomDesc: TextView
    private lateinit var m_tvBottomDescLearnMore: LinkTextView
    /**
     * Internal, like the timeline list and title, so ResponseCollector can toggle visibility;
     * every lateinit view is assigned in onCreateViewGuarded and must not be touched before that.
     */
    internal lateinit var m_rvTable: RecyclerView
    private lateinit var m_btnLearnMore: Button
    internal lateinit var m_rvTimeline: RecyclerView
    internal lateinit var m_tvTimelineTitle: TextView
    private lateinit var m_viewModel: ComplianceAnnotationBottomSheetViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Passing the arguments as default state lets the view model read the newInstance values
        // from its SavedStateHandle.
        val factory = SavedStateViewModelFactory(requireActivity().application, this, arguments)
        m_viewModel = ViewModelProvider(this, factory).get(ComplianceAnnotationBottomSheetViewModel::class.java)
    }

    override fun onCreateViewGuarded(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        val view = inflater.inflate(LayoutIds.complianceAnnotationBottomSheet, container, false)
        m_tvTitle = view.findViewById(ViewIds.titleText)
        m_tvTopDesc = view.findViewById(ViewIds.topDescText)
        m_tvTableTitle = view.findViewById(ViewIds.tableTitleText)
        m_rvTable = view.findViewById(ViewIds.tableList)
        m_tvBottomDescTitle = view.findViewById(ViewIds.bottomDescTitleText)
        m_tvBottomDesc = view.findViewById(ViewIds.bottomDescText)
        m_btnLearnMore = view.findViewById(ViewIds.learnMoreButton)
        m_tvTimelineTitle = view.findViewById(ViewIds.timelineTitleText)
        m_rvTimeline = view.findViewById(ViewIds.timelineList)
        m_tvBottomDescLearnMore = view.findViewById(ViewIds.bottomDescLearnMoreText)
        return view
    }

    override fun onDismiss(dialog: DialogInterface) {
        // Runs on every dismissal, including those from the learn-more handlers, which have
        // already called onContinueClicked before dismiss().
        m_viewModel.onLearnMoreClicked()
        super.onDismiss(dialog)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Static rendering comes first, so texts and adapters are in place before the collector
        // starts toggling visibility.
        renderStatic()
        renderDynamic()
        PrivacyModeSnackbar().showForFragment(this, view.findViewById(ViewIds.snackbarAnchor))
    }


    private fun renderStatic() {
        // Read once; later states only change visibility through ResponseCollector, so text
        // changes after this point are not shown.
        val response = m_viewModel.state.value.response

        // Title
        response.title?.let {
            m_tvTitle.isVisible = true
            m_tvTitle.text = it
        } ?: run { m_tvTitle.isVisible = false }

        // TopDescription
        response.topDesc?.let {
            m_tvTopDesc.isVisible = true
            m_tvTopDesc.text = it
        } ?: run { m_tvTopDesc.isVisible = false }

        // TableTitle
        response.tableTitle?.let {
            m_tvTableTitle.isVisible = true
            m_tvTableTitle.text = it
        } ?: run { m_tvTableTitle.isVisible = false }

        // Table
        response.table?.let {
            // A new adapter on each call; with a null table no adapter is set, and
            // ResponseCollector hides the list.
            val adapter = ComplianceAnnotationTableAdapter()
            m_rvTable.adapter = adapter
            adapter.submitList(it)
        }

        // BottomTitle
        response.bottomDescTitle?.let {
            m_tvBottomDescTitle.isVisible = true
            m_tvBottomDescTitle.text = it
        } ?: run { m_tvBottomDescTitle.isVisible = false }

        // BottomDescription
        m_tvBottomDesc.isVisible = response.bottomDesc != null
        response.bottomDesc?.let { m_tvBottomDesc.text = it }

        // LearnMore & ClickableLearnMore
        val clickableLearnMore = response.faqTag != null && response.bottomDesc == null
        m_btnLearnMore.isVisible = clickableLearnMore
        if (clickableLearnMore) {
            m_btnLearnMore.setOnClickListener {
                m_viewModel.onContinueClicked()
                dismiss()
            }
        }
        if (response.faqTag != null && response.bottomDesc != null) {
            setupDescriptionWithClickableLearnMore(response.bottomDesc!!)
        }

        // TimelineTitle
        response.timelineTitle?.let {
            // Only the text is set here; the title's visibility follows timelineTitle in
            // ResponseCollector.
            m_tvTimelineTitle.text = it
        }

        // Timeline
        response.timeline?.let {
            val adapter = ComplianceAnnotationTimelineAdapter()
            m_rvTimeline.adapter = adapter
            adapter.submitList(it)
        }
    }

    private fun renderDynamic() {
        // launchWhenResumed suspends collection while the fragment is below RESUMED and ends it
        // when the lifecycle is destroyed.
        lifecycleScope.launchWhenResumed {
            m_viewModel.state.collect(ResponseCollector(this@ComplianceAnnotationBottomSheetDialogFragment))
        }
    }

    private fun setupDescriptionWithClickableLearnMore(bottomDesc: String) {

        // Hidden when isImpactOnly() is true, though the click callback below is still attached.
        m_tvBottomDescLearnMore.isVisible = !AllowedFeatures.isImpactOnly()
        m_tvBottomDescLearnMore.setText(
            BaseUIUtil.fromHtml("<a href=\"\">" + getString(StringIds2.learnMore) + "</a>"),
            TextView.BufferType.SPANNABLE
        )
        m_tvBottomDescLearnMore.linkClickCallback({
            m_viewModel.onContinueClicked()
            dismiss()
        }, true)

        // Replaces the plain text set in renderStatic with parsed HTML; LinkMovementMethod makes
        // its links tappable and the transparent highlight stops a colored box on tap.
        m_tvBottomDesc.text = Html.fromHtml(bottomDesc)
        m_tvBottomDesc.movementMethod = LinkMovementMethod.getInstance()
        m_tvBottomDesc.highlightColor = Color.TRANSPARENT
    }
}

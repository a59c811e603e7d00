/*
 * Applies each emitted view state to the fragment, showing the table, timeline title and timeline
 * only when the response has a value for each; texts and adapters stay with the fragment's
 * one-time rendering.
 */
package sab.gt.shared.activity.account

import androidx.core.view.isVisible
import compliance.ComplianceAnnotationBottomSheetDialogViewState
import kotlinx.coroutines.flow.FlowCollector

internal class ResponseCollector(
    private val fragment: ComplianceAnnotationBottomSheetDialogFragment
) : FlowCollector<ComplianceAnnotationBottomSheetDialogViewState> {

    /**
     * Touches views, so it relies on the lifecycleScope collection running on the main thread.
     */
    override suspend fun emit(value: ComplianceAnnotationBottomSheetDialogViewState) {
        updateVisibility(value)
    }

    private fun updateVisibility(viewState: ComplianceAnnotationBottomSheetDialogViewState) {
        val response = viewState.response

        // Table
        fragment.m_rvTable.apply {
            isVisible = response.table != null
        }

        // Timeline Title
        fragment.m_tvTimelineTitle.apply {
            isVisible = response.timelineTitle != null
        }

        // TimeLine
        fragment.m_rvTimeline.apply {
            isVisible = response.timeline != null
        }
    }
}

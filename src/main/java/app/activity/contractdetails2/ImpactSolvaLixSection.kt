/*
 * Shows a contract-details section with two rows: a SolvaLix alignment row with a key-risk count
 * badge, and an Impact values alignment row. The rows are driven entirely by market data records
 * rather than by bound content. Each incoming record passes through both update methods, which
 * compare the new tag with the last one seen and restyle a row only when it changes. A row with a
 * missing or no-settings tag is hidden, and the whole section is hidden when neither row shows.
 * flags() chooses which market data fields are requested, based on the enabled features.
 */
package app.activity.contractdetails2

import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.isVisible
import app.compat.AndroidResources
import app.contract2.ContractDescription2
import app.flags.IntFlags
import app.flags.MarketDataField
import app.shared.columnchooser.IconRegistry
import app.shared.persistent.CdSectionWrapperId
import app.shared.ui.component.ImpactFlagsIcon
import app.shared.util.BaseUIUtil
import app.shared.util.MobileTool
import app.shared.web.OpenedFromCdFlag
import control.Control
import control.Record
import sab.gt.app.R
import shared.app.BaseClient
import text.CoreUtils

class ImpactSolvaLixSection(
    sectionsContainer: ViewGroup,
    cdSectionHelper: ContractDetailsHost,
    contractInfo: ContractDescription2,
) : BaseCdSectionWrapper<Any>(
    @Suppress("HardCodedStringLiteral") CdSectionWrapperId.ALIGNMENTS.sectionId,
    sectionsContainer,
    cdSectionHelper,
    contractInfo,
    R.layout.impact_solvalix_alignment,
    CdSectionWrapperId.ALIGNMENTS.captionResId,
) {

    /**
     * These hold the last tags taken from records, so a record that repeats the same tag skips
     * restyling.
     */
    private var lastSolvaLixAlignment: String? = null
    private var lastImpactValue: String? = null

    /**
     * This is kept apart from the alignment tag, so the badge can update when only the key-risk
     * list changes.
     */
    private var lastSolvaLixFlags: String? = null
    /**
     * Pixel width of the colored border that applyAlignmentStyle draws around each visible row.
     */
    private val strokeWidth = AndroidResources.getDimensionPixels(R.dimen.standart_inset)

    private val solvaLixRow: View = container.findViewById(R.id.financial_lens_alignment_row)
    private val solvaLixIcon: ImageView = container.findViewById(R.id.financial_lens_alignment_row_icon)
    private val solvaLixText: TextView = container.findViewById(R.id.financial_lens_alignment_row_text)
    private val solvaLixFlag: ImpactFlagsIcon = container.findViewById(R.id.fin_lens_flag)

    private val impactRow: View = container.findViewById(R.id.impact_effect_row)
    private val impactIcon: ImageView = container.findViewById(R.id.impact_effect_icon)
    private val impactText: TextView = container.findViewById(R.id.impact_effect_text)

    /**
     * There is nothing to bind, because the rows are filled only from records in onRecordChanged.
     */
    override fun bindContent(content: Any?) {}

    override fun onRecordChanged(record: Record) {
        updateSolvaLixAlignment(record)
        updateImpactAlignment(record)
        // This runs after both updates, so the row visibility it reads is current; the section
        // stays visible while at least one row is shown.
        setRootVisible(impactRow.isVisible || solvaLixRow.isVisible)
    }

    private fun updateSolvaLixAlignment(record: Record) {
        val alignmentTag = record.solvaLixAlignment()

        // Only a changed tag re-renders the row, and repeated records keep the existing icon, text
        // and click handler.
        if (CoreUtils.stringsNotEqual(alignmentTag, lastSolvaLixAlignment)) {
            lastSolvaLixAlignment = alignmentTag
            // A missing tag or the no-settings marker hides the row; any other tag must be one of
            // the three values below.
            val showAlignment = CoreUtils.isNotNull(alignmentTag) && CoreUtils.stringsNotEqual("impact_no_settings", alignmentTag)

            BaseUIUtil.setVisibleOrGone(solvaLixRow, showAlignment)

            if (showAlignment) {
                // Any tag other than these three throws IllegalArgumentException.
                val alignmentId = when (alignmentTag) {
                    "solvalix_high" -> R.string.HIGH
                    "solvalix_medium" -> R.string.MEDIUM
                    "solvalix_low" -> R.string.LOW

                    else -> throw IllegalArgumentException("SolvaLix alignment ($alignmentTag) is unknown.")
                }

                // The tag itself is the key into IconRegistry for both the icon and the highlight
                // color.
                solvaLixIcon.setImageDrawable(IconRegistry.getDrawable(solvaLixIcon.context, alignmentTag))
                applyAlignmentStyle(
                    R.string.SOLVALIX_FACTORS_ALIGNMENT, alignmentId,
                    IconRegistry.getColor(solvaLixRow.context, alignmentTag), solvaLixText, solvaLixRow
                )

                // The listener captures this record, so the opened page uses its conidEx.
                solvaLixRow.setOnClickListener { openSolvaLixDetails(record, it) }
            }
        }

        val flags = record.solvaLixKeyRisks()
        if (CoreUtils.stringsNotEqual(flags, lastSolvaLixFlags)) {
            lastSolvaLixFlags = flags
            // The badge shows whenever the list is non-null, whether or not the alignment row is
            // visible.
            BaseUIUtil.setVisibleOrGone(solvaLixFlag, CoreUtils.isNotNull(flags))
            if (CoreUtils.isNotNull(flags)) {
                // The key risks come as a comma separated list
                val risksCount = flags!!.split(",").size
                // For example, a list of three comma-separated risks sets the badge text to "3".
                solvaLixFlag.setCount(risksCount.toString())
            }
        }
    }

    private fun updateImpactAlignment(record: Record) {
        val alignmentTag = record.impactValue()

        // This uses the same change check and hiding rules as the SolvaLix row, tracked with its
        // own last value.
        if (CoreUtils.stringsNotEqual(alignmentTag, lastImpactValue)) {
            lastImpactValue = alignmentTag
            val showAlignment = CoreUtils.isNotNull(alignmentTag) && CoreUtils.stringsNotEqual("impact_no_settings", alignmentTag)

            BaseUIUtil.setVisibleOrGone(impactRow, showAlignment)

            if (showAlignment) {
                // Impact values map onto the same HIGH/MEDIUM/LOW strings as SolvaLix: helping
                // shows as HIGH and hurting as LOW.
                val alignmentId = when (alignmentTag) {
                    "impact_hurting" -> R.string.LOW
                    "impact_helping" -> R.string.HIGH
                    "impact_neutral" -> R.string.MEDIUM

                    else -> throw IllegalArgumentException("Impact value alignment ($alignmentTag) is unknown.")
                }

                impactIcon.setImageDrawable(IconRegistry.getDrawable(impactIcon.context, alignmentTag))
                applyAlignmentStyle(
                    R.string.IMPACT_VALUES_ALIGNMENT, alignmentId,
                    IconRegistry.getColor(impactIcon.context, alignmentTag), impactText, impactRow
                )

                impactRow.setOnClickListener { openImpactDetails(record, it) }
            }
        }
    }

    /**
     * The view parameter is unused, and the URL depends only on the record's conidEx.
     */
    @Suppress("UNUSED_PARAMETER")
    private fun openSolvaLixDetails(record: Record, view: View) {
        // The SolvaLix page opens with the OPENED_FROM_CD menu flag, while the Impact page below
        // opens without any flags.
        BaseClient.getInstance().loginWithMenuItems(
            @Suppress("HardCodedStringLiteral")
            "${MobileTool.FIN_LENS.url()}/contract_details/${record.conidEx()}",
            listOf(OpenedFromCdFlag.OPENED_FROM_CD.tag)
        )
    }

    @Suppress("UNUSED_PARAMETER")
    private fun openImpactDetails(record: Record, view: View) {
        BaseClient.getInstance().loginWithUser(
            @Suppress("HardCodedStringLiteral")
            "${MobileTool.IMPACT_LENS.url()}/contract_details_info/${record.conidEx()}"
        )
    }

    /**
     * Puts the formatted title into textView with only the inserted alignment word colored, then
     * applies that same color to the row's border stroke.
     */
    private fun applyAlignmentStyle(
        titleId: Int,
        alignmentId: Int,
        color: Int,
        textView: TextView,
        backgroundView: View,
    ) {
        val title = AndroidResources.getString(titleId)
        // The span start comes from where {0} sits in the raw title; for example, raw "Impact:
        // {0}" gives index 8, so with "HIGH" the text "Impact: HIGH" is colored from 8 to 12.
        val alignmentStartIndex = title.indexOf("{0}")
        val alignment = AndroidResources.getString(alignmentId)
        val titleWithValue = AndroidResources.getFormattedString(titleId, alignment)
        val styledTitle = SpannableString(titleWithValue).apply {
            setSpan(
                ForegroundColorSpan(color), alignmentStartIndex,
                alignmentStartIndex + alignment.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }

        textView.text = styledTitle
        // The row background must be a RippleDrawable whose background_stroke layer is a
        // GradientDrawable, otherwise these casts throw ClassCastException.
        val background = (backgroundView.background as RippleDrawable)
            .findDrawableByLayerId(R.id.background_stroke) as GradientDrawable
        background.setStroke(strokeWidth, color)
    }

    /**
     * Market data fields are only requested for features enabled in allowedFeatures. The SolvaLix
     * flag adds both the key risks and the alignment fields.
     */
    override fun flags(): IntFlags = super.flags().apply {
        val allowedFeatures = Control.getInstance().allowedFeatures()
        if (allowedFeatures.isSolvaLixWebappEnabled) {
            add(MarketDataField.IMPACT_KEY_RISKS)
            add(MarketDataField.FIN_LENS_ALIGNMENT_BACKGROUND)
        }
        // The Impact dashboard feature adds the two fields that feed the Impact values row.
        if (allowedFeatures.isImpactDashboardEnabled) {
            add(MarketDataField.IMPACT_VALUES_ALIGNMENT)
            add(MarketDataField.IMPACT_VALUE_TYPE)
        }
    }
}

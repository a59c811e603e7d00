/*
 * Shows a contract-details section with close, roll-over and exercise actions for an option whose
 * last trading date is near. onViewCreatedGuarded finds the views and wires the click handlers,
 * and it must run before any click because the handlers read cdData. Each record update through
 * updateUiFromRecord stores the record, parses the calendar days to the last trading date, and
 * from that sets the section's visibility and header text. Each action button disables itself when
 * tapped, and onResumeGuarded re-enables all three, so a tapped button stays inactive until the
 * fragment resumes.
 */
package sab.gt.impact.contractdetails3.sections

import app.client.PlatformBridge2
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import app.config.AppServices

import control.Record

import org.json.JSONException

import portfolio.PositionUtils

import app.activity.contractdetails.ContractDetailsActUtils
import app.activity.contractdetails.ContractDetailsHost
import app.activity.contractdetails.ContractDetailsState
import sab.gt.app.R
import app.shared.activity.base.BaseSubscription
import app.shared.activity.login.LanguageManager
import app.shared.util.BaseUIUtil
import app.shared.util.LinksUtils

import app.flags.IntFlags
import app.flags.MarketDataField

import app.compat.AndroidResources

import text.CoreUtils

class ContractDetailsOptionExerciseFragment : BaseContractDetailsFragment<BaseSubscription>(),
    ContractDetailsHost {
    
    companion object {
        // The section is shown only while the days left till the last trading date don't exceed this value
        private const val DAYS_AMOUNT_TO_SHOW_SECTION = 7
    }

    override fun loggerName(): String = "ContractDetailsOptionExerciseFragment"
    override fun mktDataFlags(): IntFlags = IntFlags(MarketDataField.T10, MarketDataField.T60, MarketDataField.T135)

    /**
     * Starts at Int.MAX_VALUE, so the section stays hidden until a record supplies a day count
     * that parses; a blank value in a later record keeps the previous count.
     */
    var calDaysToLtd: Int? = Int.MAX_VALUE

    private lateinit var cdData: ContractDetailsState

    var sectionHeader: TextView? = null
    var closeItView: View? = null
    var rollItOverView: View? = null
    var exerciseItView: View? = null

    /**
     * Latest record passed to updateUiFromRecord; while it is still null, the close action only
     * logs an error.
     */
    var record: Record? = null

    /**
     * Turns the buttons back on after their click handlers disabled them, so the actions work
     * again when the screen resumes.
     */
    override fun onResumeGuarded() {
        super.onResumeGuarded()
        closeItView?.isEnabled = true
        rollItOverView?.isEnabled = true
        exerciseItView?.isEnabled = true
    }

    @Throws(JSONException::class)
    override fun onViewCreatedGuarded(view: View, savedInstanceState: Bundle?) {
        super.onViewCreatedGuarded(view, savedInstanceState)

        // Must be set before any click handler runs, since the roll-over and exercise actions read
        // it.
        cdData = ContractDetailsState(requireArguments())

        sectionHeader = view.findViewById(R.id.section_header)

        closeItView = view.findViewById<View>(R.id.close_it).apply {
            setOnClickListener {
                // A disabled view ignores further taps, so a second tap does nothing until
                // onResumeGuarded re-enables it.
                closeItView?.isEnabled = false
                val r = record
                if (r != null) {
                    // Uses the record from the latest update rather than the one held in cdData.
                    ContractDetailsActUtils.openOrderTicket(this@ContractDetailsOptionExerciseFragment,
                        r, null, cdData.launchArgs, 'B', true)
                } else {
                    logger().err(".onViewCreatedGuarded can't execute close it action. No data to do it")
                }
            }
        }

        rollItOverView = view.findViewById<View>(R.id.roll_it_over).apply {
            setOnClickListener {
                rollItOverView?.isEnabled = false
                ContractDetailsActUtils.openOptionChain(this@ContractDetailsOptionExerciseFragment,
                    cdData, true, logger())
            }
        }
        exerciseItView = view.findViewById<View>(R.id.exercise_it).apply {
            setOnClickListener {
                exerciseItView?.isEnabled = false
                // If the fragment has no activity, nothing opens and the button stays disabled
                // until the next resume.
                activity?.run {
                    // the option exercise screen for this contract (conid@exchange), as the app's exerciser starts it
                    PlatformBridge2.startOptionExercise(this, cdData.record.conidExchange())
                }
            }
        }

        view.findViewById<View?>(R.id.help_me_decide)?.let {
            LinksUtils.bindFaqLink(it, "options_help_me_decide")
        }

        // Mirrors the image horizontally in right-to-left layouts.
        view.findViewById<ImageView?>(R.id.image)?.run {
            rotationY = if (BaseUIUtil.isRtlLayout()) 180f else 0f
        }
    }

    override fun updateUiFromRecord(record: Record) {
        this.record = record
        rootView()?.run {
            // A string that isn't a number is logged, and the method returns before visibility is
            // touched, so the section keeps its current state; a blank string skips parsing and
            // keeps the old count.
            with(record.calendarDaysToLtd) {
                if (CoreUtils.isNotBlank(this)) {
                    try {
                        this@ContractDetailsOptionExerciseFragment.calDaysToLtd = this!!.toInt()
                    } catch (e: NumberFormatException) {
                        logger().err(".updateUiFromRecord. Can't parse string '$this' to int")
                        return
                    }
                }
            }
            // Visible only for a record with a contract and at most DAYS_AMOUNT_TO_SHOW_SECTION
            // days left: with the limit 7, a count of 7 compares against 8 and shows, a count of 8
            // hides, and the initial Int.MAX_VALUE hides.
            val shouldBeVisible =
                record.hasContract() && (compareValues(calDaysToLtd, DAYS_AMOUNT_TO_SHOW_SECTION + 1) < 0)
            // Visibility changes only when it differs from the wanted state.
            if ((visibility == View.VISIBLE) != shouldBeVisible) BaseUIUtil.setVisibleOrGone(this, shouldBeVisible)
            // Reads the visibility again, so the buttons and header update only while the section
            // is shown.
            if (visibility == View.VISIBLE) {
                // The exercise button appears only when PositionUtils.isExitStrategyAvailable
                // reports true for this record.
                exerciseItView?.let { BaseUIUtil.setVisibleOrGone(it, PositionUtils.isExitStrategyAvailable(record)) }
                sectionHeader?.run {
                    // 0 and 1 get their own today and tomorrow strings; any other count, such as
                    // 5, is bidi-wrapped and put into the in-days string, whose variant depends on
                    // whether the language is English or unsupported.
                    text = when(calDaysToLtd) {
                        0 -> AndroidResources.getString(R.string.OPTION_EXERCISE_CD_SECTION_HEADER_TODAY)
                        1 -> AndroidResources.getString(R.string.OPTION_EXERCISE_CD_SECTION_HEADER_TOMORROW)
                        else -> with(BaseUIUtil.bidiWrapDefault(calDaysToLtd.toString())) {
                            if (LanguageManager.isEnglishOrUnsupported()) {
                                AndroidResources.getFormattedString(R.string.OPTION_EXERCISE_CD_SECTION_HEADER_IN_DAYS, this)
                            } else {
                                AndroidResources.getFormattedString(R.string.OPTION_EXERCISE_CD_SECTION_HEADER_IN_DAYS_NON_ENGLISH, this)
                            }
                        }
                    }
                }
            }
        }
    }

    override fun childNavigation(enabled: Boolean) {
        // Do nothing
    }
}

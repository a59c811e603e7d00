/*
 * Shows a bottom sheet where the user picks one of four filters for option exercise positions, or
 * sets a number of days until expiry. The sheet shares its OptionExerciseFilterViewModel with the
 * parent fragment. onCreate obtains that view model, and then onViewCreated runs renderStatic
 * before renderDynamic, because the state observer writes to the lateinit views that renderStatic
 * binds. User input flows outward only through selectFilter and selectExpiringInDays. The checked
 * radio button and the days panel are set only by the observed state, and a close event from that
 * state dismisses the sheet.
 */
package app.activity.exercise

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.RadioButton
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import app.shared.persistent.UserPersistentStorage
import app.shared.ui.TwsBottomSheetDialogFragment
import control.Control
import res.LayoutIds
import res.ViewIds

class OptionExerciseFilterBottomSheetDialogFragment: TwsBottomSheetDialogFragment() {

  companion object {
    const val TAG = "OptionExerciseFilterBottomSheetDialogFragment"

    /**
     * Same as newInstance with an empty bundle.
     */
    fun create() = newInstance()

    /**
     * The given bundle's entries are copied into a fresh Bundle, so later changes to the caller's
     * bundle do not reach the arguments.
     */
    fun newInstance(bundle: Bundle = Bundle()) = OptionExerciseFilterBottomSheetDialogFragment().apply {
      arguments = Bundle().apply {
        putAll(bundle)
      }
    }
  }

  private lateinit var m_etSelectedExpInDays: EditText
  private lateinit var m_optionFilterDateRangePanel: ViewGroup
  private lateinit var m_rbGroupedByStrategy: RadioButton
  private lateinit var m_rbLongAndShortPositions: RadioButton
  private lateinit var m_rbUpcomingExpAndDiv: RadioButton
  private lateinit var m_rbExpDateRange: RadioButton
  private lateinit var m_viewModel: OptionExerciseFilterViewModel

  private fun renderDynamic() {
    m_viewModel.observeState(viewLifecycleOwner, Observer { model ->
      model.closeFilterBottomSheetEvent?.let {
        dismiss()
        m_viewModel.clearCloseFilterEvent()
      }
      // Each branch checks exactly one radio button and unchecks the other three.
      when(model.selectedOptionFilter) {
        OptionFilter.STRATEGY -> {
          m_rbGroupedByStrategy.isChecked = true
          m_rbLongAndShortPositions.isChecked = false
          m_rbUpcomingExpAndDiv.isChecked = false
          m_rbExpDateRange.isChecked = false
        }
        OptionFilter.LONG_AND_SHORT -> {
          m_rbGroupedByStrategy.isChecked = false
          m_rbLongAndShortPositions.isChecked = true
          m_rbUpcomingExpAndDiv.isChecked = false
          m_rbExpDateRange.isChecked = false
        }
        OptionFilter.UPCOMING_EXP_AND_DIV -> {
          m_rbGroupedByStrategy.isChecked = false
          m_rbLongAndShortPositions.isChecked = false
          m_rbUpcomingExpAndDiv.isChecked = true
          m_rbExpDateRange.isChecked = false
        }
        OptionFilter.EXP_IN_DAYS -> {
          m_rbGroupedByStrategy.isChecked = false
          m_rbLongAndShortPositions.isChecked = false
          m_rbUpcomingExpAndDiv.isChecked = false
          m_rbExpDateRange.isChecked = true

          // The days field is filled from persistent storage rather than from the model; if
          // getInstance returns null, the field keeps its current text.
          UserPersistentStorage.getInstance()?.run {
            m_etSelectedExpInDays.setText(this.optionExerciseExpiringInDays.toString())
          }
        }
        else -> { }
      }

      // The days entry panel is shown only for EXP_IN_DAYS and hidden for every other filter.
      m_optionFilterDateRangePanel.visibility = if(model.selectedOptionFilter == OptionFilter.EXP_IN_DAYS) View.VISIBLE else View.GONE
    })
  }

  private fun renderStatic(view: View) {
    m_etSelectedExpInDays = view.findViewById(ViewIds.selected_exp_in_days)
    m_etSelectedExpInDays.setOnEditorActionListener { _, actionId, _ ->
      if(actionId == EditorInfo.IME_ACTION_DONE) {
        try {
          val introducedNumDays = Integer.parseInt(m_etSelectedExpInDays.text.toString())
          // A number outside 0..99999, such as 120000, is dropped silently, yet the action is
          // still consumed. Text that is empty or not a number is logged and returns false.
          if(introducedNumDays in 0..99999) {
            m_viewModel.selectExpiringInDays(introducedNumDays)
          }
          true
        }
        catch (e: NumberFormatException) {
          logger().err(e)
          false
        }
      }
      else {
        false
      }
    }

    m_optionFilterDateRangePanel = view.findViewById(ViewIds.option_filter_date_range_panel)
    m_rbGroupedByStrategy = view.findViewById(ViewIds.rb_grouped_by_strategy)
    m_rbGroupedByStrategy.setOnClickListener {
      m_viewModel.selectFilter(OptionFilter.STRATEGY)
    }
    // Each row forwards a tap to its radio button's performClick, so both paths run the same
    // selectFilter listener.
    view.findViewById<ViewGroup>(ViewIds.grouped_by_strategy_row).run {
      setOnClickListener {
        m_rbGroupedByStrategy.performClick()
      }
      // The strategy row is hidden when grouping is unsupported, which matches
      // OptionFilter.listAvailable.
      visibility = when(Control.getInstance().cacheManager.isStrategyGroupingSupported()) {
        false -> View.GONE
        true -> View.VISIBLE
      }
    }
    m_rbLongAndShortPositions = view.findViewById(ViewIds.rb_long_and_short_positions)
    m_rbLongAndShortPositions.setOnClickListener {
      m_viewModel.selectFilter(OptionFilter.LONG_AND_SHORT)
    }
    view.findViewById<ViewGroup>(ViewIds.long_and_short_positions_row).run {
      setOnClickListener {
        m_rbLongAndShortPositions.performClick()
      }
    }
    m_rbUpcomingExpAndDiv = view.findViewById(ViewIds.rb_upcoming_exp_and_div)
    m_rbUpcomingExpAndDiv.setOnClickListener {
      m_viewModel.selectFilter(OptionFilter.UPCOMING_EXP_AND_DIV)
    }
    view.findViewById<ViewGroup>(ViewIds.upcoming_exp_and_div_row).run {
      setOnClickListener {
        m_rbUpcomingExpAndDiv.performClick()
      }
    }
    m_rbExpDateRange = view.findViewById(ViewIds.rb_exp_date_range)
    m_rbExpDateRange.setOnClickListener {
      m_viewModel.selectFilter(OptionFilter.EXP_IN_DAYS)
    }
    view.findViewById<ViewGroup>(ViewIds.exp_date_range_row).run {
      setOnClickListener {
        m_rbExpDateRange.performClick()
      }

    }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    // The view model is scoped to the parent fragment, so both share one instance; without a
    // parent it stays uninitialised and the sheet dismisses itself.
    parentFragment?.let {
      m_viewModel = ViewModelProvider(it).get(OptionExerciseFilterViewModel::class.java)
    }
    if (!::m_viewModel.isInitialized) {
      dismiss()
    }
  }

  override fun onCreateViewGuarded(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
    return inflater.inflate(LayoutIds.option_exercise_filter_bottom_sheet, container, false)
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    renderStatic(view)
    // This guard skips observing when onCreate found no view model and dismissed.
    if (::m_viewModel.isInitialized) {
      renderDynamic()
    }
  }
}

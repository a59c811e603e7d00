/*
 * A two-way currency conversion screen: the user types an amount into either the "from" or the
 * "to" field with a custom numeric keyboard, or taps a preset on a horizontal wheel, and the other
 * field is recomputed from the subscription's exchange rates. Text watchers on both inputs call
 * calculateOtherCurrency. It updates the subscription, writes the converted value into the other
 * field, recolors the from input and toggles the preview button. InputFocusListener points the
 * keyboard's and the wheel adapter's InputConnection at whichever field has focus, and wheel taps
 * commit text through that connection, which runs the watchers again. The subscription and both
 * currencies are read from the host activity at attach time, before the view is built.
 */
package sab.gt.impact.converter

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.ExtractedTextRequest
import android.view.inputmethod.InputConnection
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.content.res.AppCompatResources
import androidx.recyclerview.widget.RecyclerView

import app.compat.AndroidResources
import app.currency.CashBalance
import app.currency.ExchangeRateManager
import flags.FlagImageLoader
import ixrivik.IxriVik
import app.activity.base.BaseFragmentActivity
import sab.gt.app.R
import app.shared.activity.base.BaseSubscription
import sab.gt.shared.activity.orders.orderentry.Oe2KeyboardView
import app.shared.ui.SimpleTextWatcher
import app.shared.util.BaseUIUtil

import java.text.NumberFormat
import java.text.ParseException

import text.CoreUtils
import utils.CommonUtils2
import utils.MessageUtils
import utils.NumberUtils

class ImpactConverterFragment : ImpactConverterBaseFragment() {

  private lateinit var m_fromCurrencyFlag: ImageView
  private lateinit var m_fromCurrencyCode: TextView
  private lateinit var m_fromInput: EditText
  private lateinit var m_fromDeleteAmount: View
  private lateinit var m_fromAvailableAmount: TextView
  private lateinit var m_fromInputTextWatcher: TextWatcher
  private lateinit var m_validFromInputColor: ColorStateList

  /**
   * Kept as a raw color int, while the valid color is a ColorStateList; decorateFromInput passes
   * each to the matching setTextColor overload.
   */
  private var m_invalidFromInputColor: Int = 0

  private lateinit var m_exchangeRate: TextView

  private lateinit var m_toCurrencyFlag: ImageView
  private lateinit var m_toCurrencyCode: TextView
  private lateinit var m_toInput: EditText
  private lateinit var m_toDeleteAmount: View
  private lateinit var m_toInputTextWatcher: TextWatcher

  private lateinit var m_keyboardSlider: RecyclerView

  private lateinit var m_previewConversion: Button
  private lateinit var m_keyBoard: Oe2KeyboardView

  private lateinit var m_amountSelectorAdapter: AmountSelectorAdapter

  /**
   * Null unless the host is an ImpactCurrencyConverterActivity, and cleared in onDetach; every use
   * goes through ?., so without it no conversion, preview or rate text happens.
   */
  private var m_subscription: ImpactCurrencyConverterSubscription? = null

  private var m_fromCurrency: CashBalance? = null
  private var m_toCurrency: CashBalance? = null

  /**
   * Returns the shared empty subscription; the data comes from the activity's subscription taken
   * in onAttachGuarded instead.
   */
  override fun createSubscription(key: BaseSubscription.SubscriptionKey, vararg extraData: Any?): BaseSubscription {
    return BaseSubscription.NULL_SUBSCRIPTION
  }

  /**
   * Any other host leaves m_subscription and both currencies null.
   */
  override fun onAttachGuarded(context: Context) {
    if (baseActivity is ImpactCurrencyConverterActivity) {
      val activity = baseActivity as ImpactCurrencyConverterActivity
      m_subscription = activity.subscription
      m_fromCurrency = m_subscription?.fromCurrency()
      m_toCurrency = m_subscription?.toCurrency()
      activity.setTitle("")
    }
  }

  override fun onCreateGuarded(savedInstance: Bundle?) { }

  override fun onCreateViewGuarded(inflater: LayoutInflater, container: ViewGroup?, savedInstance: Bundle?): View {
    return inflater.inflate(R.layout.impact_converter_fragment, container, false)
  }

  override fun onDestroyViewGuarded() {
    // Pairs with addListener in onViewCreatedGuarded, so finished flag downloads stop calling
    // setFlags once the views are gone.
    FlagImageLoader.getInstance().removeListener(m_imageDownloadCallback)
    super.onDestroyViewGuarded()
  }

  override fun onDetach() {
    super.onDetach()
    m_subscription = null
  }

  override fun onResumeGuarded() {
    super.onResumeGuarded()
    // Turns on committing, which starts false in the adapter, so onAmountChanged begins moving the
    // wheel selection to match typed amounts.
    m_amountSelectorAdapter.setCommitting(true)
  }

  override fun onSaveInstanceGuarded(outState: Bundle) {
    super.onSaveInstanceGuarded(outState)
    // Only the wheel selection is saved here; onViewStateRestored puts it back under the same key.
    outState.putInt(SAVED_STATE_SELECTED_POSITION, m_amountSelectorAdapter.selectedPosition)
  }

  override fun onStart() {
    super.onStart()
    // Watchers are attached only between onStart and onStop, so setText calls made in
    // onViewCreatedGuarded, such as the initial "0", run no conversion.
    m_fromInput.addTextChangedListener(m_fromInputTextWatcher)
    m_toInput.addTextChangedListener(m_toInputTextWatcher)
  }

  override fun onStop() {
    super.onStop()
    m_fromInput.removeTextChangedListener(m_fromInputTextWatcher)
    m_toInput.removeTextChangedListener(m_toInputTextWatcher)
  }

  override fun onViewCreatedGuarded(view: View, savedInstance: Bundle?) {
    m_fromCurrencyFlag = view.findViewById(R.id.from_currency_flag)
    m_fromCurrencyCode = view.findViewById(R.id.from_currency_code)
    m_fromInput = view.findViewById(R.id.from_input)
    m_fromAvailableAmount = view.findViewById(R.id.from_available_amount)
    m_fromDeleteAmount = view.findViewById(R.id.delete_from)
    m_exchangeRate = view.findViewById(R.id.exchange_rate)
    m_toCurrencyFlag = view.findViewById(R.id.to_currency_flag)
    m_toCurrencyCode = view.findViewById(R.id.to_currency_code)
    m_toInput = view.findViewById(R.id.to_input)
    m_toDeleteAmount = view.findViewById(R.id.delete_to)

    m_keyBoard = view.findViewById(R.id.keyboard)
    m_keyBoard.setInputType(InputType.TYPE_CLASS_NUMBER)

    m_amountSelectorAdapter = AmountSelectorAdapter()

    m_keyboardSlider = view.findViewById(R.id.layout_wheel_holder)
    m_keyboardSlider.adapter = m_amountSelectorAdapter

    m_previewConversion = view.findViewById(R.id.preview_conversion)
    // Both fields are parsed into the subscription before validation; a parse failure is logged
    // and the click does nothing more. validationError() then chooses between the preview sheet
    // and the error sheet.
    m_previewConversion.setOnClickListener {
      m_subscription?.let {
        try {
          it.setPreviewFromAmount(getNumberFormat().parse(m_fromInput.text.toString()).toDouble())
          it.setPreviewToAmount(getNumberFormat().parse(m_toInput.text.toString()).toDouble())
        } catch (e: ParseException) {
          MessageUtils.logException(e)
          return@setOnClickListener
        }

        if (it.validationError() == null) {
          val dialog = ImpactConverterPreviewBottomSheetDialog.newInstance()
          dialog.show(childFragmentManager, ImpactConverterPreviewBottomSheetDialog::class.java.canonicalName)
        } else {
          val errorModal = ImpactCurrencyConverterAlertBottomSheetDialog.newInstance()
          errorModal.show(childFragmentManager, "")
        }
      }
    }

    // Resets the wheel to its first amount item (position PERCENT_OFFSET with percents shown, else
    // 0). Writing "0" then runs the watcher, which converts 0 into the other field.
    m_fromDeleteAmount.setOnClickListener {
      m_amountSelectorAdapter.resetSelection()
      m_fromInput.setText("0")
    }

    m_toDeleteAmount.setOnClickListener {
      m_amountSelectorAdapter.resetSelection()
      m_toInput.setText("0")
    }

    m_validFromInputColor = AppCompatResources.getColorStateList(m_fromInput.context, R.color.impact_fg_strong_selector)
    m_invalidFromInputColor = BaseUIUtil.getThemeColor(m_fromInput.context, R.attr.impact_negative)

    // The system soft keyboard is suppressed; Oe2KeyboardView types through the InputConnection
    // set in InputFocusListener.
    m_fromInput.showSoftInputOnFocus = false
    m_fromInput.setSelectAllOnFocus(true)
    m_fromInput.onFocusChangeListener = InputFocusListener(m_keyBoard, m_fromDeleteAmount, m_amountSelectorAdapter)
    m_fromInputTextWatcher = object : SimpleTextWatcher() {
      override fun afterTextChanged(s: Editable) {
        try {
          // Empty text counts as 0.0; a parse error is logged and the other field keeps its old
          // value.
          val value = if (s.isEmpty()) 0.0 else getNumberFormat().parse(s.toString())
          calculateOtherCurrency(m_fromInput, value.toDouble())
        } catch (e: Exception) {
          MessageUtils.logException(e)
        }
      }
    }

    m_toInput.showSoftInputOnFocus = false
    m_toInput.setSelectAllOnFocus(true)
    m_toInput.onFocusChangeListener = InputFocusListener(m_keyBoard, m_toDeleteAmount, m_amountSelectorAdapter)
    m_toInputTextWatcher = object : SimpleTextWatcher() {
      override fun afterTextChanged(s: Editable) {
        try {
          val value = if (s.isEmpty()) 0.0 else getNumberFormat().parse(s.toString())
          calculateOtherCurrency(m_toInput, value.toDouble())
        } catch (e: Exception) {
          MessageUtils.logException(e)
        }
      }
    }

    // Only a fresh creation zeroes both fields and focuses the from field; that focus runs
    // InputFocusListener, which attaches the keyboard to it.
    if (savedInstance == null) {
      m_fromInput.setText("0")
      m_toInput.setText("0")
      m_fromInput.requestFocus()
    }

    m_fromCurrencyCode.text = m_fromCurrency?.symbol
    m_fromAvailableAmount.text = AndroidResources.getFormattedString(
      R.string.AVAILABLE_CURRENCY_, BaseUIUtil.bidiWrapDefault("~${getNumberFormat().format(m_fromCurrency?.amount)} ${m_fromCurrency?.symbol}")
    )
    m_toCurrencyCode.text = m_toCurrency?.symbol
    m_previewConversion.text = AndroidResources.getFormattedString(R.string.CONVERSION_PREVIEW_2, m_fromCurrency?.symbol, m_toCurrency?.symbol)

    refreshData()

    // Sets both the percent presets and the wheel length, e.g. 1,250 gives 4 + 12 + 1 = 17 items.
    m_amountSelectorAdapter.maxAmount = m_fromCurrency?.amount ?: 0.0

    decoratePreviewButton()

    // Each loader callback re-runs setFlags, so a flag that was not loaded on the first call
    // appears once it is fetched.
    FlagImageLoader.getInstance().addListener(m_imageDownloadCallback)

    m_fromCurrency?.symbol?.let {
      FlagImageLoader.getInstance().preload(FlagImageLoader.toImageFileName(it))
    }
    m_toCurrency?.symbol?.let {
      FlagImageLoader.getInstance().preload(FlagImageLoader.toImageFileName(it))
    }

    setFlags()
  }

  override fun onViewStateRestored(savedInstance: Bundle?) {
    super.onViewStateRestored(savedInstance)
    savedInstance?.let {
      m_amountSelectorAdapter.selectedPosition = savedInstance.getInt(SAVED_STATE_SELECTED_POSITION)
    }
  }

  override fun onViewStateRestoredGuarded(savedInstance: Bundle?) {
    super.onViewStateRestoredGuarded(savedInstance)
    decorateFromInput()
  }

  /**
   * The update is posted with runOnUiThread, so the TextView is changed on the main thread
   * whichever thread calls this; with no rates the old text stays.
   */
  override fun refreshData() {
    activity?.runOnUiThread {
      m_subscription?.exchangeRates()?.let {
        // The rate is looked up for the from currency only, and the text reads as one from-unit
        // against that many to-units.
        val exchangeRate = ExchangeRateManager.INSTANCE.getRate(it, m_fromCurrency)
        m_exchangeRate.text = BaseUIUtil.bidiWrapDefault("1 ${m_fromCurrency?.symbol} ~ ${NumberUtils.preciseFormat.format(exchangeRate)} ${m_toCurrency?.symbol}")
      }
    }
  }

  override fun title(): String {
    return ""
  }

  override fun toolbarBehavior(): BaseFragmentActivity.ToolbarBehavior {
    return BaseFragmentActivity.ToolbarBehavior.NONE
  }

  override fun type(): ImpactConverterBaseFragment.Type {
    return ImpactConverterBaseFragment.Type.CONVERT
  }

  /**
   * The wheel hears of every amount, whichever field changed. The other field's watcher is
   * detached around its setText, so the written value is not converted back, which would loop and
   * overwrite what the user typed.
   */
  private fun calculateOtherCurrency(source: EditText, amount: Double) {
    m_amountSelectorAdapter.onAmountChanged(amount)
    when (source) {
      m_fromInput -> {
        m_subscription?.onFromAmountChanged(amount)
        m_toInput.removeTextChangedListener(m_toInputTextWatcher)
        m_toInput.setText(getNumberFormat().format(m_subscription?.exchangeRates()?.convert(amount, m_fromCurrency)).toString())
        m_toInput.addTextChangedListener(m_toInputTextWatcher)
      }

      m_toInput -> {
        m_subscription?.onToAmountChanged(amount)
        m_fromInput.removeTextChangedListener(m_fromInputTextWatcher)
        m_fromInput.setText(getNumberFormat().format(m_subscription?.exchangeRates()?.convert(amount, m_toCurrency)).toString())
        m_fromInput.addTextChangedListener(m_fromInputTextWatcher)
      }
    }

    decoratePreviewButton()
    decorateFromInput()
  }

  private fun decorateFromInput() {
    // Empty counts as 0; otherwise the amount is truncated to Int, so 100.9 is compared as 100. A
    // parse exception is not caught here and goes to the caller.
    val value = m_fromInput.text.isEmpty().takeIf { it }?.let { 0 } ?: getNumberFormat().parse(m_fromInput.text.toString()).toInt()
    m_fromCurrency?.let {
      // An amount above the available balance turns the input and the available label to the
      // negative color; with no from currency the valid color is always used.
      if (value > it.amount) {
        m_fromAvailableAmount.setTextColor(m_invalidFromInputColor)
        m_fromInput.setTextColor(m_invalidFromInputColor)
        return
      }
    }
    m_fromAvailableAmount.setTextColor(m_validFromInputColor)
    m_fromInput.setTextColor(m_validFromInputColor)
  }

  private fun decoratePreviewButton() {
    m_subscription?.let {
      // Enabled when at least one of the subscription's two amounts gets false from
      // MessageUtils.isNullOrZeroOrMax.
      m_previewConversion.isEnabled = !MessageUtils.isNullOrZeroOrMax(it.fromAmount) || !MessageUtils.isNullOrZeroOrMax(it.toAmount)
    }
  }

  /**
   * Created with the fragment, so it exists before onViewCreatedGuarded registers it and
   * onDestroyViewGuarded removes the same instance.
   */
  private val m_imageDownloadCallback =  IxriVik.LoaderListener { _, _ -> setFlags() }

  private fun setFlags() {
    m_fromCurrency?.symbol?.let {
      FlagImageLoader.getInstance().getImage(FlagImageLoader.toImageFileName(it), m_fromCurrencyFlag.hashCode()) { bitmap ->
        m_fromCurrencyFlag.setImageBitmap(bitmap)
      }
    }

    m_toCurrency?.symbol?.let {
      FlagImageLoader.getInstance().getImage(FlagImageLoader.toImageFileName(it), m_toCurrencyFlag.hashCode()) { bitmap ->
        m_toCurrencyFlag.setImageBitmap(bitmap)
      }
    }
  }

  /**
   * Feeds the amount wheel. With percents shown, positions 0 to 3 are 100%, 75%, 50% and 25% of
   * maxAmount and position p from 4 up is (p - 4) * 100. Without percents every position p is p *
   * 100. A selectedPosition of -1 means no item is highlighted.
   */
  class AmountSelectorAdapter : RecyclerView.Adapter<AmountSelectorAdapter.WheelViewHolder>() {
    var selectedPosition: Int = DEFAULT_SELECTED_ITEM

    /**
     * While committing, the selection shifts by PERCENT_OFFSET so it keeps pointing at the same
     * amount, e.g. position 7 (300) becomes 3 (still 300) when percents are hidden.
     */
    var showPercents: Boolean = true
      set(showPercent) {
        val oldValue = field
        if (oldValue == showPercent) {
          return
        }

        field = showPercent
        if (showPercent) {
          if (committing) {
            selectedPosition = if (selectedPosition != -1) { selectedPosition + PERCENT_OFFSET } else { -1 }
          }
          notifyItemRangeInserted(0, PERCENT_OFFSET)
        } else {
          if (committing) {
            selectedPosition = if (selectedPosition != -1) { selectedPosition - PERCENT_OFFSET } else { -1 }
          }
          notifyItemRangeRemoved(0, PERCENT_OFFSET)
        }
      }

    var maxAmount: Double = 0.0
      set(maxAmount) {
        field = maxAmount
      }

    /**
     * False while applyPosition writes through the input connection, so the onAmountChanged call
     * caused by that text does not replace the tapped position. A percent amount such as 750 would
     * otherwise clear it to -1.
     */
    private var committing: Boolean = false

    var inputConnection: InputConnection? = null

    // While percents are shown, the first PERCENT_OFFSET positions are fractions of the max amount,
    // the rest are multiples of 100; the amount replaces the text of the focused input.
    private fun applyPosition(position: Int) {
      // For example, with percents and maxAmount 1,000, position 1 gives 750 and position 6 gives
      // 200.
      val amount = if (showPercents) {
        when (position) {
          in 0 until PERCENT_OFFSET -> {
            when (position) {
              0 -> maxAmount
              1 -> maxAmount.times(0.75)
              2 -> maxAmount.times(0.5)
              3 -> maxAmount.times(0.25)
              else -> throw IllegalArgumentException()
            }
          }

          else -> (position - PERCENT_OFFSET) * 100
        }
      } else position * 100

      committing = false

      inputConnection?.let {
        val request = ExtractedTextRequest()
        val extractedText = it.getExtractedText(request, 0)
        // Deletes the whole current text around the cursor first, so the committed amount replaces
        // the field instead of being inserted into it.
        it.deleteSurroundingText(extractedText.text.length, extractedText.text.length)
        // The amount is truncated to Int, so 25% of 1,250 (312.5) is committed as 312.
        it.commitText(getNumberFormat().format(amount.toInt()), 1)
      }

      committing = true
      val oldSelectedPosition = selectedPosition
      selectedPosition = position
      if (oldSelectedPosition != -1) {
        notifyItemChanged(oldSelectedPosition)
      }
      notifyItemChanged(selectedPosition)
    }

    /**
     * Moves the highlight to the 0 amount item and redraws both the new item and, if any, the old
     * one.
     */
    fun resetSelection() {
      val oldSelectedPosition = selectedPosition
      selectedPosition = if (showPercents) PERCENT_OFFSET else 0
      notifyItemChanged(selectedPosition)
      if (oldSelectedPosition != -1) {
        notifyItemChanged(oldSelectedPosition)
      }
    }

    /**
     * Maps a typed amount back to a wheel item. Only exact multiples of 100 select one: 300 gives
     * position 7 with percents or 3 without, and 350 gives -1. Percent items are never chosen this
     * way.
     */
    fun onAmountChanged(newAmount: Double) {
      if (!committing) {
        return
      }
      val oldSelectedPosition = selectedPosition
      val newAmountInt = newAmount.toInt()
      selectedPosition = if (newAmountInt % 100 == 0) {
        newAmountInt / 100 + (if (showPercents) PERCENT_OFFSET else 0)
      } else {
        -1
      }
      if (oldSelectedPosition != -1) {
        notifyItemChanged(oldSelectedPosition)
      }
      if (selectedPosition != -1) {
        notifyItemChanged(selectedPosition)
      }
    }

    fun setCommitting(committing: Boolean) {
      this.committing = committing
    }

    private fun bindItem(holder: WheelViewHolder, position: Int) {
      // Percent items get their position (0 to 3) as the value, and PercentWheelViewHolder turns
      // it into a label.
      val value = if (showPercents) {
        when (position) {
          in 0 until PERCENT_OFFSET -> position
          else -> (position - PERCENT_OFFSET) * 100
        }
      } else position * 100
      holder.bindValue(value, position == selectedPosition)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): WheelViewHolder {
      return when (viewType) {
        0 -> {
          AmountWheelViewHolder(parent, this)
        }
        1 -> {
          PercentWheelViewHolder(parent, this)
        }
        else -> {
          throw IllegalArgumentException("View type $viewType does not exist.")
        }
      }
    }

    override fun onBindViewHolder(holder: WheelViewHolder, position: Int) {
      bindItem(holder, position)
    }

    /**
     * In percent mode the count is 4 percent items plus the amounts from 0 up to maxAmount rounded
     * down to 100, e.g. 250 gives 4 + 2 + 1 = 7. Otherwise Int.MAX_VALUE makes the wheel
     * effectively endless.
     */
    override fun getItemCount(): Int {
      return if (showPercents) {
        ((maxAmount / 100).toInt()) + (PERCENT_OFFSET + 1)
      } else {
        Int.MAX_VALUE
      }
    }

    /**
     * Type 1 builds PercentWheelViewHolder and type 0 builds AmountWheelViewHolder in
     * onCreateViewHolder, so the two must stay in step.
     */
    override fun getItemViewType(position: Int): Int {
      return if (showPercents && position in 0 until PERCENT_OFFSET) {
        1
      } else {
        0
      }
    }

    companion object {
      /**
       * Equals PERCENT_OFFSET, so by default the 0 amount item is selected when percents are
       * shown.
       */
      const val DEFAULT_SELECTED_ITEM = 4
      const val PERCENT_OFFSET = 4
    }

    abstract class WheelViewHolder(parent: ViewGroup, val m_adapter: AmountSelectorAdapter) : RecyclerView.ViewHolder(
      CommonUtils2.inflate(parent, R.layout.order_entry_spinner_item_new, false)) {

      val textView: TextView = itemView.findViewById(R.id.text1)
      val selectedBackground: Drawable? = AppCompatResources.getDrawable(parent.context, R.drawable.impact_wheel_selected_item_shape)

      init {
        textView.setOnClickListener {
          // Taps while the holder has no adapter position (NO_POSITION) are ignored.
          with(bindingAdapterPosition) {
            if (this != RecyclerView.NO_POSITION) {
              m_adapter.applyPosition(this)
            }
          }
        }
      }

      open fun bindValue(value: Int, isSelected: Boolean) {
        // Only the highlight is set here; each subclass sets the text.
        textView.background = if (isSelected) { selectedBackground } else { null }
      }
    }

    class PercentWheelViewHolder(parent: ViewGroup, adapter: AmountSelectorAdapter) : WheelViewHolder(parent, adapter) {
      override fun bindValue(value: Int, isSelected: Boolean) {
        super.bindValue(value, isSelected)
        textView.text = when (value) {
          0 -> "100%"
          1 -> "75%"
          2 -> "50%"
          3 -> "25%"
          else -> throw IllegalArgumentException()
        }
      }
    }

    class AmountWheelViewHolder(parent: ViewGroup, adapter: AmountSelectorAdapter) : WheelViewHolder(parent, adapter) {
      override fun bindValue(value: Int, isSelected: Boolean) {
        super.bindValue(value, isSelected)
        textView.text = getNumberFormat().format(value)
      }
    }
  }

  /**
   * Attached to both inputs. It shows the focused field's delete button, shows percent items only
   * for the from field, and points the keyboard and the wheel at the focused field's connection.
   */
  class InputFocusListener(private val m_keyBoard: Oe2KeyboardView, private val m_deleteInput: View, private val m_wheelViewController: AmountSelectorAdapter) : View.OnFocusChangeListener {
    override fun onFocusChange(v: View, hasFocus: Boolean) {
      m_deleteInput.visibility = if (hasFocus) View.VISIBLE else View.GONE
      m_wheelViewController.showPercents = hasFocus && v.id == R.id.from_input
      // Rebinds every item after the setter's own range notification, so labels and the highlight
      // match the new mode.
      m_wheelViewController.notifyDataSetChanged()

      with(v as EditText) {
        val amount = text.toString().trim()

        // A blank field is refilled with "0" on both gaining and losing focus; with the watchers
        // attached, this converts 0 into the other field.
        if (CoreUtils.isEmpty(amount)) {
          setText("0")
        }

        if (hasFocus) {
          // Each focus gain creates a new InputConnection to this EditText for the custom
          // keyboard.
          m_keyBoard.inputConnection = onCreateInputConnection(EditorInfo())

          // Parses the text read before the "0" refill, so a blank field fails to parse, is
          // logged, and counts as 0.
          val amountAsDouble = try {
            getNumberFormat().parse(amount).toDouble()
          } catch (e: ParseException) {
            MessageUtils.logError("Impact converter focus change - number is unparseable, select 0")
            0
          }

          m_wheelViewController.onAmountChanged(amountAsDouble.toDouble())
        } else {
          m_keyBoard.inputConnection = null
        }
      }

      // The wheel shares the keyboard's connection, which is null after focus is lost;
      // applyPosition then changes only the highlight and writes no text.
      m_wheelViewController.inputConnection = m_keyBoard.inputConnection
    }
  }

  companion object {
    private const val SAVED_STATE_SELECTED_POSITION = "SAVED_STATE_SELECTED_POSITION"

    /**
     * Every parse and format in this file, in both directions, uses this one NumberUtils format.
     */
    fun getNumberFormat(): NumberFormat = NumberUtils.amountFormat
  }
}

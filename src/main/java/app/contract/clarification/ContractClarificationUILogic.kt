package app.contract.clarification

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import clarification.ClarificationCache
import app.contract2.ContractDescriptor
import control.SecurityEventType
import crypto.ContractClarificationOrigin
import orders.OrderType
import orders.TimeInForce
import res.LayoutIds
import res.ViewIds
import app.shared.util.BaseUIUtil
import text.CoreUtils
import utils.BaseLogger
import utils.CommonUtils2

/**
 * UI component which retrieves the display text for a given clarification type and
 * displays the clarification text when it becomes available.
 * Listeners are available for notification when the component becomes visible/hidden
 * or when the clarification value is assigned
 */
class ContractClarificationUILogic @JvmOverloads constructor(
  contentView: View,
  containerId: Int,
  compactPadding: Boolean = false,
  clickable: Boolean = true,
  valueChangedListener: ValueChangedListener? = null,
  inflateHint: Boolean = false
) {
  var listener: VisibilityListener? = null
  var origin: ContractClarificationOrigin? = null
  var side: SecurityEventType = SecurityEventType.UNKNOWN
  var context: OrderType? = null
  var details: ContractDescriptor? = null
  var extraData: TimeInForce? = null

  private val clickEnabled = clickable
  private val pendingTypes: ArrayList<String> = ArrayList()
  private val shownTypes: ArrayList<String> = ArrayList()
  private val logger = BaseLogger("ContractClarificationUILogic@" + hashCode())
  private val clarificationCallback: ClarificationCache.ClarificationSubscriber
  /**
   * Passing -1 selects the default clarification_container id instead of containerId.
   */
  private val container: ViewGroup? = if (containerId == -1)
    contentView.findViewById(ViewIds.clarification_container)
  else
    contentView.findViewById(containerId)

  init {
    container?.visibility = View.GONE
    if (compactPadding) {
      container?.setPadding(0, 0, 0, 0)
    }
    val clarificationLabel = container?.findViewById<TextView>(ViewIds.clarification_text)
    val ctaLabel = container?.findViewById<View>(ViewIds.clarification_cta)
    clarificationCallback = object : ClarificationCache.ClarificationSubscriber() {
      override fun onClarified(clarificationType: String, text: String?, fromCache: Boolean) {
        logger.debug(
          "ClarificationListener.onClarification type:" + clarificationType +
            " text present:" + CoreUtils.isNotBlank(text) +
            " fromCache:" + fromCache +
            " clarificationLabel present:" + (clarificationLabel != null) +
            " container present:" + (container != null) +
            " type is known:" + shownTypes.contains(clarificationType)
        )

        // Two modes. If the container has its own clarification_text label, that single label is
        // updated in place. Otherwise each clarification type inflates its own item and appends
        // it.
        if (clarificationLabel == null && container != null) {
          // Blank text adds nothing. A type already in shownTypes is not added again, so repeated
          // callbacks do not duplicate rows.
          if (CoreUtils.isNotBlank(text) && !shownTypes.contains(clarificationType)) {
            shownTypes.add(clarificationType)
            container.visibility = View.VISIBLE
            val clarificationContainer = LayoutInflater.from(container.context).inflate(LayoutIds.clarification_item, container, false)
            val clarificationLabel = clarificationContainer.findViewById<TextView>(ViewIds.clarification_text)
            if (clarificationLabel != null) {
              clarificationLabel.setText(BaseUIUtil.htmlToSpanned(text), TextView.BufferType.SPANNABLE)
            }
            val ctaLabel = clarificationContainer.findViewById<View>(ViewIds.clarification_cta)
            if (ctaLabel != null) {
              ctaLabel.setOnClickListener(createClickListener(clarificationType))
              // Each inflated row gets its own click handler tied to its type. The button is
              // hidden when the component was built non-clickable.
              ctaLabel.visibility = if (!clickEnabled) View.GONE else View.VISIBLE
            }
            container.addView(clarificationContainer)

            if (inflateHint) {
              // With inflateHint, a hint layout is appended after every new item, not once per
              // container.
              CommonUtils2.inflateInto(container, LayoutIds.clarification_hint, true)
            }
          }
        } else {
          updateText(text, clarificationLabel)
        }

        // Called on every callback, including blank or null text and cached results.
        valueChangedListener?.onClarificationValueChanged(text)

        // Results served from the cache do not notify the visibility listener. hidden is true when
        // text is empty.
        if (!fromCache) {
          listener?.onVisibilityChanged(CoreUtils.isEmpty(text))
        }
      }
    }

    // This applies only when the container already has a clarification_cta view. It is bound to
    // the first pending type when it is clicked.
    ctaLabel?.apply {
      if (clickEnabled) {
        setOnClickListener { view -> pendingTypes.firstOrNull()?.let { onClarificationClick(it, view) } }
      } else {
        visibility = View.GONE
      }
    }
  }

  fun show(clarificationType: String, origin: ContractClarificationOrigin) {
    showClarification(clarificationType, origin)
  }

  fun showClarification(clarificationType: String,
                        origin: ContractClarificationOrigin,
                        side: SecurityEventType = SecurityEventType.UNKNOWN,
                        context: OrderType? = null,
                        details: ContractDescriptor? = null,
                        extraData: TimeInForce? = null) {
    // pendingTypes grows with each request. The fields below are overwritten, so later clicks and
    // unregisters use the values from the most recent call.
    pendingTypes.add(clarificationType)
    this.origin = origin
    this.side = side
    this.context = context
    this.details = details
    this.extraData = extraData
    ClarificationCache.getInstance().requestClarification(clarificationType,
      origin,
      side,
      context,
      details,
      extraData,
      clarificationCallback)
  }

  fun showClarifications(clarificationTypes: List<String?>,
                         origin: ContractClarificationOrigin) {
    // Null entries are skipped. All types share the same origin and default side and context.
    for (clarificationType in clarificationTypes) {
      if (clarificationType != null) {
        showClarification(clarificationType, origin)
      }
    }
  }

  /**
   * This does nothing while origin is null, and pendingTypes is then kept. Otherwise it
   * unregisters the callback for every pending type using the current side and details, then
   * empties the list.
   */
  fun retryPending() {
    origin?.let {
      for (type in pendingTypes) {
        ClarificationCache.getInstance().unregister(type, it, side, details, clarificationCallback)
      }
      pendingTypes.clear()
    }
  }

  /**
   * Resetting shownTypes lets the same types be inflated again after the views are removed.
   */
  fun clear() {
    hide()
    container?.removeAllViews()
    shownTypes.clear()
  }

  fun hide() {
    container?.visibility = View.GONE
  }

  /**
   * Blank or null text hides the whole container rather than showing an empty label.
   */
  fun updateText(text: String?, clarificationLabel: TextView?) {
    if (CoreUtils.isNotBlank(text)) {
      container?.visibility = View.VISIBLE
      clarificationLabel?.setText(BaseUIUtil.htmlToSpanned(text), TextView.BufferType.SPANNABLE)
    } else {
      container?.visibility = View.GONE
    }
  }

  fun createClickListener(clarificationType: String): View.OnClickListener {
    return View.OnClickListener { view -> onClarificationClick(clarificationType, view) }
  }

  /**
   * This does nothing when origin is null. Otherwise it marks the type complete, hides the
   * container and reports hidden as true.
   */
  private fun onClarificationClick(clarificationType: String, view: View) {
    origin?.let {
      // mark as complete in the cache
      ClarificationCache.getInstance().markComplete(clarificationType, it, side, details)

      // set as invisible
      container?.visibility = View.GONE
      listener?.onVisibilityChanged(true)
    }
  }

  /**
   * Represents a class which can notify consumers when the visibility of a clarification
   * container changes.
   */
  interface VisibilityListener {
    /**
     * Callback for when the container of the clarification item either becomes hidden or visible
     * @param hidden Whether the item container is currently hidden
     */
    fun onVisibilityChanged(hidden: Boolean)
  }

  /**
   * Represents a class which can notify consumers that the value of the clarification text
   * has changed
   */
  interface ValueChangedListener {
    /**
     * Callback for when the value of the clarification text is assigned/changed
     * @param text The text for the clarification
     */
    fun onClarificationValueChanged(text: String?)
  }
}

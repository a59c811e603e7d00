/*
 * Bottom-sheet dialog that shows the configuration menu items supplied by a ConfigMenuProvider. On
 * construction it inflates its layout, routes cancellation back to the provider and calls
 * populateItems. populateItems takes the provider's current item list, appends report-problem,
 * debug hot-key and feedback entries when their conditions hold, and hands the list to
 * renderItems, which rebuilds the views. As the ConfigMenuCallback, the dialog stores per-title
 * visibility in onMenuItemsChanged and rebuilds; onMenuDismissed also rebuilds, so the stored
 * visibilities filter every later render.
 */
package app.pageconfig

import android.app.Activity
import android.content.DialogInterface
import android.util.Pair
import android.view.ViewGroup
import app.compat.AndroidResources
import control.AllowedFeatures
import app.activity.base.DebugMenu
import app.activity.base.FeedbackCapable
import sab.gt.app.R
import sab.gt.shared.activity.configmenu.ConfigMenuCallback
import sab.gt.shared.activity.configmenu.ConfigMenuProvider
import sab.gt.shared.activity.configmenu.PageConfigContext
import sab.gt.shared.activity.configmenu.PageConfigContext.PageConfigType
import app.shared.log.Uploader
import app.shared.persistent.AppConfig
import app.shared.ui.WrappingBottomSheetDialog
import app.shared.util.BaseUIUtil
import app.shared.util.ThemeUtils
import text.CoreUtils
import utils.DebugSettings
import utils.MessageUtils

class PageConfigDialog(
  private val activity: Activity,
  private val pageConfigurable: ConfigMenuProvider,
  useDarkStyle: Boolean
) : WrappingBottomSheetDialog(activity, resolveTheme(activity, useDarkStyle)),
  ConfigMenuCallback
{
  private val contentContainer: ViewGroup
  // Visibility per item title, kept across rebuilds; titles with no entry render as visible.
  private val visibilityByTitle = HashMap<String?, Boolean>()

  // contentContainer must be inflated and set before populateItems runs, because renderItems looks
  // up its item container inside it.
  init {
    setOwnerActivity(activity)
    contentContainer = layoutInflater.inflate(
      R.layout.page_config_menu_bottom_sheet,
      null
    ) as ViewGroup
    setContentView(contentContainer)
    setOnCancelListener { dialog -> onCancelled(this, dialog) }
    populateItems()
  }

  // Adds at most one feedback entry; if the list already holds any FEEDBACK item it returns, so
  // repeated rebuilds over the same list don't stack copies.
  private fun addFeedbackItem(itemsList: MutableList<PageConfigContext>) {
    for (item in itemsList) {
      if (item.type() === PageConfigType.FEEDBACK) {
        return
      }
    }
    val feedbackItem = PageConfigContext(
      null,
      PageConfigType.FEEDBACK,
      null,
      null,
      true,
      "Feedback",
      null
    )
    itemsList.add(feedbackItem)
  }

  private fun populateItems() {
    val list = pageConfigurable.configItemsList()
    // addReportProblemItem skips the add when an item with the same title, ignoring case, is
    // already present.
    if (AppConfig.instance.allowReportProblem()) {
      addReportProblemItem(activity, list)
    }
    // The debug hot-key entry needs all four conditions: internal build, debug enabled,
    // report-problem allowed, and no existing item with that title ignoring case.
    if (AllowedFeatures.isInternalBuild() && DebugSettings
        .getInstance().isDebugEnabled() && AppConfig.instance.allowReportProblem()
        && list.none { MessageUtils.equalsIgnoreCaseSafe(it.title(), AndroidResources.getString(R.string.INVOKE_DEBUG_KEY)) }
    ) {
      val runnable = Runnable { launchPrivateHotKey(this@PageConfigDialog) }
      list.add(
        PageConfigContext(
          AndroidResources.getString(R.string.INVOKE_DEBUG_KEY),
          PageConfigType.ACTION,
          runnable,
          null,
          "InvokeDebugHotKey"
        )
      )
    }
    // Feedback is only added outside internal builds, and only when the activity is an
    // FeedbackCapable that allows it.
    if (!AllowedFeatures.isInternalBuild()) {
      val canAddFeedbackData = if (activity is FeedbackCapable) activity.allowFeedback() else false
      if (canAddFeedbackData) {
        addFeedbackItem(list)
      }
    }
    renderItems(contentContainer, list)
  }

  private fun renderItems(
    layoutContainer: ViewGroup,
    configItems: MutableList<PageConfigContext>
  ) {
    // Cleared first so each rebuild replaces the previous rows instead of appending to them.
    val container = layoutContainer.findViewById<ViewGroup>(R.id.page_items_container)
    container.removeAllViews()
    if (!MessageUtils.isEmptyCollection(configItems)) {
      val backgroundStrokeWidth: Int =
        AndroidResources.getDimensionPixels(R.dimen.page_config_dialog_background_stroke_width)
      // True only for a FeedbackCapable activity whose allowFeedback returns true; feedback items
      // are skipped below unless it holds.
      val isTabletInFullscreenMode: Boolean = activity is FeedbackCapable
          && activity.allowFeedback()
      for (item in configItems) {
        val title: String? = item.title()
        // The stored visibility is looked up only for titles that CoreUtils.isNotBlank accepts; any
        // other title, or no stored entry, defaults to visible.
        var shouldBeVisible = if (CoreUtils.isNotBlank(title)) visibilityByTitle[title] else null
        shouldBeVisible = shouldBeVisible ?: true
        val isFeedbackItem = if (item.type() === PageConfigType.FEEDBACK) true else false
        // && binds tighter than ||, so an item is skipped when it is a feedback item without
        // feedback allowed, or when its stored visibility is false.
        if (!isTabletInFullscreenMode && isFeedbackItem || !shouldBeVisible) {
          continue
        }
        val child = PageConfigItem(item, layoutInflater, container, pageConfigurable, activity, true).itemView
        val isSeparator = if (PageConfigType.SEPARATOR === item.type()) true else false
        if (isSeparator) {
          // Separators get full width and 1dp height, inset by the background
          // stroke width on both sides so they stay inside the border.
          val layoutParams = ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, BaseUIUtil.dpToPx(1))
          layoutParams.setMargins(
            backgroundStrokeWidth,
            if ((item.hasTopMargin())) AndroidResources.getDimensionPixels(R.dimen.nav_s) else 0,
            backgroundStrokeWidth,
            if ((item.hasBottomMargin())) AndroidResources.getDimensionPixels(R.dimen.nav_s) else 0
          )
          container.addView(child, layoutParams)
        } else {
          // Non-separator rows take the container's default layout params.
          container.addView(child)
        }
      }
    }
  }

  // Rebuilds the list when a sub-menu closes, picking up any changes made meanwhile.
  override fun onMenuDismissed() {
    populateItems()
  }

  // Each entry must be an android.util.Pair of a String title and a Boolean; any other shape makes
  // the casts throw ClassCastException. A later entry for the same title overwrites an earlier
  // one, and the list is re-rendered once after all entries are stored.
  override fun onMenuItemsChanged(list: MutableList<Any?>) {
    for (item in list) {
      val menuItemModificationEvent = item as Pair<*, *>
      val menuItemTitle = menuItemModificationEvent.first as String
      val visibilityState = menuItemModificationEvent.second as Boolean
      // Only titles that CoreUtils.isNotBlank accepts are stored, under the same rule renderItems
      // uses to read them.
      if (CoreUtils.isNotBlank(menuItemTitle)) {
        visibilityByTitle[menuItemTitle] = visibilityState
      } else {
        MessageUtils.logError("PageConfigurationDialog: property 'title' is mandatory .")
      }
    }
    populateItems()
  }

  companion object {
    /**
     * Appends a report-problem action that opens the diagnostics upload, unless an item with the
     * same title, ignoring case, already exists.
     */
    private fun addReportProblemItem(activity: Activity, itemsList: MutableList<PageConfigContext>) {
      for (item in itemsList) {
        val itemTitle = item.title()
        val targetTitle = AndroidResources.getString(R.string.REPORT_PROBLEM)
        if (MessageUtils.equalsIgnoreCaseSafe(itemTitle, targetTitle)) {
          return
        }
      }
      val runnable =
        Runnable { uploadDiagnostics(activity) }
      itemsList.add(
        PageConfigContext(
          AndroidResources.getString(R.string.REPORT_PROBLEM),
          PageConfigType.ACTION,
          runnable,
          null,
          "UploadDiagnostics"
        )
      )
    }

    fun uploadDiagnostics(activity: Activity) {
      Uploader.showReport(activity, true, Uploader.LogType.USER)
    }

    private fun resolveTheme(activity: Activity, useDarkStyle: Boolean): Int {
      return if (ThemeUtils.isDarkMode(activity) && useDarkStyle) R.style.TwsBottomSheetConfigDialogDark else R.style.TwsBottomSheetConfigDialog
    }

    /**
     * Cancelling the sheet asks the provider to dismiss the configuration dialog.
     */
    fun onCancelled(dialog: PageConfigDialog, dialogInterface: DialogInterface?) {
      dialog.pageConfigurable.dismissPageConfigurationDialog()
    }

    /**
     * Does nothing while BaseUIUtil.isTabMode is set; a failure to open the debug dialog sets that
     * flag, so every later call skips the attempt.
     */
    fun launchPrivateHotKey(dialog: PageConfigDialog) {
      if (!BaseUIUtil.isTabMode) {
        try {
          DebugMenu.showDebugHotkeyDialog(dialog.activity)
        } catch (error: Exception) {
          BaseUIUtil.isTabMode = true
          MessageUtils.logErrorWithCause("PrivateHotKeyManager access error: $error", error)
        }
      }
    }
  }
}

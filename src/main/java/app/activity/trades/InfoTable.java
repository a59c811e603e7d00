/*
 * Provides a single-column table that shows InfoRow name/value pairs and TooltipRow clarification
 * blocks. InfoTable creates one InfoCell per row view. On each bind, InfoCell checks the item's
 * type and then shows either the name and value views or the clarification logic, hiding the
 * other. An InfoRow with a non-null info value also makes the whole row open an activity dialog
 * when tapped, and shows a tooltip icon. InfoRowBase is the shared item type, and its highlight
 * and liquidation flags are false unless a subclass overrides them.
 */
package app.activity.trades;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.contract.clarification.ContractClarificationUILogic;

import crypto.ContractClarificationOrigin;

import sab.gt.app.R;
import app.shared.ui.component.FormattedTextView;
import app.shared.ui.component.PrivacyDisplayMode;
import app.shared.ui.table.Column;
import app.shared.ui.table.ColumnBase;
import app.shared.util.BaseUIUtil;

import app.tablemodel.ListItem;

public class InfoTable extends Column
{
  public InfoTable(String[] header)
  {
    super(100, Gravity.START, R.id.column_0, header);
  }

  @Override public ColumnBase createCell(final View convertView)
  {
    return new InfoCell(convertView);
  }

  /**
   * Looks up the views, both text colors and the clarification logic once per row view, then
   * reuses them on every bind.
   */
  public static class InfoCell extends ColumnBase
  {
    public final ContractClarificationUILogic clarificationLogic;
    public final ImageView tooltipIcon;
    public final int iconState;
    public final int valueColor;
    public final FormattedTextView valueView;
    public final TextView nameView;
    public final View rootView;

    public InfoCell(View convertView)
    {
      super(convertView);
      rootView = convertView;
      nameView = convertView.findViewById(R.id.name);
      valueView = convertView.findViewById(R.id.value);
      // valueColor comes from the view itself and iconState from the theme's primary_text
      // attribute; highlighted rows use valueColor and all other rows use iconState.
      valueColor = BaseUIUtil.getViewColor(convertView);
      iconState = BaseUIUtil.getViewThemeColor(rootView, R.attr.primary_text);
      clarificationLogic = new ContractClarificationUILogic(convertView, -1);
      tooltipIcon = convertView.findViewById(R.id.tooltip_icon);

    }


    /**
     * Items that are neither InfoRow nor TooltipRow leave the cell unchanged.
     */
    @Override public void updateValue(ListItem item)
    {
      if (item instanceof InfoRow)
      {
        // The views are made visible again because a TooltipRow bound earlier to the same recycled
        // view will have hidden them.
        nameView.setVisibility(View.VISIBLE);
        valueView.setVisibility(View.VISIBLE);

        InfoRow infoRow = (InfoRow) item;
        nameView.setText(infoRow.getText());
        Integer clickAction = infoRow.getInfoValue();
        bindAction(clickAction);
        PrivacyDisplayMode mode = infoRow.getPrivacyMode();

        // The privacy mode is applied for every row, normal ones too, so a recycled view keeps no
        // mode set earlier.
        valueView.initPrivacyDisplayMode(mode);
        if (infoRow.isHighlighted())
        {
          valueView.setTextColor(valueColor);
        } else
        {
          valueView.setTextColor(iconState);
        }
        CharSequence displayText = infoRow.getDisplayText();
        // Blurred rows get bidi-wrapped text, while all other rows show the display text
        // unchanged.
        valueView.setText(infoRow.isBlurred() ? BaseUIUtil.bidiWrapDefault(displayText) : displayText);

        // Any pending clarification is retried and the clarification view is then hidden, since an
        // info row shows only the name and the value.
        clarificationLogic.retryPending();
        clarificationLogic.hide();
      } else if (item instanceof TooltipRow)
      {
        // A tooltip row shows nothing but the clarification, using the row's listener and label
        // and the POSITION_LIST origin.
        nameView.setVisibility(View.GONE);
        valueView.setVisibility(View.GONE);
        TooltipRow tooltipRow = (TooltipRow) item;
        clarificationLogic.setListener(tooltipRow.getTooltip());
        clarificationLogic.show(tooltipRow.getLabel(), ContractClarificationOrigin.POSITION_LIST);
      }

    }

    /**
     * Shows the dialog only when the clicked view's context is an Activity; otherwise the click
     * does nothing. actionId must be non-null, which bindAction makes sure of.
     */
    public static void showDialog(Integer actionId, View actionCntrl)
    {
      Context cntx = actionCntrl.getContext();
      if (cntx instanceof Activity)
      {
        ((Activity) cntx).showDialog(actionId.intValue());
      }
    }


    /**
     * The listener is cleared when there is no action, so a recycled view does not keep a click
     * set for an earlier row; the tooltip icon is shown only when there is an action.
     */
    public final void bindAction(Integer clickAction)
    {
      final boolean hasAction = clickAction != null;

      if (hasAction)
      {
        rootView.setOnClickListener(x -> showDialog(clickAction, x));
      } else
      {
        rootView.setOnClickListener(null);
      }
      BaseUIUtil.setVisibleOrGone(tooltipIcon, hasAction);
    }

  }

  /**
   * Carries a label and a clarification listener for a clarification row; the listener stays null
   * until setTooltip is called.
   */
  public static class TooltipRow extends InfoRowBase
  {
    public final String label;
    public ContractClarificationUILogic.VisibilityListener tooltip;

    public TooltipRow(String label)
    {
      this.label = label;
    }

    public ContractClarificationUILogic.VisibilityListener getTooltip()
    {
      return tooltip;
    }

    public void setTooltip(ContractClarificationUILogic.VisibilityListener tooltip)
    {
      this.tooltip = tooltip;
    }

    public String getLabel()
    {
      return label;
    }
  }

  /**
   * Base type for the rows InfoTable shows; every flag defaults to false.
   */
  public abstract static class InfoRowBase extends ListItem
  {
    public boolean isHighlighted()
    {
      return false;
    }

    /** A row that opens the liquidation details when clicked. */
    public boolean isLiquidationRow()
    {
      return false;
    }
  }
}

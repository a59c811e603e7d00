/*
 * Row view holder that writes a record into six views: a status text, a label text and four
 * resizable value texts. A valid record puts its own two texts in the first pair and its outcome
 * in the label, third and fourth views. An invalid record puts the outcome in the status, first
 * and second views and security-type details in the label, third and fourth views. RecordWrapper
 * adapts a record to PrecisionProvider so CellDecorations.applyPips can read the record's
 * precision.
 */
package app.shared.ui.table;

import android.view.View;
import android.widget.TextView;

import app.compat.AndroidResources;
import app.contract2.SecType;
import control.Record;
import res.ColorIds;
import res.StringIds;
import res.ViewIds;
import app.shared.util.BaseUIUtil;
import app.tablemodel.ListItem;
import text.CoreUtils;

public class RecordViewHolder extends ChartRowViewHolder {
  public final TextView labelText;
  public final TextView statusText;
  public final AdjustableTextView firstText;
  public final AdjustableTextView secondText;
  public final AdjustableTextView thirdText;
  public final AdjustableTextView fourthText;

  public RecordViewHolder(View root) {
    this(root, false);
  }

  public RecordViewHolder(View root, boolean coreOrder) {
    super(root, coreOrder);

    firstText = (AdjustableTextView) root.requireViewById(ViewIds.firstText);
    secondText = (AdjustableTextView) root.requireViewById(ViewIds.secondText);
    thirdText = (AdjustableTextView) root.requireViewById(ViewIds.thirdText);
    fourthText = (AdjustableTextView) root.requireViewById(ViewIds.fourthText);
    statusText = (TextView) root.requireViewById(ViewIds.statusText);
    labelText = (TextView) root.requireViewById(ViewIds.labelText);

    BaseUIUtil.syncTextSizes(root, firstText, secondText, thirdText, fourthText);
  }

  @Override
  public void updateValue(ListItem item) {
    super.updateValue(item);

    // The cell style must be a TableCell or null; any other type fails this cast.
    TableCell row = (TableCell) item.getCellStyle();

    if (row != null) {
      Record rec = row.getRecord();
      final int statusCode = rec.getStatusCode();
      final int mode = BaseUIUtil.getOrderStatusCode(rec, statusCode, false);
      // status code 6 uses its own text color
      int paintY = mode == 6 ? BaseUIUtil.getThemeColor(getViewContext(), ColorIds.statusHighlight)
          : getDefaultColor();
      if (rec.isValid()) {
        bindValid(rec);
        bindOutcome(item, paintY, labelText, thirdText, fourthText);
      } else {
        bindOutcome(item, paintY, statusText, firstText, secondText);
        bindDetails(rec);
      }
    } else {
      // With no cell, only the four value texts are cleared; the label and status views keep what
      // the last bind wrote.
      firstText.setText("");
      secondText.setText("");
      thirdText.setText("");
      fourthText.setText("");
    }
  }

  public final void bindValid(Record rec) {
    // Pips on the first and second views are reset here because the invalid-record path applies
    // outcome pips to those same views.
    statusText.setText(StringIds.ok);
    firstText.pips(0);
    secondText.pips(0);
    firstText.setText(rec.getValidFirstText());
    secondText.setText(rec.getValidSecondText());

    firstText.setTextColor(getDefaultColor());
    secondText.setTextColor(getDefaultColor());
  }

  public final void bindDetails(Record rec) {
    // Codes that SecType maps to UNKNOWN clear the label and both value views below.
    SecType secType = SecType.fromCode(rec.getSecTypeCode());
    // Pips on the third and fourth texts are reset first because only some security types set
    // them again below.
    thirdText.pips(0);
    fourthText.pips(0);
    // Only the futures and commodity/forex branches apply pips again. Every branch rewrites the
    // label and both value texts, so nothing from the previous record is left behind.
    if (secType == SecType.FUTURES) {
      String postFix = AndroidResources.getString(StringIds.futuresValueLabel) + "/"
          + AndroidResources.getString(StringIds.pipValueLabel);
      labelText.setText(postFix);
      thirdText.setText(rec.getFuturesValue());
      RecordWrapper wrapper = new RecordWrapper(rec);
      String str = rec.getPipValue();
      CellDecorations.applyPips(wrapper, fourthText, str);
      fourthText.setText(rec.getPipValue());
    } else if ((secType == SecType.OPTIONS) || (secType == SecType.FUTURES_OPTIONS)) {
      labelText.setText(StringIds.greeksLabel);
      // Greeks are written only when present; otherwise the views are cleared.
      if (CoreUtils.hasText(rec.getDelta())) {
        thirdText.setText("\u03B4 " + rec.getDelta());
      } else {
        thirdText.setText("");
      }
      if (CoreUtils.hasText(rec.getGamma())) {
        fourthText.setText("\u03B3 " + rec.getGamma());
      } else {
        fourthText.setText("");
      }
    } else if ((secType == SecType.WARRANT) || (secType == SecType.IOPT)) {
      labelText.setText(StringIds.keyLabel);
      thirdText.setText(rec.getKey());
      fourthText.setText("");
    } else if ((secType == SecType.COMMODITY) || (secType == SecType.FOREX)) {
      labelText.setText(StringIds.pipValueLabel);
      RecordWrapper wrapper = new RecordWrapper(rec);
      String str = rec.getPipValue();
      CellDecorations.applyPips(wrapper, thirdText, str);
      thirdText.setText(str);
      fourthText.setText("");
    } else if ((secType == SecType.BOND) || (secType == SecType.BILL)) {
      labelText.setText(StringIds.bondLabel);
      thirdText.setText(rec.getBondValue());
      fourthText.setText("");
    } else if (secType == SecType.UNKNOWN) {
      labelText.setText("");
      thirdText.setText("");
      fourthText.setText("");
    } else {
      labelText.setText(StringIds.detailLabel);
      thirdText.setText(rec.getDetailText());
      fourthText.setText(rec.getDetailSubText());
    }

    // Colors are reset last because on valid records bindOutcome paints the third and fourth views
    // with the status color.
    thirdText.setTextColor(getDefaultColor());
    fourthText.setTextColor(getDefaultColor());
  }

  /**
   * Pips are applied to the value views that receive the outcome text;
   * the item must carry a non-null TableCell.
   */
  public final void bindOutcome(ListItem item, int paintY, TextView labelView, TextView firstView, TextView secondView) {
    labelView.setText(StringIds.outcomeLabel);
    TableCell row = (TableCell) item.getCellStyle();
    Record rec = row.getRecord();
    RecordWrapper wrapper = new RecordWrapper(rec);
    // For both calls in this class the pips target is the same view that gets the text, since
    // firstView is either firstText or thirdText and secondView is either secondText or
    // fourthText.
    CellDecorations.applyPips(wrapper, firstView == thirdText ? thirdText : firstText, rec.getOutcomeFirstText());
    CellDecorations.applyPips(wrapper, secondView == fourthText ? fourthText : secondText, rec.getOutcomeSecondText());
    firstView.setTextColor(paintY);
    firstView.setText(rec.getOutcomeFirstText());
    secondView.setTextColor(paintY);
    secondView.setText(rec.getOutcomeSecondText());
  }

  /**
   * Holds the record only to report its precision to applyPips; each bind that applies pips builds
   * a new wrapper.
   */
  public static class RecordWrapper implements PrecisionProvider {
    public final Record rec;

    public RecordWrapper(Record rec) {
      this.rec = rec;
    }

    @Override
    public int getPrecision() {
      return rec.getPrecision();
    }
  }
}

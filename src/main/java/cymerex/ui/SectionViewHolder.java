/*
 * Binds a section row of the partitioned table and its expandable details panel. bindRow tints the
 * icon from the section level, shows the sanitised label, and binds the summary values through a
 * lazily created SectionDetailsHolder, but only while the section is expanded. The first bind in
 * the process measures the collapsed row into the static PartitionedRowsAnimation.framesOverride,
 * which SubsectionViewHolder.clearCaches resets. The details view is returned for animation only
 * when the row carries one, and updateAlpha and updateLayout then feed it to the RowViewSet.
 */
package cymerex.ui;

import android.content.res.ColorStateList;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.graphics.ColorUtils;

import text.CoreUtils;

import sab.gt.app.R;
import sab.gt.shared.activity.partitions.CymeRexRowType;
import app.shared.ui.AnnotationButtonBinder;
import app.shared.ui.component.Chevron;
import app.shared.ui.component.ChevronView;
import app.shared.ui.component.PrivacyModeTextView;
import app.shared.ui.table.AdjustableTextView;
import app.shared.util.BaseUIUtil;

import account.AccountAnnotateData;

import app.partitioned.PartitionColumns;
import app.partitioned.CymeRexRow;
import app.partitioned.PartitionedRowsAnimation;
import app.compat.AndroidResources;
import app.root.UiHelper;

import control.AllowedFeatures;

public class SectionViewHolder extends RowViewHolder
{
  public final View fixedRow;
  public AdjustableTextView accountText;
  public final ImageView coloredImage;
  public final ChevronView chevron;
  public View detailsView;
  public SectionDetailsHolder detailsHolder;

  public SectionViewHolder(View v)
  {
    super(v);
    fixedRow = v.findViewById(R.id.pp_section_row_fixed);
    coloredImage = (ImageView) v.findViewById(R.id.colored_image);
    chevron = (ChevronView) v.findViewById(R.id.chevron);
  }

  public final View getDetailsView()
  {
    // The details view is looked up on first use and cached, so bindRow and updateLayout share one
    // instance per holder.
    if (detailsView == null) detailsView = rootView.findViewById(R.id.details);
    return detailsView;
  }

  @Override public View findRowView(View layoutView, int viewType)
  {
    return fixedRow;
  }

  @Override public void updateAlpha(RowBackgroundBase.RowViewSet st, PartitionedRowsAnimation a, float value)
  {
    // Only exactly 0 hides the row; any other value, however small, shows it. Visibility is
    // written only when it differs.
    int gone = value == 0 ? View.GONE : View.VISIBLE;
    if (gone != st.getVisibility()) st.setVisibility(gone);
  }

  @Override public void updateLayout(RowBackgroundBase.RowViewSet st, PartitionedRowsAnimation a,
                                     CymeRexRow myRow)
  {
    View v = getDetailsView();
    ViewGroup.LayoutParams lp = v.getLayoutParams();
    // Hands over the details view with its params and current height, which is WRAP_CONTENT (-2)
    // after a bind without animation.
    st.setFirstView(v, lp, lp.height);
  }

  @Override public View bindRow(CymeRexRow row, CymeRexRowType myState)
  {
    CymeRexRow.SectionRow sr = row.getSection();
    bindRowBase(sr);

    int level = sr.getLevel();
    // The level is used directly as a colour int: the icon gets it as is, and the background gets
    // the same colour at alpha 25 of 255, roughly 10% opacity.
    coloredImage.setImageTintList(ColorStateList.valueOf(level));
    coloredImage.setBackgroundTintList(ColorStateList.valueOf(ColorUtils.setAlphaComponent(level, 25)));

    if (accountText == null) accountText = rootView.findViewById(R.id.acct);

    // region [[Name]]
    String text = CoreUtils.sanitize(sr.getLabel());
    accountText.setText(text);
    PrivacyModeTextView.adjustPrivacyModeForAccount(accountText, text);
    // endregion

    // region [[Details]]
    View dv = getDetailsView();
    // Runs while the shared value is unset. The details are hidden first so that measure(0,0),
    // which is unconstrained both ways, reports the collapsed height; 3/5 of it is then stored.
    // For example, 101 px gives 303 / 5 = 60. Visibility is set again below from the expanded
    // flag.
    if (PartitionedRowsAnimation.framesOverride == null)
    {
      dv.setVisibility(View.GONE);
      rootView.measure(0, 0);
      PartitionedRowsAnimation.framesOverride = rootView.getMeasuredHeight() * 3 / 5;
    }
    if (detailsHolder == null) detailsHolder = new SectionDetailsHolder(rootView);
    detailsHolder.bindSummary(sr);
    boolean expanded = sr.isExpanded();
    UiHelper.setVisibleOrGone(dv, expanded);
    chevron.setDirection(expanded ? Chevron.Direction.UP : Chevron.Direction.DOWN);
    // endregion

    PartitionedRowsAnimation a = row.getDetail();
    // Without an animation, any fixed height gives way to WRAP_CONTENT and the details size to
    // their content; with one, the height is left to the animation, which gets the view as the
    // return value.
    if (a == null) dv.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;

    // no details view to animate when there is no animation
    return a == null ? null : dv;
  }

  @Override public String toString() { return "SectionViewHolder"; }

  public static class SectionDetailsHolder
  {
    public final View deltaContainer;
    public final View thetaContainer;
    public final View vegaContainer;

    public final TextView netLiqValue;
    public final ImageView netLiqWarning;
    public final TextView mntMngValue;
    public final TextView unrlzdValue;
    public final TextView exLiqValue;
    public final ImageView exLiqWarning;
    public final TextView smaValue;
    public final TextView rlzdValue;
    public final TextView deltaValue;
    public final TextView thetaValue;
    public final TextView vegaValue;
    public final TextView fundsOnHoldValue;
    public final ImageView fundsOnHoldWarning;
    public final View fundsOnHoldContainer;

    public final View detailsBody;

    public SectionDetailsHolder(View root)
    {
      // Most values are found under details_body, but the excess-liquidity warning, the greeks and
      // their containers, and the funds-on-hold views are searched from the whole row.
      detailsBody = root.findViewById(R.id.details_body);
      netLiqValue = (TextView) detailsBody.findViewById(R.id.netLiqValue);
      netLiqWarning = (ImageView) detailsBody.findViewById(R.id.netLiqWarning);
      mntMngValue = (TextView) detailsBody.findViewById(R.id.mntMngValue);
      unrlzdValue = (TextView) detailsBody.findViewById(R.id.unrlzdValue);
      exLiqValue = (TextView) detailsBody.findViewById(R.id.exLiqValue);
      exLiqWarning = (ImageView) root.findViewById(R.id.exLiqWarning);
      smaValue = (TextView) detailsBody.findViewById(R.id.SMAValue);
      rlzdValue = (TextView) detailsBody.findViewById(R.id.rlzdValue);
      deltaValue = (TextView) root.findViewById(R.id.deltaValue);
      vegaValue = (TextView) root.findViewById(R.id.vegaValue);
      thetaValue = (TextView) root.findViewById(R.id.thetaValue);

      deltaContainer = root.findViewById(R.id.delta_container);
      thetaContainer = root.findViewById(R.id.theta_container);
      vegaContainer = root.findViewById(R.id.vega_container);

      fundsOnHoldContainer = root.findViewById(R.id.funds_on_hold_container);
      fundsOnHoldValue = (TextView) root.findViewById(R.id.funds_on_hold_value);
      fundsOnHoldWarning = (ImageView) root.findViewById(R.id.funds_on_hold_warning);
    }

    public static void bindValue(
        TextView textView,
        ImageView warningView,
        PartitionColumns.Column column,
        AccountAnnotateData annotateData,
        String annotationTitle)
    {
      String s = CoreUtils.sanitize(column.getValue());
      textView.setText(s);
      // Numeric columns are coloured from the sanitised string itself, so the colour matches what
      // is displayed.
      if (column.isNumeric()) textView.setTextColor(BaseUIUtil.getValueTextColorRes(s, textView.getContext()));

      View root = (View) textView.getParent();

      // Row-specific data is bound only when the text is not blank; otherwise the shared
      // AccountAnnotateData is tried. bindPlainValue passes a null warning view and null data, so
      // neither branch runs and only the text and colour are set.
      if (annotateData != null && CoreUtils.isNotBlank(s))
      {
        AnnotationButtonBinder.bind(annotateData, root, warningView, "Portfolio", annotationTitle);
      }
      else if (warningView != null && root != null)
      {
        // In this branch the old binding is removed before any shared data is bound, so a reused
        // view drops the previous row's annotation.
        AnnotationButtonBinder.unbind(root, warningView);
        // fall back to the shared AccountAnnotateData
        AccountAnnotateData data = AccountAnnotateData.getSingle();
        if (data != null)
        {
          AnnotationButtonBinder.bind(data, root, warningView, "Portfolio", annotationTitle);
        }
      }
    }

    public static void bindPlainValue(TextView textView, PartitionColumns.Column c)
    {
      bindValue(textView, null, c, null, null);
    }

    public void bindSummary(CymeRexRow.SectionRow sr)
    {
      // Collapsed sections return at once and keep whatever their detail views last showed;
      // bindRow hides the panel in that state.
      if (!sr.isExpanded()) return;

      PartitionColumns st = sr.getStyle();

      // region [[Top summary]]
      bindValue(
          netLiqValue,
          netLiqWarning,
          st.getOpenColumn(),
          st.getNlAccount(),
          AndroidResources.getString(R.string.NET_LIQUIDITY_FAQ_TITLE));

      bindPlainValue(mntMngValue, st.getCloseColumn());

      bindPlainValue(unrlzdValue, st.getTotalColumn());

      bindValue(
          exLiqValue,
          exLiqWarning,
          st.getMarginColumn(),
          st.getElAccount(),
          AndroidResources.getString(R.string.EXCESS_LIQUIDITY_FAQ_TITLE));

      bindPlainValue(smaValue, st.getInvestedColumn());

      bindPlainValue(rlzdValue, st.getRealizedColumn());
      // endregion

      // region [[Greeks]]
      PartitionColumns.Column deltaColumn = st.getValueColumn();
      PartitionColumns.Column thetaColumn = st.getLastColumn();
      PartitionColumns.Column vegaColumn = st.getYieldColumn();
      bindPlainValue(deltaValue, deltaColumn);
      bindPlainValue(thetaValue, thetaColumn);
      bindPlainValue(vegaValue, vegaColumn);
      // Each greek container is shown only when its column has content; the bindings above still
      // run for empty columns.
      UiHelper.setInvisibleOrVisible(deltaContainer, CoreUtils.hasContent(deltaColumn.getValue()));
      UiHelper.setInvisibleOrVisible(thetaContainer, CoreUtils.hasContent(thetaColumn.getValue()));
      UiHelper.setInvisibleOrVisible(vegaContainer, CoreUtils.hasContent(vegaColumn.getValue()));
      // endregion

      // region [[Funds on hold]]
      if (AllowedFeatures.showFundsOnHoldSetting.isEnabled(true))
      {
        bindValue(fundsOnHoldValue, fundsOnHoldWarning, st.getUnrealizedColumn(), st.getFohAccount(),
            AndroidResources.getString(R.string.FUNDS_ON_HOLD_FAQ_TITLE));
        UiHelper.setVisibleOrGone(fundsOnHoldContainer, CoreUtils.hasContent(st.getUnrealizedColumn().getValue()));
      }
      else
        fundsOnHoldContainer.setVisibility(View.GONE);
      // endregion
    }
  }
}

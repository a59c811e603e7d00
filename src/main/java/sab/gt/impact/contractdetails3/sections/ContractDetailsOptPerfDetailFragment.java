/*
 * Wraps the options profit-probability performance detail so it can act as a contract-details
 * section. On attach it keeps a SectionDescriptorHolder built from the fragment arguments; that
 * holder's descriptor supplies the section config and its code name, and both are null before
 * attach. The fragment inflates its own layout and binds an FAQ link to the info sign. On each
 * record update it converts the position string into an integer size for onSizeChanged.
 */
package sab.gt.impact.contractdetails3.sections;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import control.Record;

import org.jetbrains.annotations.NonNls;

import portfolio.PositionUtils;

import sab.gt.app.R;
import sab.gt.impact.contractdetails3.config.SectionConfig;
import sab.gt.impact.options.details.ImpactOptPerfDetailFragment;
import app.shared.util.LinksUtils;

import app.impact2.SectionHost;

import app.options.capabilities.SectionDescriptorHolder;

public class ContractDetailsOptPerfDetailFragment extends ImpactOptPerfDetailFragment implements ContractDetailsSection {
  private SectionDescriptorHolder m_fragLogic;

  @Override
  public void onAttachGuarded(@NonNull Context context) {
    super.onAttachGuarded(context);
    m_fragLogic = new SectionDescriptorHolder(getArguments());
  }

  @NonNls
  @Override
  public String loggerName() {
    return "ContractDetailsOptPerfDetailFragment";
  }

  @NonNull
  @Override
  public View onCreateViewGuarded(
      @NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    final View view = inflater.inflate(R.layout.contract_details_3_opt_perf_detail, container, false);
    LinksUtils.bindFaqLink(view.findViewById(R.id.perf_infoSign), "options_profit_probability_performance_graph");
    return view;
  }

  @Override
  public @Nullable SectionConfig sectionData() {
    return m_fragLogic != null ? m_fragLogic.getDescriptor() : null;
  }

  @Nullable
  @Override
  public String sectionName() {
    final SectionConfig sectionData = sectionData();
    return sectionData != null ? sectionData.getCodeName() : null;
  }

  @Override
  public void setContainer(@NonNull SectionHost container) {

  }

  @Override
  public void updateUiFromRecord(Record record) {
    // The size defaults to 1 when the position is null, zero by PositionUtils or not an integer.
    // For example, "5" gives 5, "-3" gives -3, and "2.5" makes parseInt throw, which is logged and
    // gives 1.
    int position = 1;
    final String s = record.getPosition();

    if (s != null && PositionUtils.isNonZeroValue(s)) {
      try {
        position = Integer.parseInt(s);
      } catch (NumberFormatException e) {
        logger().err(".updateUiFromRecord. Can't parse position to integer. Position string: " + s);
        position = 1;
      }
    }
    onSizeChanged(position);
  }
}

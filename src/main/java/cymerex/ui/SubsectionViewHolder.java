/*
 * Binds a subsection row: it tints the icon from the parent section's level, sets the title
 * through the adjustTitle hook, and points the chevron by row kind and expansion. During a
 * partition animation, updateLayout lets only the target row add its content view, and updateAlpha
 * applies visibility once the animation has stopped. clearCaches resets the row height that
 * SectionViewHolder measures once and shares.
 */
package cymerex.ui;

import android.content.res.ColorStateList;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.graphics.ColorUtils;

import sab.gt.app.R;
import sab.gt.shared.activity.partitions.CymeRexRowType;
import app.shared.ui.component.Chevron;
import app.shared.ui.component.ChevronView;

import app.partitioned.CymeRexRow;
import app.partitioned.PartitionedRowsAnimation;

public class SubsectionViewHolder extends RowViewHolder
{
  public final View fixedRow;
  public final ImageView coloredImage;
  public final ChevronView chevron;
  public final TextView titleView;
  /** The line under the row (absent from some layouts). */
  public final View divider;

  public SubsectionViewHolder(View v)
  {
    super(v);
    fixedRow = v.findViewById(R.id.pp_subsection_row_fixed);
    coloredImage = (ImageView) v.findViewById(R.id.colored_image);
    chevron = (ChevronView) v.findViewById(R.id.chevron);
    titleView = (TextView) v.findViewById(R.id.title);
    divider = v.findViewById(R.id.positionDivider);
  }

  /** Shows or hides the line under the subsection row; subclasses may keep it hidden. */
  public void setDividerVisible(boolean visible)
  {
    if (divider != null) {
      divider.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
  }

  /**
   * The title text shown for the subsection's title; subclasses override this to shorten it.
   */
  public String adjustTitle(String name) { return name; }

  public boolean shouldTintImage() { return true; }

  /**
   * Drops the row height measured once per process (SectionViewHolder keeps it as the rows' animation frames), so the
   * next bind after a reload measures it again.
   */
  public static void clearCaches() { PartitionedRowsAnimation.framesOverride = null; }

  public void bindTint(CymeRexRow.SubsectionRow sr)
  {
    bindRowBase(sr);

    if (shouldTintImage())
    {
      // Colours come from the parent section's level, so subsections match their section; when
      // shouldTintImage is false, the existing tint is left unchanged.
      CymeRexRow.SectionRow psr = sr.getSection();
      int level = psr.getLevel();
      coloredImage.setImageTintList(ColorStateList.valueOf(level));
      coloredImage.setBackgroundTintList(ColorStateList.valueOf(ColorUtils.setAlphaComponent(level, 25)));
    }
  }

  @Override public View findRowView(View layoutView, int viewType)
  {
    return fixedRow;
  }

  @Override public void updateAlpha(RowBackgroundBase.RowViewSet st, PartitionedRowsAnimation a, float value)
  {
    // Nothing changes while the animation runs; afterwards, 0 hides the row and restores
    // WRAP_CONTENT, and any other value only shows it.
    if (!a.isInProgress())
    {
      int gone = value == 0 ? View.GONE : View.VISIBLE;
      if (gone != st.getVisibility()) st.setVisibility(gone);
      if (value == 0)
      {
        st.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
      }
    }
  }

  @Override public void updateLayout(RowBackgroundBase.RowViewSet st, PartitionedRowsAnimation a,
                                     CymeRexRow myRow)
  {
    // Only the row the animation targets, compared by identity, adds its content view; other rows
    // add nothing.
    if (a.getTargetRow() == myRow)
    {
      ViewGroup.LayoutParams lp = contentView.getLayoutParams();
      st.addView(contentView, layoutTarget, lp, lp.height);
    }
  }

  @Override public View bindRow(CymeRexRow row, CymeRexRowType state)
  {
    CymeRexRow.SubsectionRow subsectionRow = row.getSubsection();
    bindTint(subsectionRow);
    if (titleView != null)
    {
      titleView.setText(adjustTitle(subsectionRow.getTitle()));
    }

    if (chevron != null)
    {
      // Advisor and IA rows get END, since selecting them opens another screen in createDelegate
      // instead of expanding; the single | evaluates both checks.
      chevron.setDirection(subsectionRow.isAdvisorPartition() | subsectionRow.isIaPartition() ? Chevron.Direction.END :
          subsectionRow.isExpanded() ? Chevron.Direction.UP : Chevron.Direction.DOWN);
    }
    // Always returns rootView, while SectionViewHolder returns null when no animation is attached.
    return rootView;
  }
}

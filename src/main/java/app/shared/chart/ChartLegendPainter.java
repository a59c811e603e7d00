/*
 * Lays out and draws a row of interval labels from a ChoiceList, then a gear icon, and maps
 * touches back to a label's tag or to GEAR. draw fills labelRects and gearRect, painting or, with
 * calc true, only measuring. hitTest reads those same rectangles, so it finds nothing until draw
 * has run. draw also writes the row's bottom and right edges plus one into the source through
 * setSelectedIndex and setCount.
 */
package app.shared.chart;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

import app.compat.AndroidResources;
import app.study.ChoiceList;

import res.DimenRes;
import res.Drawables;

import text.CoreUtils;

public class ChartLegendPainter {
  public final ChoiceList source;
  public final int labelSize;
  public static final Drawable gearIcon = AndroidResources.getDrawable(Drawables.chart_gear);
  public static int legendPadding = AndroidResources.getDimensionPixels(DimenRes.legend_padding);
  public static int iconGap = AndroidResources.getDimensionPixels(DimenRes.legend_icon_gap);
  /**
   * Padding on each side of a label's text; it includes the gap that the highlight box is inset
   * by.
   */
  public static final int totalPadding = legendPadding + iconGap;

  public final Paint paint = new Paint();
  public Rect highlightRect = new Rect();
  public Rect gearRect = new Rect();
  /**
   * One Rect per item, reused across draws and rebuilt only when the item count changes.
   */
  public ArrayList labelRects;

  public ChartLegendPainter(ChoiceList source) {
    labelSize = (int) AndroidResources.getDimensionWithSystemFallback(DimenRes.legend_label_size);
    this.source = source;
    BarGraphPainter.initTextPaint(paint, labelSize);
  }

  public void draw(Canvas canvas, ChartTheme theme, int p, int y, boolean calc) {
    // A y of -1 places the row half a line spacing from the top.
    if (y == -1) y = (int) (paint.getFontSpacing()/2);
    paint.setStyle(Paint.Style.FILL_AND_STROKE);
    String selTag = ChartHelper.translateBarSize(source.getName());
    List<String> tags = source.getItems();
    // Without items, one label is drawn for the source's own name.
    int cnt = tags == null ? 1 : tags.size();
    if (labelRects == null)
      labelRects = new ArrayList(cnt);
    if (labelRects.size() != cnt) {
      labelRects.clear();
      for (int i = 0; i < cnt; i++)
        labelRects.add(new Rect());
    }
    int sp = (int) paint.getFontSpacing();
    int deltaY = paint.getFontMetricsInt().descent;
    if (tags != null) {
      for (int i = 0; i < cnt; i++) {
        String intervalTag = ChartHelper.translateBarSize(tags.get(i));
        Rect r = (Rect) labelRects.get(i);
        drawLabel(canvas, theme, r, p, y, intervalTag, selTag, calc, sp, deltaY);
        p += r.width();
      }
      int padding = iconGap / 2;
      Rect base = (Rect) labelRects.get(0);
      int gearSize = base.height();
      // The gear is a square as tall as the first label, placed one iconGap after the last label.
      int gX = p + iconGap;
      int gY = base.top;
      gearRect.set(gX, gY, gX + gearSize, gY + gearSize);
      if (!calc) {
        gearIcon.setBounds(gearRect);
        gearIcon.draw(canvas);
      }
      // enlarge the gear's touch area and stretch the labels to the same height
      gearRect.inset(- padding-iconGap, - padding-iconGap);
      // Each label grows by half the height the gear gained, so the labels line up with the gear's
      // touch area. Example: gear 40 and iconGap 8 give padding 4, an inset of 12 per side, height
      // 64 and cmp0 12.
      int cmp0 = (gearRect.height() - gearSize) / 2;

      for (int i = 0; i < cnt; i++) {
        Rect r = (Rect) labelRects.get(i);
        r.inset(0, - cmp0);
      }

      source.setSelectedIndex(gY + gearSize + 1);
      source.setCount(gearRect.right + 1);
    } else  {
      Rect r = (Rect) labelRects.get(0);
      drawLabel(canvas, theme, r, p, y, selTag, null, calc, sp, deltaY);
      source.setSelectedIndex(r.bottom - totalPadding + 1);
      source.setCount(r.right + 1);
    }

  }

  /**
   * Sizes labelRc to the text width and one line spacing, each padded by totalPadding on both
   * sides; text that CoreUtils.isNotEmpty rejects leaves the rect unchanged and returns null. The
   * selected tag is drawn in shadow color on a selection-colored box. A disabled theme boxes the
   * other tags in shadow color with selection-colored text.
   */
  public final Rect drawLabel(Canvas canvas, ChartTheme theme, Rect labelRc, int p, int y, String intervalTag, String selTag, boolean calc, int sp, int deltaY) {
    if (CoreUtils.isNotEmpty(intervalTag)) {
      int w = (int) measureLabel(intervalTag);
      labelRc.set(p, y,
          p + w + totalPadding*2,
          y + sp + totalPadding*2);
      if (!calc) {
        boolean sel = CoreUtils.stringsEqual(intervalTag, selTag);
        if (!theme.isEnabled() || sel) {
          highlightRect.set(labelRc);
          highlightRect.inset(iconGap, iconGap);
          paint.setColor(sel ? theme.getSelectionColor() : theme.getShadowColor());
          canvas.drawRect(highlightRect, paint);
        }
        paint.setColor(sel? theme.getShadowColor() : theme.getSelectionColor());
        // The baseline sits one line spacing below the padded top, raised by the descent so
        // descenders stay inside the box.
        canvas.drawText(intervalTag, p + totalPadding , totalPadding + y - deltaY + sp, paint);
      }
      return labelRc;
    }
    return null;
  }

  public final float measureLabel(String intervalTag) {
    return paint.measureText(intervalTag);
  }

  /**
   * A label counts only if the touch point and, when given, the earlier tap both fall in the first
   * label that contains the touch. An index past the item list falls through to the gear, which is
   * tested the same way.
   */
  public String hitTest(MotionEvent e, PointF eventTap) {
    int px = (int) e.getX();
    int py = (int) e.getY();
    if (labelRects != null) {
      int index = -1;
      boolean hitTest = false;
      for (int i = 0, labelRectsSize = labelRects.size(); i < labelRectsSize; i++) {
        Rect r = (Rect) labelRects.get(i);
        hitTest = r.contains(px, py);
        if (hitTest) {
          index = i;
          if (eventTap != null) {
            hitTest = r.contains((int) eventTap.x, (int) eventTap.y);
          }
          break;
        }
      }
      if (index >= 0 && hitTest) {
        List tags = source.getItems();
        if (tags != null && index < tags.size())
          return (String) tags.get(index);
      }
      hitTest = gearRect.contains(px, py);
      if (hitTest && eventTap != null)
          hitTest = gearRect.contains((int) eventTap.x, (int) eventTap.y);
      return hitTest? "GEAR": null;
    }
    return null;
  }
}

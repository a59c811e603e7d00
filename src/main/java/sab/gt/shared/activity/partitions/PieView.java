/*
 * Draws a ring chart from a PiePartitionRow: each row becomes a filled ring segment in its own
 * color, and the total string and a caption are centered inside the ring. onMeasure has to run
 * before onDraw, because it derives the outer bounds, inner bounds and ring width from the
 * measured size. setChart has to supply a chart before drawing. One Paint and one Rect are shared
 * by every drawing and measuring step, so each step sets its own color and text size first. In the
 * layout editor, the constructor installs a three-slice sample chart.
 */
package sab.gt.shared.activity.partitions;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import res.StringIds2;

import java.util.ArrayList;
import java.util.List;

import app.shared.chart.ChartTextStyle;

import app.partitioned.PiePartitionRow;
import app.partitioned.RowValues;

import app.compat.AndroidResources;

public class PieView extends View {
    public PieView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The sample rows are used only in the layout editor's preview; at run time the chart
        // stays unset until setChart is called.
        if (isInEditMode()) {
            List<RowValues> rows = new ArrayList<RowValues>();

            RowValues row1 = new RowValues();
            row1.setText("My Investments");
            row1.setName("33%");
            row1.setColor(Color.BLUE);
            rows.add(row1);

            RowValues row2 = new RowValues();
            row2.setText("Northfield Research");
            row2.setName("33%");
            row2.setColor(Color.MAGENTA);
            rows.add(row2);

            RowValues row3 = new RowValues();
            row3.setText("Harbor Point Advisors");
            row3.setName("34%");
            row3.setColor(Color.YELLOW);
            rows.add(row3);

            PiePartitionRow partitionRow = new PiePartitionRow("1", null);
            partitionRow.setRows(rows);
            partitionRow.setTotalLabel("$896K");
            partitionRow.setChartType(ChartTextStyle.smallStyle);
            this.setChart(partitionRow);
        }

        initView();
    }

    /**
     * These objects are reused on every draw instead of being allocated in onDraw, and the paint's
     * color and text size change between steps.
     */
    public Paint paint = new Paint();

    public RectF outerBounds = new RectF();
    public RectF innerBounds = new RectF();
    public Rect textBounds = new Rect();
    public Path slicePath = new Path();

    public int height, width;
    public float ringWidth;
    public PiePartitionRow chart;
    public String centerLabel;

    public void drawSlices(Canvas canvas) {
        // Draw the individual slices as path arcs 
        for(RowValues arg : (List<RowValues>) chart.getRows()) {
            paint.setColor(arg.getColor());
            
            // The row's font size is used as the start angle in degrees, and its weight minus that
            // start as the sweep; a font size of 90 with a weight of 210 gives a 120-degree
            // segment starting at 90.
            float startAngle = arg.getFontSize();
            float endAngle = arg.getWeight() - startAngle;
            
            slicePath.reset();
            // The outer arc is traced forward, and the inner arc is traced back from the far end
            // with a negative sweep, so closing the path joins them into one ring segment.
            slicePath.arcTo(outerBounds, startAngle, endAngle, false);
            slicePath.arcTo(innerBounds, startAngle + endAngle, -endAngle, false);
            slicePath.close();
            
            canvas.drawPath(slicePath, paint);
        }
    }

    public void drawCenterLabel(Canvas canvas) {
        // Draw over the center with the total value and a label
        paint.setColor(chart.getChartType().getSecondaryColor());

        // Fit the total into the space inside the ring
        float maxRadius = ((outerBounds.width() / 2.0f) - ringWidth) * 1.4f;
        // With an outer width of 200 and a ring width of 33.2, the total text may be about (100 -
        // 33.2) * 1.4 = 93.5 pixels wide.
        fitTextSize(maxRadius, chart.getTotalId());

        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(chart.getTotalId(), outerBounds.centerX(), outerBounds.centerY(), paint);

        maxRadius = ((outerBounds.width() / 2.0f) - ringWidth) * 1.2f;
        fitTextSize(maxRadius, centerLabel);

        String label = centerLabel;
        // If the text would be smaller than 8, shorten it
        if (paint.getTextSize() < 8) {
            // A size below 8 can only come from fitTextSize stepping back to 7.9, meaning the
            // caption is too wide even at 8. The second half is then replaced with "...": "Total
            // value" has length 11, so substring(5) is " value" and the result is "Total...".
            String base = centerLabel;
            base = base.substring(base.length() / 2);
            base = centerLabel.replace(base, "..."); // Just keep the first half...
            label = base;
            fitTextSize(maxRadius, label);
        }

        // Put another label out just a bit below...
        float height = measureTextHeight(chart.getTotalId()) * 1.4f;
        paint.setColor(chart.getChartType().getTertiaryColor());
        paint.setTextAlign(Paint.Align.CENTER);
        // The caption baseline sits 1.4 times the total's text height below the center. That
        // height is measured with the paint's current size, which is the one fitted to the
        // caption.
        canvas.drawText(label, outerBounds.centerX(), outerBounds.centerY() + height, paint);
    }

    public final int measureTextHeight(String argText) {
        // The shared textBounds is overwritten, so any earlier bounds held there are lost.
        paint.getTextBounds(argText, 0, argText.length(), textBounds);
        return textBounds.height();
    }

    public final void initView() {
        // Enable drawing in onDraw()
        setWillNotDraw(false);
        centerLabel = AndroidResources.getString(StringIds2.pie_center_label);
    }

    public void setChart(PiePartitionRow arg) {
        chart = arg;
    }

    /**
     * Sets the largest text size, starting at 8, at which the text is not wider than the given width.
     * 
     * @param radius
     * @param text
     */
    public final void fitTextSize(float radius, String text) {
        // The size grows in steps of 0.1 until the text is wider than the limit, then steps back
        // by 0.1. Text that is already too wide at 8, or that is empty, ends at 7.9.
        float textSize = 8.0f;
        paint.setTextSize(textSize);

        paint.getTextBounds(text, 0, text.length(), textBounds);
        while (textBounds.width() <= radius && text.length() > 0) {
            textSize += 0.1f;
            paint.setTextSize(textSize);
            paint.getTextBounds(text, 0, text.length(), textBounds);
        }

        paint.setTextSize(textSize - 0.1f);
    }

    public void setHeight(int argHeight) {
        height = argHeight;
    }

    public void setWidth(int argWidth) {
        width = argWidth;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);

        drawSlices(canvas);
        drawCenterLabel(canvas);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int desiredWidth = View.MeasureSpec.getSize(widthMeasureSpec);
        int desiredHeight = View.MeasureSpec.getSize(heightMeasureSpec);

        // Set to the maximum allowed size
        setWidth(desiredWidth);
        setHeight(desiredHeight);

        // For a 300 by 500 measure, the height is not smaller, so the bounds run from 10 to 270,
        // the ring width is 260 * 0.166 = 43.16, and the inner bounds run from about 53.2 to
        // 226.8.
        if (height < width) {
            // Fit the pie into the smaller dimension
            outerBounds.set(10f, 10f, height * 0.9f, height * 0.9f);
        } else {
            outerBounds.set(10f, 10f, width * 0.9f, width * 0.9f);
        }

        // Set the ring width at 16.6%
        ringWidth = outerBounds.width() * 0.166f;
        // The inner bounds are the outer square shrunk by the ring width on every side, and that
        // gap is the band the slices fill.
        innerBounds.set(outerBounds);
        innerBounds.inset(ringWidth, ringWidth);

        // The bounds above use the spec sizes whatever the measure mode is, and the parent call
        // then sets the measured dimensions.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

}

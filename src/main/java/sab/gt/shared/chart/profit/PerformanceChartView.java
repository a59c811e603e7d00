package sab.gt.shared.chart.profit;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Shader;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import app.compat.AndroidResources;
import app.geometry.ZeroCrossingSplitter;
import app.shared.util.BaseUIUtil;
import app.study.ValueScaler;

import res.ColorIds;
import res.DimenRes;
import res.StringIds2;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.List;

import utils.NumberUtils;
import utils.MessageUtils;

public class PerformanceChartView extends View {

    public final Paint paint = new Paint();
    public final TextPaint labelPaint = new TextPaint();

    public final AxisState axis = new AxisState();
    public final float textSize = AndroidResources.getDimensionWithSystemFallback(DimenRes.chartTextSize);
    public final String zeroLabel = AndroidResources.getString(StringIds2.chartYAxisTitle);
    public final String unitLabel = AndroidResources.getString(StringIds2.chartXAxisTitle);
    public final int positiveColor  = BaseUIUtil.getThemeColor(getContext(), ColorIds.chartPositive);
    public final int negativeColor  = BaseUIUtil.getThemeColor(getContext(), ColorIds.chartNegative);
    public final int textColor  = BaseUIUtil.getThemeColor(getContext(), ColorIds.chartText);

    public String label;
    public ZeroCrossingSplitter chartData;

    public PerformanceChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    public final void drawGridLine(Canvas canvas, int y, int startX, int endX, boolean zero) {
        // The zero line is drawn twice as thick as the other grid lines.
        paint.setStrokeWidth(zero ? 2 : 1);
        canvas.drawLine(startX, y, endX, y, paint);
    }

    /** Draws the X axis title and the tick labels along the bottom of the chart. */
    public void drawXAxis(Canvas canvas) {
        List<List<PointF>> segments = chartData.getSegments();
        if(segments.size()>0) {
            // compute min/max values
            float min = Float.POSITIVE_INFINITY;
            float max = Float.NEGATIVE_INFINITY;
            for(List<PointF> data : segments) {
                final int count = data.size();
                if(count>0) {
                    for (int i = 0; i < count; ++i) {
                        final float x = data.get(i).x;
                        min = Math.min(min, x);
                        max = Math.max(max, x);
                    }
                }
            }

            // aim for about 8 steps along the axis
            double typical_step = (max - min)/8;

            // round the step to a "nice" 1/2/5/10 multiple of a power of ten
            int min_order = (int)Math.floor(Math.log10(typical_step));
            double big_step_unit = Math.pow(10.0, min_order);
            double chosen_step_count = typical_step/big_step_unit;
            double step_multiplier;
            // Example: a typical step of 27 gives order 1, unit 10, count 2.7, so multiplier 2 and
            // a step of 20.
            if(chosen_step_count>=1.0 && chosen_step_count<1.5) {
                step_multiplier = 1.0;
            }
            else if(chosen_step_count >= 1.5 && chosen_step_count<3.5) {
                step_multiplier = 2.0;
            } else if(chosen_step_count >= 3.5 && chosen_step_count<7.5) {
                step_multiplier = 5.0;
            } else {
                step_multiplier = 10.0;
            }
            double step = big_step_unit * step_multiplier;

            paint.setStyle(Paint.Style.FILL);
            ValueScaler xscale = axis.xScale;
            float y = axis.height-1;
            canvas.drawText(unitLabel, 1, y, paint);
            final int unitWidth = (int)paint.measureText(unitLabel) + 5;
            int lastRight = axis.width;
            // Example: a step of 0.05 has min_order -2, so ticks show two fraction digits.
            int fracDigits = (min_order<0)? -min_order: 0;  // show the fraction down to the order of the step
            DecimalFormat format = NumberUtils.newFormat();
            format.setMinimumFractionDigits(fracDigits);
            format.setMaximumFractionDigits(fracDigits);
            format.setMinimumIntegerDigits(1);
            // Starts at the largest multiple of step not above max and walks down while above min,
            // so the tick at min itself is never labelled.
            for(double tick = step*((int)(max/step)); tick>min; tick-=step) {
                String label = format.format(tick);
                float textWidth = paint.measureText(label);
                int pixel = (int)xscale.toPixel((float)tick);

                // center the text label horizontally, skipping labels that would overlap
                float left = pixel - textWidth/2;
                float right = pixel + textWidth/2;
                // Labels are placed right to left; a label is drawn only if it ends left of the
                // previous one and clears the unit title at the left edge.
                if(right<lastRight && left>unitWidth) {
                    canvas.drawText(label, left, y, paint);
                    lastRight = (int)left;
                }
            }
        }
    }

    public void drawYAxis(Canvas canvas) {
        double step = axis.step;
        ValueScaler scaler = axis.yScale;
        NumberFormat numberFormat = axis.numberFormat;

        // find the first grid value at the top of the range
        double minVal = scaler.getSrcMin();
        double maxVal = scaler.getSrcMax();

        double pos;
        if( maxVal > 0.0) {
            // Walks up from zero in whole steps, so pos ends on the first grid multiple at or
            // above maxVal; it must match the same search in AxisState.layout or the labels
            // measured there differ from the ones drawn here.
            for(pos = 0.0; pos < maxVal; pos+=step) {}
        } else {
            // With no positive values, walks down from zero and stops on the highest multiple of
            // step that is still at or above maxVal.
            for(pos = 0.0; (pos-step) > maxVal; pos-=step) {}
        }

        paint.setColor(Color.GRAY);

        paint.setAntiAlias(true);

        int x = axis.plotWidth + axis.padding;
        int width = axis.plotWidth-1;
        boolean first = true;
        for(; pos>=minVal; pos-=step) {
            int y = (int)scaler.toPixel((float)pos);

            // draw the axis line
            drawGridLine(canvas, y, 0, width, pos == 0.0);

            // draw the label only where it fits below the top edge
            if(y-textSize > 0) {
                if(first) {
                    // the topmost label shows the axis title instead of a value
                    drawLabel(canvas, x, y, zeroLabel);
                } else {
                    drawLabel(canvas, x, y, numberFormat.format(pos));
                }
                first = false;
            }
        }
    }

    public final void drawSeries(Canvas canvas) {
        paint.setStyle(Paint.Style.STROKE);

        List<List<PointF>> segments = chartData.getSegments();

        int series_count = segments.size();

        if(series_count>0) {
            drawYAxis(canvas);
            drawXAxis(canvas);

            paint.setAntiAlias(true);
            paint.setStrokeWidth(3);

            ValueScaler yscale = axis.yScale;
            ValueScaler xscale = axis.xScale;

            // Starting at zero keeps the zero line inside the range even when all values lie on
            // one side.
            float minVal = 0; // data range including zero, used to span the fill gradients
            float maxVal = 0;
            for(List<PointF> data: segments) {
                int count = data.size();
                for(int i=0; i<count; i++) {
                    PointF point = data.get(i);
                    minVal = Math.min(minVal, point.y);
                    maxVal = Math.max(maxVal, point.y);
                }
            }

            float gradientNegY = yscale.toPixel(minVal);
            float gradientPosY = yscale.toPixel(maxVal);
            float zeroY = yscale.toPixel(0);

            for(List<PointF> data: segments) {
                int count = data.size();
                // A segment needs at least two points to draw a line.
                if(count>1) {
                    PointF first = data.get(0);
                    float lastPixelX = xscale.toPixel(first.x);
                    float lastPixelY = yscale.toPixel(first.y);
                    for(int i=1; i<count; i++) {
                        PointF point = data.get(i);
                        float max = Math.max(point.y, first.y);
                        float min = Math.min(point.y, first.y);
                        // Null marks a segment lying entirely on zero; segments are split at zero
                        // crossings, so otherwise both ends share one sign.
                        Boolean positive = max>0? Boolean.TRUE: min<0? Boolean.FALSE: null;

                        // Gray is used when the segment touches neither side of zero.
                        int color = positive==null? Color.GRAY: positive? positiveColor: negativeColor;

                        float newPixelX = xscale.toPixel(point.x);
                        float newPixelY = yscale.toPixel(point.y);

                        Path path;
                        // outline the area between the segment and the zero line
                        path = new Path();
                        path.moveTo(lastPixelX, zeroY);
                        path.lineTo(lastPixelX, lastPixelY);
                        path.lineTo(newPixelX, newPixelY);
                        path.lineTo(newPixelX, zeroY);
                        path.lineTo(lastPixelX, zeroY);

                        // fill with a gradient fading out towards the zero line
                        if(positive!=null) {
                            // The gradient runs from the extreme of the data on that side to the
                            // zero line, so every segment on one side shares the same shading
                            // scale.
                            Shader shader = new LinearGradient(0, positive? gradientPosY: gradientNegY, 0, zeroY, color, 0, Shader.TileMode.REPEAT);
                            paint.setShader(shader);
                            paint.setStyle(Paint.Style.FILL);
                            paint.setColor(BaseUIUtil.withAlpha(color, 128));
                            canvas.drawPath(path, paint);
                            // The shader is cleared before stroking so the line is drawn in a flat
                            // color.
                            paint.setShader(null);
                        }

                        paint.setStyle(Paint.Style.STROKE);
                        paint.setColor(color);
                        canvas.drawLine(lastPixelX, lastPixelY, newPixelX, newPixelY, paint);
                        // first tracks the previous point, so the sign test always compares the
                        // two ends of the current segment.
                        lastPixelY = newPixelY;
                        first = point;
                        lastPixelX = newPixelX;
                    }
                }
            }
        }
    }

    public final void drawLabel(Canvas canvas, int x, int y, String label) {
        paint.setStyle(Paint.Style.FILL);
        canvas.drawText(label, x, y, paint);
    }

    public final void initPaints() {
        labelPaint.setTextSize(textSize);
        labelPaint.setColor(textColor);
    }

    public final void updateAxes() {
        int width = getWidth();
        int height = getHeight();
        axis.layout(width, height, chartData, textSize, paint, zeroLabel);
    }

    @Override
    public void onDraw(Canvas canvas) {
        try {
            int width = getWidth();
            int height = getHeight();
            if(width==0 || height==0) {
                return;
            }
            super.onDraw(canvas);
            if(label!=null) {
                StaticLayout.Builder builder = StaticLayout.Builder.obtain(label, 0, label.length(), labelPaint, width);
                builder.setAlignment(Layout.Alignment.ALIGN_CENTER);
                // Moves the canvas down so a single line of the label sits about midway
                // vertically; the canvas is not restored because drawing returns right after.
                canvas.translate(0, (height - textSize) / 2);
                StaticLayout staticLayout = builder.build();
                staticLayout.draw(canvas);
                return;
            }
            // Skipped while a label is shown, since setLabel clears chartData.
            if(chartData!=null) {
                updateAxes();
                drawSeries(canvas);
            }
        }
        catch(Throwable e) {
            MessageUtils.logErrorWithCause("Failed to draw PerformanceChart: "+e, e);
        }
    }

    public void setChartData(ZeroCrossingSplitter splitter) {
        // The data is split before storing, so drawing sees one segment per run on one side of
        // zero.
        splitter.splitAtZeroCrossings();
        this.chartData = splitter;
        // Zeroing the stored size makes the next layout call recompute even when the view size is
        // unchanged.
        axis.reset(); // force layout to recompute
        label = null; // make sure the chart is displayed, not the label
        invalidate();
    }

    /** Instead of drawing the data, just show the indicated label. */
    public void setLabel(String text) {
        label = text;
        chartData = null; // make sure the text is displayed, not the chart
        invalidate();
    }

    /** Axis layout state, recomputed when data changes and/or View size changes */
    public static class AxisState {

        /** The value-to-pixel scale for the Y-axis. */
        public ValueScaler yScale;

        /** The value-to-pixel scale for the X-axis. */
        public ValueScaler xScale;

        /** The Y-axis grid-line step, in data units */
        public double step;

        /** The number format used for Y-axis labels */
        public DecimalFormat numberFormat;

        /** Padding between the plot and the axis labels */
        public int padding;

        /** The width of the plot area, left of the Y-axis labels */
        public int plotWidth;

        /** The width taken by the Y-axis labels including their padding */
        public int labelAreaWidth;

        /** The position of the baseline */
        public int baseline;

        /** The view dimensions as they were during the most recent layout call */
        public int width, height;


        /** Initialize the size to guarantee that the first real layout will occur */
        public AxisState() {
            width = height = 0;
        }

        /** Compute the step size, from the axis pixel height, the value range and the text size */
         public void computeStep(int layoutHeight, final float maxValue, final float minValue, final double textSize) {

             numberFormat = NumberUtils.newFormat();

             // This fallback is overwritten below, since the computation continues regardless.
             if(layoutHeight<=0 || textSize<=0.0) {
                 step = 1.0;
             }

             // compute the delta step size that will yield a correctly-spaced axis
             double size = layoutHeight/1.5;
             int divisions = (int)(size/textSize);
             double typical_step = (maxValue - minValue)/divisions;

             // round the step to a "nice" 1/2/5/10 multiple of a power of ten
             int min_order = (int)Math.floor(Math.log10(typical_step));
             double big_step_unit = Math.pow(10.0, min_order);
             double chosen_step_count = typical_step/big_step_unit;
             double step_multiplier;
             if(chosen_step_count>=1.0 && chosen_step_count<1.5) {
                 step_multiplier = 1.0;
             }
             else if(chosen_step_count >= 1.5 && chosen_step_count<3.5) {
                 step_multiplier = 2.0;
             } else if(chosen_step_count >= 3.5 && chosen_step_count<7.5) {
                 step_multiplier = 5.0;
             } else {
                 step_multiplier = 10.0;
             }

             // this is the actual number of units:
             step = big_step_unit * step_multiplier;

             // show the fraction down to the order of the step
             int fracDigits = 0;
             if(min_order<0) {
                 fracDigits = -min_order;
                 // Example: a typical step of 0.08 gives order -2 and multiplier 10, so step 0.1
                 // needs one fraction digit, not two.
                 if(step_multiplier==10.0) {
                     // a step of ten units of that order needs one fraction digit less
                     fracDigits--;
                 }
             }
             numberFormat.setMinimumFractionDigits(fracDigits);
             numberFormat.setMaximumFractionDigits(fracDigits);
             numberFormat.setMinimumIntegerDigits(1);

         }

        /** Compute the new layout from the specified state - possibly expensive! */
        public void layout(int newWidth, int newHeight, ZeroCrossingSplitter chartData, float textSize, Paint paint, String label) {

            // get series data bounds
            List<List<PointF>> segments = chartData.getSegments();
            // Layout is skipped when there are no segments or the size is unchanged; data changes
            // force it through reset.
            if(segments.size()<=0 || (width==newWidth && height==newHeight)) {
                return;
            }
            width = newWidth;
            height = newHeight;

            // Leaves one text height at the bottom for the X axis labels.
            baseline = (int)((float)newHeight-textSize);

            float xmin = Float.POSITIVE_INFINITY;
            float xmax = Float.NEGATIVE_INFINITY;
            float ymin = Float.POSITIVE_INFINITY;
            float ymax = Float.NEGATIVE_INFINITY;

            for (List<PointF> data : segments) {
                for (PointF point : data) {
                    float x = point.x;
                    float y = point.y;
                    // compute min/max values, for determining both axes.
                    xmin = Math.min(xmin, x);
                    xmax = Math.max(xmax, x);
                    ymin = Math.min(ymin, y); 
                    ymax = Math.max(ymax, y);
                }
            }

            // make sure we always go to zero on the axis
            if(ymax>0 && ymin>0) {
                ymin = 0.0f;
            } else if(ymax<0 && ymin<0) {
                ymax = 0.0f;
            }
            float excess;
            // A zero range would give no divisions, so it is widened by 1.5 each side, e.g. 0..0
            // becomes -1.5..1.5.
            if((ymax - ymin) == 0.0f) {
                excess = (3f - (ymax-ymin))/2f;
                ymax += excess;
                ymin -= excess;
            } else {
                // Adds a 5% margin on each side, e.g. 0..100 becomes -5..105.
                excess = (ymax - ymin)/20f;
                ymax += excess;
                ymin -= excess;
            }

            // compute the actual step size of the axes
            // from the layout size and min/max value ranges
            computeStep(newHeight, ymax, ymin, textSize);

            // find the first grid value at the top of the range
            double minValue = ymin;
            double maxValue = ymax;
            double pos;
            if( maxValue > 0.0) {
                for(pos = 0.0; pos < maxValue; pos+=step) {}
            } else {
                for(pos = 0.0; (pos-step) > maxValue; pos-=step) {}
            }

            // The topmost label shows the axis title, so its width counts instead of the top
            // value's.
            int maxLabelWidth = 1 + (int)paint.measureText(label); // start from the axis title label

            // widest value label below the topmost grid line; measuring text is expensive
            for(pos -= step; pos>=minValue; pos-=step) {
                maxLabelWidth = Math.max(maxLabelWidth, (int)paint.measureText(numberFormat.format(pos)));
            }

            // Example: labels 40 pixels wide give 6 pixels of padding and a 46 pixel label area.
            padding = (int)(maxLabelWidth * 0.15); // space between the plot and the label text

            int notchLabelSize = labelAreaWidth = padding + maxLabelWidth;
            plotWidth = width - notchLabelSize;

            xScale = new ValueScaler(xmin, xmax, 0L, plotWidth, false);
            // Pixel range runs from baseline up to 0, so larger values appear higher on screen.
            yScale = new ValueScaler(ymin, ymax, baseline, 0L, false);
        }

        /** Invalidate the current layout */
        public void reset() {
            width = height = 0;
        }
    }
}

package app.geometry;

import android.graphics.PointF;

import java.util.ArrayList;
import java.util.List;

import chart2.ChartPoint;

/**
 * Converts chart points to PointF, splits them into runs between null entries and adds a y = 0
 * point between neighbours of opposite sign.
 */
public class ZeroCrossingSplitter {
    public final List<PointF> points = new ArrayList<>();
    public final List<List<PointF>> segments = new ArrayList<>();

    /**
     * A null chart point is kept as null so it still marks a break between segments.
     */
    public ZeroCrossingSplitter(List<ChartPoint> chartPoints) {
        for (ChartPoint cp : chartPoints) {
            if (cp == null) {
                points.add(null);
            } else {
                points.add(new PointF(cp.getX(), cp.getY()));
            }
        }
    }

    /**
     * Splits the points into segments at null entries, keeping only segments of more than one point,
     * and inserts a point on the x axis wherever a segment crosses it.
     */
    public void splitAtZeroCrossings() {
        // Segments keep the PointF objects from points, so later inserts go into the segment lists
        // and leave points unchanged.
        List currentSegment = new ArrayList<>();
        for (int i = 0; i < points.size(); i++) {
            PointF p = points.get(i);
            if (p == null) {
                // если длина предыдущего сегмента больше одной точки, то сохранить его
                if (currentSegment.size() > 1) {
                    segments.add(currentSegment);
                }
                currentSegment = new ArrayList<>();
            } else {
                currentSegment.add(p);
            }
        }
        // The last run has no null after it, so it is saved here under the same
        // more-than-one-point rule.
        if (currentSegment.size() > 1) {
            segments.add(currentSegment);
        }

        // логика перехода через ось Х
        for (List<PointF> points: segments) {
            int length = points.size();
            if (length > 1) {
                PointF previous = points.get(0);
                for (int i = 1; i < length; i++) {
                    PointF current = points.get(i);
                    float y1 = previous.y;
                    float y2 = current.y;
                    // A zero endpoint is not a crossing; only a strict sign change adds a point,
                    // so the divisor below is never zero.
                    if ((y1 > 0 && y2 < 0) || (y1 < 0 && y2 > 0)) {
                        float x1 = previous.x;
                        float x2 = current.x;
                        float y1Abs = Math.abs(y1);
                        float y2Abs = Math.abs(y2);
                        // Fraction of the way from previous to current where y reaches zero; for
                        // y1 = 2 and y2 = -6, t = 2 / 8 = 0.25.
                        float t = y1Abs / (y1Abs + y2Abs);
                        // With x1 = 10 and x2 = 18 and t = 0.25 this gives xZero = 12.
                        float xZero = x1 + t * (x2 - x1);

                        // Вставляем новую точку пересечения с осью x
                        PointF crossing = new PointF(xZero, 0);
                        // The crossing goes in before current, and i is bumped so current is not
                        // looked at again.
                        points.add(i, crossing);
                        length++;
                        i++;
                    }
                    previous = current;
                }
            }
        }
    }

    /**
     * Calling splitAtZeroCrossings again appends the segments a second time, since the list is
     * never cleared.
     */
    public List<List<PointF>> getSegments() {
        return segments;
    }

}

package history;

import java.util.ArrayList;
import java.util.List;

import app.study.ChartData;
import utils.WheelView;

/**
 * One line of a study: its id (STUDY_LINE_CODE), the points of STUDY_LINE_VALUE (";"-separated,
 * missing values as in TimeSeriesData), the chart slot it is drawn in (STUDY_SLOT) and its label
 * (STUDY_LABEL, the line's colour text).
 * The line entry carries no drawing format or factor: lines are drawn as LINE and the factor is left
 * to the chart (null).
 */
public class StudyLineData implements WheelView {

    public enum StudyLineFormat {
        LINE, DOT, ZERO_BAR;

        /** Drawn as bars (from zero) rather than as a line or dots. */
        public boolean isBarType() {
            return this == ZERO_BAR;
        }
    }

    /** Where a line is drawn; the id is the STUDY_SLOT value. */
    public enum StudyLinePlacement {
        PRICE_CHART(0), SEPARATE_CHART(1);

        private final int m_id;

        StudyLinePlacement(int id) {
            m_id = id;
        }

        public int id() {
            return m_id;
        }

        public static StudyLinePlacement fromId(Integer id) {
            for (StudyLinePlacement placement : values()) {
                if (id != null && placement.m_id == id.intValue()) {
                    return placement;
                }
            }
            return PRICE_CHART;
        }
    }

    public final String id;
    public final String label;
    public final Integer slot;
    public final List<StudyPoint> points;

    public StudyLineData(String id, String value, Integer slot, String label) {
        this(id, slot, label, parsePoints(value));
    }

    private StudyLineData(String id, Integer slot, String label, List<StudyPoint> points) {
        this.id = id;
        this.slot = slot;
        this.label = label;
        this.points = points;
    }

    /** Backward pan cut: the points 0 through lastIndex, as ChartData cuts its ticks. */
    public StudyLineData(StudyLineData line, int lastIndex, TimeSeriesPan pan) {
        this(line.id, line.slot, line.label, new ArrayList<StudyPoint>());
        if (pan != null && pan.isBackward()) {
            int last = Math.min(lastIndex + 1, line.points.size());
            for (int i = 0; i < last; i++) {
                points.add(line.points.get(i).copy());
            }
        }
    }

    public static List<StudyPoint> parsePoints(String value) {
        List<StudyPoint> points = new ArrayList<StudyPoint>();
        if (value == null) {
            return points;
        }
        String[] items = value.split(";", -1);
        for (String item : items) {
            if (TimeSeriesData.isEmptyValue(item)) {
                points.add(new StudyPoint(Long.MAX_VALUE, null));
            } else {
                try {
                    points.add(new StudyPoint(Long.parseLong(item.trim()), null));
                } catch (NumberFormatException e) {
                    // a non-numeric point is the server's error text for that point
                    points.add(new StudyPoint(Long.MAX_VALUE, item));
                }
            }
        }
        return points;
    }

    @Override
    public StudyLineData copy() {
        List<StudyPoint> copied = new ArrayList<StudyPoint>(points.size());
        for (StudyPoint point : points) {
            copied.add(point.copy());
        }
        return new StudyLineData(id, slot, label, copied);
    }

    public String getId() {
        return id;
    }

    public String getLabel() {
        return label;
    }

    public String getTitle() {
        return id == null ? "" : id;
    }

    public int getColor() {
        return ChartData.TextLabel.parseColor(label);
    }

    public Integer getFactor() {
        return null;
    }

    public StudyLineFormat getFormat() {
        return StudyLineFormat.LINE;
    }

    public StudyLinePlacement getPlacement() {
        return StudyLinePlacement.fromId(slot);
    }

    public int getSize() {
        return points.size();
    }

    public long getValue(int index) {
        return points.get(index).getValue();
    }

    /** Largest value set, Long.MIN_VALUE when none is. */
    public long getMaxValue() {
        long max = Long.MIN_VALUE;
        for (StudyPoint point : points) {
            if (point.getValue() != Long.MAX_VALUE && point.getValue() > max) {
                max = point.getValue();
            }
        }
        return max;
    }

    /** Smallest value set, Long.MAX_VALUE when none is. */
    public long getMinValue() {
        long min = Long.MAX_VALUE;
        for (StudyPoint point : points) {
            if (point.getValue() < min) {
                min = point.getValue();
            }
        }
        return min;
    }

    public StudyPoint pointAt(StudyLineData line, int index) {
        return line != null && index >= 0 && index < line.points.size()
                ? line.points.get(index).copy() : new StudyPoint(Long.MAX_VALUE, null);
    }

    /**
     * A tick was appended: adds the incoming line's point at that tick's index (a missing point
     * when there is no incoming line), dropping the first point when the chart dropped its first tick.
     */
    public void merge(StudyLineData incoming, int index, boolean dropFirst) {
        if (dropFirst && !points.isEmpty()) {
            points.remove(0);
        }
        points.add(pointAt(incoming, index));
    }

    /** The last tick was updated in place: its point takes the incoming one at that index. */
    public void applyShift(StudyLineData incoming, int index) {
        if (points.isEmpty()) {
            points.add(pointAt(incoming, index));
        } else {
            points.set(points.size() - 1, pointAt(incoming, index));
        }
    }

    /** A backward pan put older ticks in front: their points go in front too. */
    public void applyPan(StudyLineData incoming, TimeSeriesPan pan) {
        if (incoming != null && pan != null && pan.isBackward()) {
            points.addAll(0, incoming.copy().points);
        }
    }

    @Override
    public String toString() {
        return "StudyLineData [id=" + id + ", slot=" + slot + ", label=" + label + ", points=" + points + "]";
    }
}

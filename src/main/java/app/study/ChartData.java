/*
 * Holds one chart's bar ticks, annotations, study lines and running price and volume range, and
 * exposes them through PriceDataSource views. init prepares the lists and sentinel ranges. Live
 * ticks then enter through appendTick, addTick or mergeUpdates, which widen the range via
 * applyTick and clampToRange. removeFirstTick trims the oldest tick and recomputes the bounds when
 * needed. Older history arrives through mergePan, which trims the incoming block with cutOff and
 * the slicing constructor, prepends it and combines the ranges; m_panValid and canPanBack decide
 * whether more history may be requested. The BaseSeries subclasses read these shared fields at
 * each call, so they reflect every merge.
 */
package app.study;

import common.ObjectUtils;

import control.PriceRule;

import orders.ConstructorTag;

import history.StudyLineData;
import history.TimeSeriesPan;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import utils.BaseLogger;
import utils.CollectionUtil;
import utils.MessageUtils;

import app.contract2.SecType;

public class ChartData implements MinMaxView {
    /**
     * The prefix carries this instance's hashCode, so log lines from separate copies and slices
     * can be told apart.
     */
    public final BaseLogger logger = new BaseLogger("35=w ChartData " + hashCode() + " : ");
    /**
     * After init the bounds hold sentinels, Long.MIN_VALUE for the max and Long.MAX_VALUE for the
     * min, and they only move once a tick with usable values passes through clampToRange.
     */
    public long m_maxPrice;
    /**
     * PriceSeries.setRange writes here the axis value whose formatted text is longest; init sets
     * Long.MIN_VALUE, which setRange treats as not yet measured.
     */
    public long m_widestPrice;
    public long m_minPrice;
    /**
     * Largest raw tick volume before lot-size scaling; zero and values flagged by
     * MessageUtils.isZeroOrMaxLong never count.
     */
    public long m_maxVolume;
    /**
     * Passed with prices to PriceRule.format and reported as getOffset by BaseSeries.
     */
    public long m_factor;
    /**
     * VolumeSeries multiplies each volume and the volume total by this.
     */
    public long m_lotSize;
    /**
     * Moves back to the start of each history slice merged by mergePan.
     */
    public FixDateHolder m_startTime;
    /**
     * Stays at the init start unless setDataOffset replaces it.
     */
    public FixDateHolder m_initialStartTime;
    /**
     * Greatest distance in milliseconds from m_startTime to a later tick time. applyTick grows it,
     * and mergePan adds a merged slice's period to it.
     */
    public long m_period;
    /**
     * Same measure, taken from m_initialStartTime instead.
     */
    public long m_initialPeriod;
    public long m_barLength;
    public double m_chartWidthScaleFactor;
    public ChoiceList m_chartLabel;
    public PriceRule m_priceRule;
    public List m_studies;
    public List m_ticks;
    public List m_annotations;
    public String m_exchangeTimeZone;
    public SecType m_securityType;
    public StudyData m_studiesData;
    /**
     * Zero disables the rolling trim in mergeUpdates and makes canPanBack return false.
     */
    public int m_maxTicks;
    public int m_dataOffset;
    /**
     * Both views are bound to this instance and read its fields at call time, so they stay current
     * after merges; each copy or slice builds its own pair.
     */
    public final PriceDataSource m_priceData = new PriceSeries(this);
    public final PriceDataSource m_volumeData = new VolumeSeries(this);
    public boolean m_panValid = true; //run-time flag
    /**
     * Static, so clearing it stops back-panning for every ChartData at once.
     */
    public static boolean panEnabled = true;
    public List m_studyValues;
    public List m_levels;

    public static boolean isSameTime(long time1, long time2) {
        // Long.MAX_VALUE marks an unset value, so two unset values never match; applyTick uses
        // this to compare tick prices with the range bounds.
        return time1 != Long.MAX_VALUE && time1 == time2;
    }

    public static void setWidestPrice(ChartData data, long widestPrice) {
        data.m_widestPrice = widestPrice;
    }

    public static List getAnnotations(ChartData data) {
        return data.m_annotations;
    }

    public static long getBarLength(ChartData data) {
        return data.m_barLength;
    }

    public static double getChartWidthScaleFactor(ChartData data) {
        return data.m_chartWidthScaleFactor;
    }

    public static ChoiceList getChartLabelSettings(ChartData data) {
        return data.m_chartLabel;
    }

    public static String getExchangeTimeZone(ChartData data) {
        return data.m_exchangeTimeZone;
    }

    public static long getFactor(ChartData data) {
        return data.m_factor;
    }

    public static long getInitialPeriod(ChartData data) {
        return data.m_initialPeriod;
    }

    public static FixDateHolder getInitialStartTime(ChartData data) {
        return data.m_initialStartTime;
    }

    public static long getLotSize(ChartData data) {
        return data.m_lotSize;
    }

    public static List getStudyValues(ChartData data) {
        return data.m_studyValues;
    }

    public static long getMaxPrice(ChartData data) {
        return data.m_maxPrice;
    }

    public static long getMaxVolume(ChartData data) {
        return data.m_maxVolume;
    }

    public static long getMinPrice(ChartData data) {
        return data.m_minPrice;
    }

    public static long getPeriod(ChartData data) {
        return data.m_period;
    }

    public static List getLevels(ChartData data) {
        return data.m_levels;
    }

    public static PriceRule getPriceRule(ChartData data) {
        return data.m_priceRule;
    }

    public static SecType getSecurityType(ChartData data) {
        return data.m_securityType;
    }

    public static FixDateHolder getStartTime(ChartData data) {
        return data.m_startTime;
    }

    public static List getStudies(ChartData data) {
        return data.m_studies;
    }

    public static StudyData getStudiesData(ChartData data) {
        return data.m_studiesData;
    }

    public static List getTicks(ChartData data) {
        return data.m_ticks;
    }

    public static long getWidestPrice(ChartData data) {
        return data.m_widestPrice;
    }

    /**
     * Widens the view's max/min range with the tick's high, low and close values.
     */
    public static void clampToRange(Tick2 tick, MinMaxView view) {
        long max = view.getMax();
        long close = tick.getClose();
        long high = tick.getHigh();
        // The max takes the high, and takes the close only when the high is unusable or not above
        // the current max. Example: max 100, high 105 and close 103 give max 105; with the high at
        // 0 the close 103 is used.
        if (!MessageUtils.isZeroOrMaxLong(high) && max < high) {
            view.setMax(high);
        } else if (!MessageUtils.isZeroOrMaxLong(close) && max < close) {
            view.setMax(close);
        }
        long min = view.getMin();
        long low = tick.getLow();
        // The min tries the low, then the close, then the high, stopping at the first usable value
        // below it. A tick with only a close still narrows an empty range: min Long.MAX_VALUE and
        // close 98 give min 98.
        if (!MessageUtils.isZeroOrMaxLong(low) && min > low) {
            view.setMin(low);
        } else if (!MessageUtils.isZeroOrMaxLong(close) && min > close) {
            view.setMin(close);
        } else if (!MessageUtils.isZeroOrMaxLong(high) && min > high) {
            view.setMin(high);
        }
    }

    /** The stroke width of every study line, in line-width units (StudyData.getLineWidth). */
    public static final int STUDY_LINE_WIDTH = 1;

    /**
     * Indexed view of m_studies. Study numbers are positions in that list and line numbers are
     * positions within a study, both resolved through getStudy and getLine, so an index out of
     * range fails in the list lookup. An instance exists only when init or the copy constructor
     * saw a non-null study list.
     */
    public class StudyData {

        /**
         * Return the number of studies.
         *
         * @return the number of studies
         */
        public int getStudyCount() {
            return getStudies(ChartData.this).size();
        }

        /**
         * Return the name of a single study.
         *
         * @param study study number within the chart
         * @return the name of the study
         * @see #getLineCount( int )
         */
        public String getStudyName(int study) {
            // The returned text is the study's getColor value, which getLabels also uses as the
            // fallback color name.
            return getStudy(study).getColor();
        }

        /**
         * Return the label for a single study line.
         *
         * @param study study number within the chart
         * @param line line number within study
         * @return the label for a single study line
         * @see #getStudyCount()
         */
        public String getLineLabel(int study, int line) {
            return getLine(study, line).getLabel();
        }

        /**
         * Return the data series for a single study line.
         *
         * @param study study number within the chart
         * @param lineIndex line number within study
         * @return the line's values as a price data series
         */
        public PriceDataSource getPriceSeries(int study, int lineIndex) {
            // Line values are copied into Tick2 objects once, so getColumn returns that snapshot
            // while getValueAt reads the line live. size() is inherited from BaseSeries and
            // reports the chart's tick count, not the line's size.
            final StudyLineData line = getLine(study, lineIndex);
            final int size = line.getSize();
            final List ticks = new ArrayList(size);
            for (int i = 0; i < size; ++i) {
                ticks.add(new Tick2(line.getValue(i)));
            }
            final long maxValue = line.getMaxValue();
            final long minValue = line.getMinValue();
            // The null tag selects the BaseSeries constructor that ignores it. The anonymous class
            // keeps ChartData.this as its outer instance, so inherited getters read this chart's
            // fields.
            return new BaseSeries(null) {
                @Override
                public long getTotal() {
                    // The line's max value serves as the series total and its min as the limit,
                    // replacing the chart's price range.
                    return maxValue;
                }

                @Override
                public AnnotationData getEntry(int index) {
                    return null;
                }

                @Override
                public long getLimit() {
                    return minValue;
                }

                @Override
                public long getValueAt(int index) {
                    return line.getValue(index);
                }

                @Override
                public ChartType getHistory() {
                    // ZERO_BAR lines draw as ZBAR; every other format draws as LINE.
                    return line.getFormat() == StudyLineData.StudyLineFormat.ZERO_BAR ? ChartType.ZBAR : ChartType.LINE;
                }

                @Override
                public int getCapacity() {
                    return 0;
                }

                @Override
                public Tick2 getColumn(int index) {
                    return (Tick2) ticks.get(index);
                }
            };
        }

        /**
         * Return the color for a single study line.
         *
         * @param study study number within the chart
         * @param line line number within study
         * @return line color
         * @see #getPriceSeries(int, int)
         */
        public int getLineColor(int study, int line) {
            return getLine(study, line).getColor();
        }

        /**
         * Return the line format for a single study line.
         *
         * @param study study number within the chart
         * @param line line number within study
         * @return line format
         * @see #getPriceSeries(int, int)
         */
        public StudyLineData.StudyLineFormat getLineFormat(int study, int line) {
            return getLine(study, line).getFormat();
        }

        /**
         * The stroke width of a single study line, in line-width units (LinePainter scales it by
         * line_width_unit). The study data carries no width of its own, so every study line is
         * drawn STUDY_LINE_WIDTH units wide.
         */
        public int getLineWidth(int study, int line) {
            return STUDY_LINE_WIDTH;
        }

        /**
         * Return the line placement for a single study line.
         *
         * @param study study number within the chart
         * @param line line number within study
         * @return line placement
         * @see #getPriceSeries(int, int)
         */
        public StudyLineData.StudyLinePlacement getLinePlacement(int study, int line) {
            return getLine(study, line).getPlacement();
        }

        /**
         * Return the number of lines for a single study.
         *
         * @param study study number within the chart
         * @return the number of lines for a single study
         * @see #getStudyCount()
         * @see #getLineLabel( int, int )
         * @see #getLine( int, int )
         */
        public int getLineCount(int study) {
            return getStudy(study).getLineCount();
        }

        public final StudyLineData getLine(int study, int line) {
            return getStudy(study).getLine(line);
        }

        /**
         * Return the list of labels for the study lines at the given index.
         *
         * @param dataIndex the index of the point in the studies' data series
         * @param priceRule the price rule to use for formatting
         * @return the list of TextLabels
         */
        public List getLabels(int dataIndex, PriceRule priceRule) {
            List labels = new ArrayList();
            // Labels come out in study order, then line order, one per line that has a set value
            // at dataIndex.
            for (history.StudyData stdata : (List<history.StudyData>) getStudies(ChartData.this)) {
                // fallback color name for lines that have none
                String defaultName = stdata.getColor();
                int lineCount = stdata.getLineCount();
                // foreach series
                for (int line = 0; line < lineCount; ++line) {
                    StudyLineData lineData = stdata.getLine(line);
                    // Lines shorter than dataIndex + 1 are skipped rather than read past their
                    // end.
                    if (dataIndex >= lineData.getSize()) {
                        continue;
                    }

                    Integer factor = lineData.getFactor();
                    // A line without its own factor is formatted with 100.
                    long factorLong = factor == null ? 100 : factor.longValue();
                    long value = lineData.getValue(dataIndex);
                    // Long.MAX_VALUE marks no value at this point, so that line gets no label.
                    if (value != Long.MAX_VALUE) {
                        String formatted = RangeFormatters.formatValue(value, factorLong, priceRule);
                        // The line's label text is parsed as a color. When it is null, the study's
                        // getColor text is used, and unparsable text yields the parseColor
                        // default.
                        String colorName = lineData.getLabel();
                        if (colorName == null) {
                            colorName = defaultName;
                        }
                        int color = TextLabel.parseColor(colorName);
                        labels.add(new TextLabel(lineData.getTitle().toUpperCase(), formatted, color));
                    }
                }
            }
            return labels;
        }
    }

    /**
     * Leaves every list null, so init must run before ticks are added, merged or counted.
     */
    public ChartData() {
    }


    /**
     * Ticks, annotations and studies pass through CollectionUtil.unwrapAll. The remaining object
     * fields, such as start times, price rule and levels, are assigned by reference and shared
     * with the source. A new StudyData is created so it reads this instance's study list.
     */
    public ChartData(ChartData target) {
        m_ticks = CollectionUtil.unwrapAll( target.m_ticks);
        this.m_annotations = CollectionUtil.unwrapAll( target.m_annotations);
        this.m_maxPrice = target.m_maxPrice;
        this.m_widestPrice = target.m_widestPrice;
        this.m_minPrice = target.m_minPrice;
        this.m_maxVolume = target.m_maxVolume;
        this.m_factor = target.m_factor;
        this.m_lotSize = target.m_lotSize;
        this.m_startTime = target.m_startTime;
        this.m_initialStartTime = target.m_initialStartTime;
        this.m_period = target.m_period;
        this.m_initialPeriod = target.m_initialPeriod;
        this.m_barLength = target.m_barLength;
        this.m_chartWidthScaleFactor = target.m_chartWidthScaleFactor;
        this.m_chartLabel = target.m_chartLabel;
        this.m_priceRule = target.m_priceRule;
        this.m_exchangeTimeZone = target.m_exchangeTimeZone;
        this.m_securityType = target.m_securityType;
        this.m_studies = CollectionUtil.unwrapAll( target.m_studies);
        this.m_panValid = target.m_panValid;
        this.m_maxTicks = target.m_maxTicks;
        this.m_dataOffset = target.m_dataOffset;
        if (this.m_studies != null) {
            this.m_studiesData = new StudyData();
        }
        this.m_studyValues = target.m_studyValues;
        this.m_levels = target.m_levels;
    }


    /**
     * Builds the backward pan slice that cutOff returns. It keeps ticks 0..lastIndex of the source
     * and the annotations timed between the slice's first and last tick inclusive, recomputes
     * ranges and periods from those ticks, and cuts each study to the same length. Example: 10
     * source ticks and lastIndex 3 give last 4, keeping ticks 0 to 3. Factor, lot size and study
     * data stay at defaults; mergePan reads only ticks, ranges, period, start time, annotations
     * and studies.
     */
    public ChartData(ChartData source, int lastIndex, TimeSeriesPan ask) {
        if (!ask.isBackward()) {
            logger.err("Chart data only backward cut is supported!");
            m_ticks = new ArrayList();
            return;
        }
        int last = Math.min(lastIndex + 1, source.getTickList().size());
        // subList is a view over the source's list, so the slice shares both its Tick2 objects and
        // its backing storage with the source.
        m_ticks = source.getTickList().subList(0, last);
        // On an empty slice or an unset first time, the object keeps only the tick list; start
        // times, annotations and studies stay null.
        if (m_ticks.size() == 0 || !( (Tick2) (m_ticks.get(0))).isTimeSet()) {
            logger.err("Pan cut off failed!");
            return;
        }

        // Both start times must be set before the applyTick loop below, since applyTick measures
        // periods from each of them.
        m_startTime = source.getCurrentStartTime();
        this.m_initialStartTime = source.m_initialStartTime;
        long firstTime = ( (Tick2) (m_ticks.get(0))).getTime();
        long lastTime = ( (Tick2) (m_ticks.get(m_ticks.size() - 1))).getTime();
        m_annotations = new ArrayList();
        Iterator iterator = source.m_annotations.iterator();
        AnnotationData annotation;

        while (iterator.hasNext()) {
            annotation = (AnnotationData) iterator.next();
            if (annotation.getTime() >= firstTime && annotation.getTime() <= lastTime) {
                m_annotations.add(annotation);
            }
        }

        // Ranges and periods are rebuilt from the sliced ticks. The ranges start from the same
        // sentinels that init sets.
        m_maxPrice = Long.MIN_VALUE;
        m_minPrice = Long.MAX_VALUE;
        m_maxVolume = Long.MIN_VALUE;
        for (Tick2 tick : (List<Tick2>) m_ticks) {
            applyTick(tick, true);
        }

        // Each history.StudyData is cut with the same length and pan direction as the ticks.
        m_studies = new ArrayList(source.getStudyList().size());
        for (history.StudyData study : (List<history.StudyData>) source.getStudyList()) {
            m_studies.add(new history.StudyData(study, last, ask));
        }
        // Pan permission is taken from the source, not recomputed for the smaller slice.
        m_panValid = source.canPanBack();
        m_maxTicks = source.m_maxTicks;
    }

    /**
     * Resets this instance for a fresh load. List capacities come from the two counts, both start
     * times point at startTime, the ranges take their sentinels and the periods restart at 0. A
     * StudyData view is made only when studies is non-null.
     */
    public void init(int ticksCount, int tickerIdsCount, long factor,
              int lotSize, FixDateHolder startTime, long barLength,
              double chartWidthScaleFactor, String chartLabelName,
              PriceRule priceRule, List studies, List studyValues, List levels) {
        m_ticks = new ArrayList(ticksCount);
        m_annotations = new ArrayList(tickerIdsCount);
        m_factor = factor;
        m_lotSize = lotSize;
        // One FixDateHolder is shared by both fields until mergePan or setDataOffset replaces one
        // of them.
        m_startTime = m_initialStartTime = startTime;

        m_maxPrice = Long.MIN_VALUE;
        m_minPrice = Long.MAX_VALUE;
        m_maxVolume = Long.MIN_VALUE;
        m_widestPrice = Long.MIN_VALUE;
        m_barLength = barLength;
        m_period = m_initialPeriod = 0;
        m_chartWidthScaleFactor = chartWidthScaleFactor;
        m_chartLabel = new ChoiceList(chartLabelName);
        m_priceRule = priceRule;
        m_studies = studies;
        if (studies != null) {
            m_studiesData = new StudyData();
        }
        m_studyValues = studyValues;
        m_levels = levels;
    }

    /**
     * After this, canPanBack returns false; no method of this class sets the flag back to true.
     */
    public void invalidate() {
        m_panValid = false;
    }

    /**
     * Only the offset and the initial start time change; m_initialPeriod keeps the value measured
     * from the old base.
     */
    public void setDataOffset(int tickCount, FixDateHolder timeStampBase) {
      m_dataOffset = tickCount;
      m_initialStartTime = timeStampBase;
    }

    public long getFactor() {
        return m_factor;
    }

    /**
     * Run after a recompute so the bounds are not left at sentinels. With no usable tick both
     * become 0; when only one side stayed unset it copies the other, e.g. min Long.MAX_VALUE and
     * max 120 give min 120.
     */
    public void resetRange() {
        if (m_minPrice == Long.MAX_VALUE && m_maxPrice == Long.MIN_VALUE) { //this is allowed start state
            m_minPrice = m_maxPrice = 0;
        } else {
            if (m_minPrice == Long.MAX_VALUE) {
                m_minPrice = m_maxPrice;
            }
            if (m_maxPrice == Long.MIN_VALUE) {
                m_maxPrice = m_minPrice;
            }
        }
    }

    /*
     * Adding widens the price/volume range and period with the tick; removing recomputes the
     * range from the remaining ticks when the removed tick held one of its bounds.
     */
    public void applyTick(Tick2 tick, boolean add) {
        if (add) {
            clampToRange(tick,this);
            if (!MessageUtils.isZeroOrMaxLong(tick.getVolume())) {
                m_maxVolume = m_maxVolume < tick.getVolume() ? tick.getVolume() : m_maxVolume;
            }

            if (tick.isTimeSet()) {
                // Periods are measured only forward. A tick at 1,060,000 ms with a start at
                // 1,000,000 ms raises m_period to 60,000, while ticks before the start leave it
                // unchanged.
                long time = tick.getTime();
                long initialTime = m_startTime.getDateMillis();
                if (time > initialTime) {
                    m_period = Math.max(time - initialTime, m_period);
                }
                initialTime = m_initialStartTime.getDateMillis();
                if (time > initialTime) {
                    m_initialPeriod = Math.max(time - initialTime, m_initialPeriod);
                }
            }
        } else {
            // Removal triggers a full recompute only when the tick matched a current bound;
            // otherwise the range is unaffected. The tick must already be out of m_ticks, or the
            // recompute would count it again.
            if (isSameTime(tick.getHigh(), m_maxPrice) || isSameTime(tick.getClose(), m_maxPrice)
                    || isSameTime(tick.getLow(), m_minPrice) || isSameTime(tick.getClose(), m_minPrice)
                    || isSameTime(tick.getVolume(), m_maxVolume)) {
                this.m_maxPrice = Long.MIN_VALUE;
                this.m_minPrice = Long.MAX_VALUE;
                this.m_maxVolume = Long.MIN_VALUE;
                // addTick with onlyApplyToStats true re-widens the range without re-adding ticks.
                // Periods are not reset, so they keep their earlier maximum.
                for (Object o : m_ticks) {
                    addTick((Tick2) o, true);
                }
                resetRange();
            }

        }
    }

    /**
     * With onlyApplyToStats true the tick is not added to m_ticks, and only the range and periods
     * are widened.
     */
    public void addTick(Tick2 t, boolean onlyApplyToStats) {
        if (!onlyApplyToStats) {
            m_ticks.add(t);
        }
        applyTick(t, true);
    }

    /**
     * Base for the price, volume and study-line views. It maps the PriceDataSource getters onto
     * this chart's fields at each call, so subclasses supply only values, totals and limits. The
     * ConstructorTag argument is ignored.
     */
    public abstract class BaseSeries implements PriceDataSource {

        public BaseSeries(ConstructorTag tag) {
            this();
        }

        public BaseSeries() {
        }

        @Override
        public void setRange(long start, long step) {
        }

        @Override
        public ChartType getHistory() {
            return null;
        }

        /**
         * Several getters map onto differently named fields: getFixDate is the current start time,
         * getLabel the exchange time zone, getOffset the factor, getStart and getEnd the initial
         * and current periods, getTimestamp the widest price and getBase the lot size.
         */
        @Override
        public FixDateHolder getFixDate() {
            return getStartTime(ChartData.this);
        }

        @Override
        public String getLabel() { //Exchange timezone
            return getExchangeTimeZone(ChartData.this);
        }

        @Override
        public long getOffset() {
            return getFactor(ChartData.this);
        }

        @Override
        public Double getPrice() {
            // Percent change from the first to the last value: start 200 and end 210 give 5.0. No
            // values gives null, and a first value of 0 gives an infinite or NaN result from
            // double division rather than an exception.
            int size = size();
            Double percent = null;
            if (size > 0) {
                double start = getValueAt(0);
                double end = getValueAt(size - 1);
                percent = (end / start - 1) * 100;
            }

            return percent;
        }

        @Override
        public AnnotationData getEntry(int index) {
            // Looks up an annotation by position in the chart's list; getCapacity reports that
            // list's size.
            return (AnnotationData) getAnnotations(ChartData.this).get(index);
        }

        @Override
        public List getLabelsValue(int index, PriceRule rule) {
            return null;
        }

        @Override
        public int size() {
            return getTicks(ChartData.this).size();
        }

        @Override
        public long getStart() {
            return getInitialPeriod(ChartData.this);
        }

        @Override
        public long getEnd() {
            return getPeriod(ChartData.this);
        }

        @Override
        public List getAll() {
            return getLevels(ChartData.this);
        }

        @Override
        public FixDateHolder getDateHolder() {
            return getInitialStartTime(ChartData.this);
        }

        @Override
        public PriceRule getControl() {
            return getPriceRule(ChartData.this);
        }

        @Override
        public long getTimestamp() {
            return ChartData.getWidestPrice(ChartData.this);
        }

        @Override
        public SecType getQuote() {
            return getSecurityType(ChartData.this);
        }

        @Override
        public double getRatio() {
            return getChartWidthScaleFactor(ChartData.this);
        }

        @Override
        public long getDuration() {
            return getBarLength(ChartData.this);
        }

        @Override
        public long getBase() {
            return getLotSize(ChartData.this);
        }

        @Override
        public int getCapacity() {
            return getAnnotations(ChartData.this).size();
        }

        @Override
        public List getRows() {
            return getStudyValues(ChartData.this);
        }

        @Override
        public long getRowValue(int i) {
            // Row values are always the chart's tick times, whatever values the subclass reports.
            return ((Tick2) getTicks(ChartData.this).get(i)).getTime();
        }

        @Override
        public ChoiceList getMode() {
            return null;
        }

        @Override
        public Tick2 getColumn(int index) {
            return (Tick2) getTicks(ChartData.this).get(index);
        }

    }

    public List getAnnotations() {
        return m_annotations;
    }

    @Override
    public long getMin() {
        return m_minPrice;
    }

    @Override
    public void setMin(long min) {
        m_minPrice = min;
    }

    @Override
    public long getMax() {
        return m_maxPrice;
    }

    @Override
    public void setMax(long max) {
        m_maxPrice = max;
    }

    public boolean canPanBack() {
        // All three must hold: the static switch, this chart's flag, and room below m_maxTicks.
        // With m_maxTicks 0 the result is always false.
        return panEnabled && m_panValid && m_ticks.size() < m_maxTicks;
    }

    /**
     * Trims this incoming block against boundary, the oldest tick already held. It returns this
     * unchanged when boundary is null or nothing overlaps. It returns null on a non-pan request,
     * on empty data, or when no timed tick lies beyond the boundary.
     */
    public final ChartData cutOff(Tick2 boundary, TimeSeriesPan pan) {
        if (!pan.isPan()) {
            logger.err("Chart data only backward and forward cuts are supported! " + pan);
            return null;
        }
        if (m_ticks.size() == 0) {
            logger.err("Pan data is empty ! Nothing to cut off");
            return null;
        }
        if (boundary == null) {
            return this;
        }
        long time = boundary.getTime();
        Tick2 last = (Tick2) m_ticks.get(m_ticks.size() - 1);
        Tick2 first = (Tick2) m_ticks.get(0);
        // Nothing overlaps when the whole incoming block is older than the boundary (backward) or
        // newer (forward), so this is returned as is.
        if (pan.isBackward() && last.getTime() < time) {
            return this;
        }
        if (!pan.isBackward() && first.getTime() > time) {
            return this;
        }
        // index of the first tick (from the cut side) lying beyond the boundary; MAX_VALUE if none
        int index = Integer.MAX_VALUE;
        // Backward picks the newest timed tick strictly before the boundary: times 10, 20, 30, 40
        // with boundary 30 give index 1, so the slice keeps 10 and 20. Both scans pass over ticks
        // with no time set.
        if (pan.isBackward()) {
            for (int i = getTickList().size() - 1; i >= 0; i--) {
                Tick2 tick = (Tick2) getTickList().get(i);
                if (tick.isTimeSet() && tick.getTime() < time) {
                    index = i;
                    break;
                }
            }
        } else {
            for (int i = 0; i < getTickList().size(); i++) {
                Tick2 tick = (Tick2) getTickList().get(i);
                if (tick.isTimeSet() && tick.getTime() > time) {
                    index = i;
                    break;
                }
            }
        }
        if (index == Integer.MAX_VALUE) {
            logger.err("Unable to merge incoming data due to tick time mismatch !");
            return null;
        }
        // The slicing constructor keeps ticks 0..index and supports only backward pans.
        return new ChartData(this, index, pan);
    }

    public void logPanState() {
        logger.debug("Can pan back: " + canPanBack() + " ticks:" + m_ticks.size() + " max:" + m_maxTicks);
    }

    public PriceDataSource getVolumeSeries() {
        return m_volumeData;
    }

    public PriceDataSource getPriceSeries() {
        return m_priceData;
    }

    public history.StudyData getStudy(int index) {
        return (history.StudyData) m_studies.get(index);
    }

    /**
     * Prepends older history. newData is trimmed by cutOff against this chart's oldest tick, then
     * its start time, ranges, period, ticks, annotations and studies are folded in. Rejected input
     * is logged, and every rejection except an unsupported pan type also clears m_panValid.
     */
    public void mergePan(ChartData newData, TimeSeriesPan askType) {
       List is0 = newData.getTickList();
        // Empty incoming ticks, or a start time equal to the current one, mean the request brought
        // nothing new.
        if (is0 != null && is0.size() == 0 || ObjectUtils.objectsEqual(newData.getCurrentStartTime(), getCurrentStartTime())) {
            m_panValid = false;
            logger.warning("Incoming pan data is empty or duplicate! ticks: " + listSizeOrNull(is0) +
                    " time in: " + newData.getCurrentStartTime() + " current time:" + getCurrentStartTime());
            return;
        }
        if (askType == null || !askType.isBackward()) {
            logger.err("Unable to process study chart pan! Not supported type:" + askType);
            return;
        }
        // The newest incoming tick and the oldest current tick must both carry times, since cutOff
        // compares them. With no current ticks the boundary is null and cutOff returns newData
        // whole.
        Tick2 iLast = (Tick2) is0.get(is0.size() - 1);
        Tick2 iFirst =  m_ticks.isEmpty() ? null : (Tick2) m_ticks.get(0);

        if (askType.isBackward() && (!iLast.isTimeSet() || (iFirst != null && !iFirst.isTimeSet()))) {
            m_panValid = false;
            logger.err("Unable to process study chart pan! Due to invalid tick times: last incoming:"
                            + iLast + " first current:" + iFirst);
            return;
        }
        ChartData is1 = newData.cutOff(iFirst, askType);
        if (is1 == null || is1.getTickList().size() == 0) {
            m_panValid = false;
            logger.err("Unable to merge incoming data due to tick time mismatch !");
            return;
        }
        m_startTime = is1.getCurrentStartTime();
        // The slice's bounds are combined with the current ones through LongBounds, and its period
        // is added to this one.
        m_maxPrice = LongBounds.maxIgnoringUnset(m_maxPrice, is1.m_maxPrice);
        m_minPrice = LongBounds.minIgnoringUnset(m_minPrice,is1.m_minPrice);
        m_widestPrice = LongBounds.maxIgnoringUnset(m_widestPrice, is1.m_widestPrice);
        m_maxVolume = LongBounds.maxIgnoringUnset(m_maxVolume,  is1.m_maxVolume);
        m_period += is1.m_period;
        // Inserting at index 0 keeps both lists oldest first, with the older slice ahead of the
        // existing data.
        m_ticks.addAll(0, is1.getTickList());
        m_annotations.addAll(0, is1.getAnnotations() );
        if (m_studies != null) {
            for ( history.StudyData study : (List<history.StudyData>) m_studies) {
                // Each current study takes its pan data from the slice's study list.
                study.applyPan(is1.getStudyList(), askType);
            }
        }
    }


    /**
     * Returns the size boxed, or null for a null list, for use in log text.
     */
    public final Object listSizeOrNull(List list) {
        return list != null ? list.size() : list;
    }

    /**
     * Applies a live update batch in order. Each incoming tick either updates the last held tick
     * when the times match, or is appended after the oldest tick is dropped once m_maxTicks is
     * reached. Studies are kept in step using the incoming position i.
     */
    public void mergeUpdates(ChartData newData) {
        List newTicks = newData.getTickList();
        List newStudies = newData.getStudyList();
        if (newTicks == null || newTicks.size() <=0){
                return;
        }

        List ticks = getTickList();

        for (int i = 0; i < newTicks.size(); i++) {
           Tick2 iTick = (Tick2) newTicks.get(i);
           // Ticks whose isValid() returns true are logged and skipped; only the others are
           // merged.
           if (iTick.isValid()) {
               MessageUtils.logWarning("error tick notification recived");
               continue;
           }
            Tick2 oLastTick = ((ticks.size() - 1) >= 0) ? (Tick2) getTickList().get(ticks.size() - 1) : null;
            // An incoming time of Long.MAX_VALUE also counts as an update to the last bar, so
            // while a last tick exists an untimed tick never becomes a new bar.
            final boolean updateLast = (oLastTick != null && (ObjectUtils.objectsEqual(oLastTick.getTime(), iTick.getTime() ) || iTick.getTime() == Long.MAX_VALUE));
            if (updateLast) {
                oLastTick.mergeFrom(iTick);
                // The last tick is merged in place and only widens the range here; a lower high in
                // the update does not shrink the bounds.
                addTick(oLastTick, true);
                if (logger.extLogEnabled()) {
                    logger.debug("tick upd: " + oLastTick);
                }
                if (getStudyList() != null && newStudies != null) {
                    for (Iterator ii = getStudyList().iterator(); ii.hasNext();) {
                        history.StudyData o = (history.StudyData) ii.next();
                        o.applyShift(newStudies, i);
                    }
                }
            } else {
                // Rolling window: with m_maxTicks 500 and 500 ticks held, the oldest is dropped
                // before the append, leaving 500. removeFirst is passed on so each study can drop
                // its first point too.
                final boolean removeFirst = m_maxTicks > 0 && getTickCount() >= m_maxTicks;
                if (removeFirst) {
                    removeFirstTick();
                }

                appendTick(iTick);
                if (logger.extLogEnabled()) {
                    logger.debug("tick add: " + iTick);
                }
                if (getStudyList() != null) {
                    for (Iterator ii = getStudyList().iterator(); ii.hasNext();) {
                        history.StudyData o = (history.StudyData) ii.next();
                        o.mergeFrom(newStudies, i, removeFirst);
                    }
                }
            }

        }

        // Every annotation in newData is appended once per update batch.
        if (newData.getAnnotations().size() > 0) {
            for (AnnotationData o : (List<AnnotationData>) newData.getAnnotations()) {
                appendAnnotation(o);
                logger.log(("Annotation added :" + o));
            }
        }
    }

    public void setMaxTicks(int maxTicks) {
        m_maxTicks = maxTicks;
    }

    public List getLevels() {
        return m_levels;
    }

    public List getStudyValues() {
        return m_studyValues;
    }

    public void setExchangeTimeZone(String exchangeTimeZone) {
        this.m_exchangeTimeZone = exchangeTimeZone;
    }

    public void setSecurityType(SecType securityType) {
        m_securityType = securityType;
    }

    /**
     * Clearing the flag makes canPanBack refuse further history requests.
     */
    public void onPanError(String reason) {
        logger.warning("onPanError() reason=" + reason + "; ticks: "+listSizeOrNull(m_ticks));
        m_panValid = false;
    }

    public void removeFirstTick() {

        Tick2 o = null;
        if (m_ticks.size() > 0) {
            // Removal comes before applyTick(false) so the bound recompute no longer sees this
            // tick; an empty list is a no-op.
            o = (Tick2) m_ticks.remove(0);
        }
        if (o != null) {
            applyTick(o, false);
        }
    }

    public void appendAnnotation(AnnotationData annotation) {
        m_annotations.add(annotation);
    }

    public void addAnnotation(String title, String description, long time) {
        appendAnnotation(new AnnotationData(title, description, time));
    }

    public void appendTick(Tick2 tick) {
        addTick(tick, false);
    }

    public int getTickCount() {
        return m_ticks.size();
    }

    public int getDataOffset() {
        return m_dataOffset;
    }

    public FixDateHolder getCurrentStartTime() {
        return m_startTime;
    }

    public List getStudyList() {
        return m_studies;
    }

    public StudyData getStudiesData() {
        return m_studiesData;
    }

    public List getTickList() {
        return m_ticks;
    }

    @Override
    public String toString() {
        // m_chartLabel is dereferenced, so this needs an instance on which init or the copy
        // constructor has set it.
        return "ChartData [" +
            ", m_maxPrice=" + m_maxPrice +
            ", m_widestPrice=" + m_widestPrice +
            ", m_minPrice=" + m_minPrice +
            ", m_maxVolume=" + m_maxVolume +
            ", m_factor=" + m_factor +
            ", m_lotSize=" + m_lotSize +
            ", m_startTime=" + m_startTime +
            ", m_initialStartTime=" + m_initialStartTime +
            ", m_period=" + m_period +
            ", m_initialPeriod=" + m_initialPeriod +
            ", m_barLength=" + m_barLength +
            ", m_chartWidthScaleFactor=" + m_chartWidthScaleFactor +
            ", m_chartLabel=" + m_chartLabel.getName() +
            ", m_priceRule=" + m_priceRule +
            ", m_studies=" + m_studies +
            ", m_priceData=" + m_priceData +
            ", m_volumeData=" + m_volumeData +
            ", m_ticks=" + m_ticks +
            ", m_annotations=" + m_annotations +
                ", m_exchangeTimeZone=" + m_exchangeTimeZone +
                ", m_securityType=" + m_securityType +
                ", m_studiesData=" + m_studiesData +
                "]";
    }

    public FixDateHolder getInitialStartTimeSeries() {
        return m_initialStartTime;
    }

    /**
     * Immutable label data. upperText is stored upper-cased, and the three-argument constructor
     * sets width and placement to 0.
     */
    public static class TextLabel {
        public final String name;
        public final String upperText;
        public final int color;
        public final int width;
        public final int placement;

        public TextLabel(String name, String upperText, int color) {
            this(name, upperText, color, 0, 0);
        }

        public TextLabel(String name, String upperText, int color, int width, int placement) {
            this.name = name;
            this.upperText = upperText.toUpperCase();
            this.color = color;
            this.width = width;
            this.placement = placement;
        }

        public static int parseColor(String str) {
            // Returned unchanged for null text, or for text Integer.parseInt cannot read in base
            // 16.
            int color = 0xFFFFFFFF;
            if (str != null) {
                try {
                    if (str.startsWith("#")) {
                        str = str.substring(1);
                    }
                    // Parsing into an int means eight-digit values above 7FFFFFFF hex throw and
                    // fall back to the default; non-hex names do the same.
                    color = Integer.parseInt(str, 16);
                    // The top byte is forced to FF: "#00FF00" parses to 0x0000FF00 and returns
                    // 0xFF00FF00.
                    color = (color | 0xFF000000);
                } catch (NumberFormatException e) {
                }
            }

            return color;
        }

        public int getColor() {
            return color;
        }

        public int getWidth() {
            return width;
        }

        public String getName() {
            return name;
        }

        public int getPlacement() {
            return placement;
        }

        public String getUpperText() {
            return upperText;
        }

    }
}

package chart;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import app.shared.chart.ChartHelper;

import app.study.CalendarFormatter;
import app.study.Granularity;
import app.study.PriceDataSource;

/**
 * Параметры для рисования времени на временной оси графика,
 * включая расширенные метки за концом данных.
 */
public class TimeLabelParams {
    /**
     * Набор меток времени.
     */
    final public List labels = new ArrayList();

    /**
     * Источник данных котировок,
     * используемый для извлечения времени, длительности
     * и других данных, необходимых для построения меток времени.
     */
    final public PriceDataSource axis;

    /**
     * Текущий используемый масштаб времени.
     */
    public TimeScale currentScale;

    /**
     * Начало и окончание оси времени,
     * соответствующие диапазону отображаемых данных.
     */
    public Date startTime, endTime;

    /**
     * Максимальная дата из доступных котировок,
     * используется как граница для расширенных меток.
     */
    public Date maxTime;

    /**
     * Если true, то расширенные метки и метка с индексом 0
     * не добавляются.
     */
    final public boolean skipFirst;

    /**
     * Флаг, указывающий, нужно ли выводить метки по дням.
     */
    public boolean showDays = false;

    /**
     * Подписи для метки "сегодня" и "горизонта",
     * если такие существуют.
     */
    public String todayLabel, horizonLabel;

    /**
     * Создает экземпляр параметров для построения меток времени по умолчанию.
     *
     * @param axis источник данных котировок,
     *             используемый для инициализации времени, масштаба и границ.
     */
    public TimeLabelParams(final PriceDataSource axis) {
        this(axis, false);
    }

    /**
     * Создает экземпляр параметров для построения меток времени
     * с указанием флага предотвращения рисования расширенных данных.
     *
     * @param axis      источник данных котировок,
     *                  используемый для инициализации времени, масштаба и границ.
     * @param skipFirst если true, то дополнительные расширенные метки не добавляются,
     *                  и показываются только стандартные подписи времени.
     */
    public TimeLabelParams(final PriceDataSource axis, final boolean skipFirst) {
        this.axis = axis;
        this.skipFirst = skipFirst;
        initialize(skipFirst);
    }

    /**
     * Производит корректировку даты на основе детализации.
     *
     * @param cal         календарь для корректировки.
     * @param date        исходная дата.
     * @param granularity детализация даты.
     * @param positive    если true, то дату корректировать вперед,
     *                    если false - назад.
     */
    public static Date shiftDate(final Calendar cal,
                                 final Date date,
                                 final Granularity granularity,
                                 final boolean positive) {
        // Shifts by the fixed millisecond length first, then by calendar months, so month-based
        // units follow month lengths. The Calendar is changed in place and its time is returned.
        final long ms = granularity.toMillis();
        cal.setTimeInMillis(date.getTime() + (positive ? ms : -ms));
        final int months = granularity.getMonths();
        if (months > 0) {
            cal.add(Calendar.MONTH, positive ? months : -months);
        }
        return cal.getTime();
    }

    /**
     * Проверяет, укладывается ли длина интервала в один день.
     *
     * @param frameLength длина области/фрейма даты
     * @return true, если длина меньше или равна одному дню.
     */
    public static boolean isWithinDay(final long frameLength) {
        // 86400000 ms is one day; a length of exactly one day counts as within a day.
        return frameLength <= 86400000L;
    }

    /**
     * Вспомогательная функция для добавления расширенных меток к графику
     * после последней котировки, вплоть до максимальной даты + 6.5 часов.
     *
     * @param cal    календарь, используемый для создания временных меток.
     * @param scale  текущий масштаб времени для форматирования дат.
     * @param detail единица детализации времени, соответствующая масштабу.
     * @param time   дата первой расширенной метки.
     * @param end    время, от которого отсчитываются индексы расширенных меток.
     * @param limit  время первой расширенной метки в мс.
     */
    public final void addExtendedLabels(final Calendar cal,
                                        final TimeScale scale,
                                        final Granularity detail,
                                        final Date time,
                                        final long end,
                                        final long limit) {
        // Duration comes in seconds, so it is multiplied by 1000; a zero duration would make the
        // index division below throw.
        final long delta = axis.getDuration() * 1000L;
        // Extended labels run up to 23400000 ms (6.5 hours) past the newest quote time.
        final long ext = maxTime.getTime() + 23400000L;
        final int n = axis.size() - 1;
        Date cTime = time;
        long cEnd = limit;

        for (int iterations = 0; cEnd < ext; iterations++) {
            // The offset in bars past the end time is added to the last index, e.g. with 5-minute
            // bars (300000 ms), 900000 ms past the end gives last index + 3.
            final int ti = (int) ((cEnd - end) / delta);
            final String label = scale.format(
                    ChartHelper.adjustDateToTimeZone(cTime, axis.getLabel(), axis.getQuote()),
                    cal);
            labels.add(new TimeLabel(ti + n, label, true, LabelType.NORMAL));
            cTime = shiftDate(cal, cTime, detail, true);
            cEnd = cTime.getTime();
            // не более 50 меток
            if (iterations + 1 == 50) {
                break;
            }
        }
    }

    /**
     * Вспомогательная функция для добавления меток времени на временную шкалу графика.
     *
     * @param cal       календарь, используемый для вычисления временных меток.
     * @param scale     масштаб времени, используемый для форматирования дат и типов периодов.
     * @param labelType тип добавляемых меток.
     */
    public final void addLabels(final Calendar cal,
                                final TimeScale scale,
                                final LabelType labelType
    ) {
        final long da = startTime.getTime();
        final long endTs = endTime.getTime();
        final Granularity srcDetail = TimeScale.getUnit(scale);
        // Starts from the end time truncated to the scale unit. If truncation lands after the end,
        // it steps back one unit so the first label is inside the range.
        Date time = srcDetail.truncate(endTime, cal).getTime();
        long ct = time.getTime();

        if (ct > endTs) {
            time = shiftDate(cal, time, srcDetail, false);
            ct = time.getTime();
        }

        int size = axis.size();
        for (int iterations = 0; ct >= da; iterations++) {
            // Walks backward one unit at a time. Each search is bounded by the previous hit (size
            // = i), so indexes come out in non-increasing order.
            final int i = findFirstIndexAfter(time, size);
            if (i == -1) {
                break;
            }
            // With skipFirst, a label at index 0 is dropped.
            if ((size - i) > 0 && (!skipFirst || i > 0)) {
                final String label = scale.format(
                        ChartHelper.adjustDateToTimeZone(time, axis.getLabel(), axis.getQuote()),
                        cal);
                labels.add(new TimeLabel(i, label, false, labelType));
            }
            time = shiftDate(cal, time, srcDetail, false);
            ct = time.getTime();
            // не более 50 меток
            if (iterations + 1 == 50) {
                break;
            }
            size = i;
        }

        if (!skipFirst) {
            final long axisLen = axis.getStart();
            final long srcLen = srcDetail.toMillis();
            // Extended labels are added only for intraday data, where both the axis length and the
            // unit are at most one day.
            if (isWithinDay(axisLen) && isWithinDay(srcLen)) {
                Date cTime = srcDetail.truncate(endTime, cal).getTime();
                long cEnd = cTime.getTime();

                // The first extended label must not be before the end time, so it is moved forward
                // one unit when needed.
                if (cEnd < endTs) {
                    cTime = shiftDate(cal, cTime, srcDetail, true);
                    cEnd = cTime.getTime();
                }
                addExtendedLabels(cal, scale, srcDetail, cTime, endTs, cEnd);
            }
        }
    }

    /**
     * Устанавливает специальные текстовые метки для различных позиций времени
     * (сегодня и горизонт), формируя собственные метки.
     *
     * @param todayLabel   текстовая подпись для текущей даты.
     * @param horizonLabel текстовая подпись для горизонта.
     */
    public void setSpecialLabels(final String todayLabel, final String horizonLabel) {
        this.todayLabel = todayLabel;
        this.horizonLabel = horizonLabel;
    }

    /**
     * Находит ближайший индекс данных к указанному времени.
     *
     * @param time   искомое время.
     * @param offset смещение/первый индекс, из которого начинается поиск.
     * @return ближайший индекс данных к указанному времени, последний индекс,
     * если время позже всех данных, или -1, если данных нет.
     */
    public int findNearestIndex(final long time, final int offset) {
        final int fb = offset;
        final int size = axis.size();
        int index = -1;
        long p = 0L;
        int i = fb;
        // Linear scan from offset. It returns whichever neighbour is closer; a tie goes to the
        // earlier index. When offset is already at or past the time, it returns offset itself.
        while (i < size) {
            final long pos = axis.getRowValue(i);
            if (time <= pos) {
                if (i == fb) {
                    index = i;
                    break;
                } else {
                    index = (time - p) > (pos - time) ? i : i - 1;
                    break;
                }
            } else {
                p = pos;
            }
            ++i;
        }
        if (index == -1) {
            // If the time is after all scanned rows, the last index is returned; it is -1 only for
            // empty data.
            index = size > 0 ? size - 1 : -1;
        }
        return index;
    }

    /**
     * Находит индекс, следующий за последней котировкой, время которой
     * не позже указанного.
     *
     * @param time искомое время.
     * @param size верхняя граница индексов для поиска.
     * @return найденный индекс или -1, если значение не найдено.
     */
    public final int findFirstIndexAfter(final Date time, final int size) {
        int index = -1;
        final long da = time.getTime();
        final int n = axis.size();
        // Scans downward from min(last index, size). It returns the index after the newest row not
        // later than the time, or -1 when no such row exists. When that row is the last one, which
        // has no next index, the scan goes on, so a time at or after the last row gives the last
        // index (addLabels and buildLabels rest on that for a range that ends on its last bar).
        for (int i = Math.min(n - 1, size); i >= 0; --i) {
            final long cb = axis.getRowValue(i);
            if (cb <= da) {
                final int idx = i + 1;
                if (idx < n) {
                    index = idx;
                    break;
                }
            }
        }
        return index;
    }

    /**
     * Получает данные метки времени по указанному индексу.
     *
     * @param i индекс метки времени.
     * @return данные метки времени.
     */
    public TimeLabel getLabel(final int i) {
        return (TimeLabel) labels.get(i);
    }

    /**
     * Возвращает количество меток времени.
     *
     * @return количество меток времени.
     */
    public int getLabelCount() {
        return labels.size();
    }

    /**
     * Производит начальную инициализацию диапазона, масштаба и флага меток по дням.
     */
    public final void initialize(boolean skipFirst) {
        // getEnd is added to startTime as a millisecond offset, so endTime depends on startTime
        // being set first.
        startTime = axis.getFixDate().getDate();
        maxTime = axis.getDateHolder().getDate();
        endTime = new Date(startTime.getTime() + axis.getEnd());
        currentScale = TimeScale.forDuration(axis.getStart(), skipFirst);
        final Granularity srcDetail = TimeScale.getUnit(currentScale);
        // Day labels are used only for sub-day units (no months or days) when the data crosses a
        // calendar-day boundary.
        showDays = !skipFirst && srcDetail.getMonths() == 0 && srcDetail.getDays() == 0 && spansMultipleDays();
    }

    /**
     * Создает метки времени на основе значений масштабов.
     *
     * @param scales    массив масштабов, для которых создаются временные метки.
     * @param startTime начальное время, используемое для построения шкалы.
     * @param endTime   конечное время, используемое для построения шкалы.
     * @param skipFirst если true, метки более мелких масштабов не добавляются.
     */
    public void buildLabels(final TimeScale[] scales,
                            final long startTime,
                            final long endTime,
                            boolean skipFirst) {
        this.startTime = new Date(startTime);
        this.endTime = new Date(endTime);
        labels.clear();

        final Calendar calendar = Calendar.getInstance();
        // The horizon index mirrors the today index by the width of the visible range. For
        // example, today at 80 and the range start at 50 give 80 + 30 - 1 = 109. A -1 search
        // result skews both values.
        if (this.todayLabel != null) {
            final TimeScale scale = scales[0];
            final Granularity detail = TimeScale.getUnit(scale);
            final int size = axis.size();
            final Date futureTime = detail.truncate(this.endTime, calendar).getTime();
            final int currentIdx = findFirstIndexAfter(futureTime, size);
            labels.add(new TimeLabel(currentIdx, this.todayLabel, false, LabelType.TODAY));
            final int horizonIdx = currentIdx + (currentIdx - findFirstIndexAfter(detail.truncate(this.startTime, calendar).getTime(), size)) - 1;
            labels.add(new TimeLabel(horizonIdx, horizonLabel, false, LabelType.HORIZON));
        }

        int c = scales.length - 1;
        Granularity pd = null;
        // Goes from the coarsest scale down to the current one. A scale whose unit matches the
        // previous, coarser one is skipped, to avoid duplicate labels. The loop stops at
        // currentScale, leaving c at its position; if currentScale is missing from the array, c
        // ends at -1.
        for (; c >= 0; --c) {
            final TimeScale scale = scales[c];
            final Granularity detail = TimeScale.getUnit(scale);
            final boolean current = scale == currentScale;
            if (pd != detail) {
                addLabels(calendar, scale, current ? LabelType.NORMAL : LabelType.BROAD);
            }
            if (current) {
                break;
            }
            pd = detail;
        }

        // Up to two scales finer than the current one add DENSE labels, and only when neither
        // skipFirst flag is set.
        if (c > 0) {
            int iterations = 0;
            if (!this.skipFirst && !skipFirst) {
                for (; iterations < 2; ++iterations) {
                    if (--c >= 0) {
                        final TimeScale scale = scales[c];
                        addLabels(calendar, scale, LabelType.DENSE);
                    } else {
                        break;
                    }
                }
            }
        }
    }

    /**
     * Возвращает true, если масштаб времени дневной или больше.
     *
     * @return true, если масштаб данных дневной или больше.
     */
    public boolean isDateMode() {
        return TimeScale.getUnit(currentScale).isDayOrLarger();
    }

    /**
     * Проверяет, охватывает ли временной интервал сразу несколько дней.
     * Сравнивает день, месяц и год первого и последнего фрейма.
     *
     * @return true, если фреймы относятся к разным дням.
     */
    public final boolean spansMultipleDays() {
        if (axis.size() < 2) {
            return false;
        }
        Calendar calStart = Calendar.getInstance();
        calStart.setTime(startTime);
        Calendar calEnd = Calendar.getInstance();
        // Compares the start time, not the first row, with the last row's time, using the default
        // time zone of Calendar.getInstance.
        calEnd.setTime(new Date(getTimeAt(axis.size() - 1)));

        return calStart.get(Calendar.DAY_OF_MONTH) != calEnd.get(Calendar.DAY_OF_MONTH)
                || calStart.get(Calendar.MONTH) != calEnd.get(Calendar.MONTH)
                || calStart.get(Calendar.YEAR) != calEnd.get(Calendar.YEAR);
    }

    /**
     * Возвращает true, если нужно выводить метки по дням.
     */
    public boolean isShowDays() { return showDays; }

    /**
     * Получает метку времени в миллисекундах по диапазону индекса.
     *
     * @param index индекс меток времени.
     * @return метку времени в миллисекундах.
     */
    public long getTimeAt(final int index) {
        return axis.getRowValue(index);
    }

    /**
     * Вложенный класс масштабов временной шкалы, определяющий единицу детализации,
     * используемую для метки времени, и формат, применяемый для отображения данных.
     */
    public static class TimeScale {
        final public Granularity detail;
        final public CalendarFormatter format;

        /**
         * Входной масштаб (Live), который рисует день.
         */
        final public static TimeScale LIVE =
                new TimeScale(Granularity.DAILY, CalendarFormatter.MONTH_DAY);
        /**
         * Масштаб с шагом 5 минут.
         */
        final public static TimeScale MINUTES =
                new TimeScale(Granularity.FIVE_MINUTES, CalendarFormatter.HOUR_MINUTE);
        /**
         * Масштаб часового графика.
         */
        final public static TimeScale HOURS =
                new TimeScale(Granularity.FIFTEEN_MINUTES, CalendarFormatter.HOUR_MINUTE);
        /**
         * Масштаб дня.
         */
        final public static TimeScale DAYS =
                new TimeScale(Granularity.THIRTY_MINUTES, CalendarFormatter.HOUR_MINUTE);
        /**
         * Масштаб двух дней.
         */
        final public static TimeScale TWO_DAYS =
                new TimeScale(Granularity.ONE_HOUR, CalendarFormatter.HOUR_MINUTE);
        /**
         * Масштаб трех дней.
         */
        final public static TimeScale THREE_DAYS =
                new TimeScale(Granularity.TWO_HOURS, CalendarFormatter.HOUR_MINUTE);
        /**
         * Масштаб четырех дней.
         */
        final public static TimeScale FOUR_DAYS =
                new TimeScale(Granularity.THREE_HOURS, CalendarFormatter.HOUR_MINUTE);
        /**
         * Масштаб пяти дней.
         */
        final public static TimeScale FIVE_DAYS =
                new TimeScale(Granularity.FOUR_HOURS, CalendarFormatter.HOUR_MINUTE);
        /**
         * Масштаб шести дней.
         */
        final public static TimeScale SIX_DAYS =
                new TimeScale(Granularity.SIX_HOURS, CalendarFormatter.HOUR_MINUTE);
        /**
         * Масштаб одной недели (12-часовой тайм-фрейм).
         */
        final public static TimeScale WEEKS =
                new TimeScale(Granularity.TWELVE_HOURS, CalendarFormatter.HOUR_MINUTE);
        /**
         * Масштаб одной недели (по дню).
         */
        final public static TimeScale WEEK =
                new TimeScale(Granularity.DAILY, CalendarFormatter.MONTH_DAY);
        /**
         * Масштаб одного месяца (по неделям).
         */
        final public static TimeScale MONTHS =
                new TimeScale(Granularity.WEEKLY, CalendarFormatter.MONTH_DAY);
        /**
         * Масштаб двух месяцев.
         */
        final public static TimeScale TWO_MONTHS =
                new TimeScale(Granularity.WEEKLY, CalendarFormatter.MONTH_DAY);
        /**
         * Масштаб одного квартала.
         */
        final public static TimeScale QUARTERS =
                new TimeScale(Granularity.MONTHLY, CalendarFormatter.YEAR_MONTH);
        /**
         * Масштаб полугодия.
         */
        final public static TimeScale HALF_YEARS =
                new TimeScale(Granularity.QUARTERLY, CalendarFormatter.YEAR_MONTH);
        /**
         * Масштаб одного года.
         */
        final public static TimeScale YEARS =
                new TimeScale(Granularity.HALF_YEARLY, CalendarFormatter.YEAR_MONTH);

        /**
         * Массив всех масштабов времени, кроме LIVE.
         */
        final public static TimeScale[] ALL_SCALES =
                new TimeScale[]{MINUTES, HOURS, DAYS, TWO_DAYS, THREE_DAYS,
                        FOUR_DAYS, FIVE_DAYS, SIX_DAYS, WEEKS, WEEK,
                        MONTHS, TWO_MONTHS, QUARTERS, HALF_YEARS, YEARS};
        /**
         * Массив масштабов, возможные для обработки,
         * начиная с шестидневного (six days).
         */
        final public static TimeScale[] FROM_SIX_DAYS =
                new TimeScale[]{SIX_DAYS, WEEKS, WEEK,
                        MONTHS, TWO_MONTHS, QUARTERS, HALF_YEARS, YEARS};
        /**
         * Массив масштабов, возможные для обработки,
         * начиная с недельного (week) масштаба.
         */
        final public static TimeScale[] FROM_WEEK =
                new TimeScale[]{WEEK,
                        MONTHS, TWO_MONTHS, QUARTERS, HALF_YEARS, YEARS};
        /**
         * Массив внутридневных масштабов.
         */
        final public static TimeScale[] FINE_SCALES =
                new TimeScale[]{MINUTES, HOURS, DAYS, TWO_DAYS, THREE_DAYS,
                        FOUR_DAYS, FIVE_DAYS, SIX_DAYS, WEEKS};

        /**
         * Производит инициализацию параметров масштаба.
         *
         * @param detail единица времени.
         * @param format формат метки времени.
         */
        public TimeScale(final Granularity detail,
                         final CalendarFormatter format) {
            this.detail = detail;
            this.format = format;
        }

        /**
         * Возвращает единицу времени входного масштаба.
         *
         * @param scale входной масштаб.
         * @return единица времени входного масштаба.
         */
        public static Granularity getUnit(final TimeScale scale) {
            return scale.detail;
        }

        /**
         * Определяет масштаб времени по диапазону данных.
         *
         * @param range диапазон данных в миллисекундах.
         * @param intraday если true, возвращается масштаб LIVE.
         * @return использование масштаба времени.
         */
        public static TimeScale forDuration(final long range,
                                         final boolean intraday) {
            if (intraday) {
                return LIVE;
            }
            // 90 * 60 * 1000 is 90 minutes. Each branch takes ranges up to and including its
            // bound.
            if (range <= 90 * 60 * 1000) {
                return HOURS;
            } else if (range <= 86400000L) {
                return DAYS;
            } else if (range <= 86400000L * 2) {
                return TWO_DAYS;
            } else if (range <= 86400000L * 4) {
                return FOUR_DAYS;
            } else if (range <= 86400000L * 7) {
                return WEEK;
            } else if (range <= 86400000L * 31) {
                return MONTHS;
            } else if (range <= 86400000L * 93) {
                return TWO_MONTHS;
            } else if (range <= 86400000L * 366) {
                return QUARTERS;
            } else if (range <= 86400000L * 366 * 2) {
                return HALF_YEARS;
            } else {
                return YEARS;
            }
        }

        /**
         * Форматирует данные метки времени.
         *
         * @param time     время в миллисекундах.
         * @param calendar расчетный календарь.
         * @return данные метки времени.
         */
        public String format(final long time,
                             final Calendar calendar) {
            // The shared calendar is overwritten with the given time.
            calendar.setTimeInMillis(time);
            return format.format(calendar);
        }
    }

    /**
     * Тип разметки для данных на графике (LabelData).
     */
    public enum LabelType {
        /**
         * Метка более крупного масштаба, чем текущий.
         */
        BROAD,

        /**
         * Стандартная метка данных.
         */
        NORMAL,

        /**
         * Метка более мелкого масштаба, чем текущий.
         */
        DENSE,

        /**
         * Метка данных соответствующая текущему времени или дате.
         */
        TODAY,

        /**
         * Метка данных о горизонте видимости.
         */
        HORIZON
    }

    /**
     * Данные для разметки оси времени.
     */
    public static class TimeLabel {
        final public int index;
        final public String label;
        final public boolean extended; //! признак расширенной метки
        final public LabelType type; //! тип разметки для данных на графике
        /**
         * создает экземпляр метки времени для оси.
         *
         * @param index     индекс для рисования данного периода времени.
         * @param label     строка метки времени.
         * @param extended  указание расширенной метки (за концом данных).
         * @param labelType указание типа метки времени.
         */
        public TimeLabel(final int index,
                         final String label,
                         final boolean extended,
                         final LabelType labelType) {
            this.index = index;
            this.label = label;
            this.extended = extended;
            this.type = labelType;
        }

        public boolean isExtended() { return extended; }

        public int getIndex() {
            return index;
        }

        public String getLabel() {
            return label;
        }

        public LabelType getType() {
            return type;
        }

        @Override
        public String toString() {
            return "LabelData{" +
                    "index=" + index + ", " +
                    "label='" + label + "', " +
                    "extended=" + extended + ", " +
                    "labelType=" + type +
                    "}";
        }
    }
}

/*
 * Immutable snapshot of one time-series response, built by one of two factories that
 * TimeSeriesCommand chooses between. fromResponse reads the full field set, pairs study lines with
 * values and builds an optional PriceRule. fromPanResponse reads only exchange, ranges, key,
 * depth, session length, period, title and timestamp, and leaves every other field null. Both use
 * parseStudies to gather study and study-line groups from the raw message into sorted StudyData
 * objects.
 */
package history;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import control.PriceRule;
import fix.tag.FieldTags;
import text.CoreUtils;
import utils.MessageUtils;
import fix.message.ActionContext;
import fix.message.MessageUtil;
import fix.message.SettingsStore;

public class TimeSeriesInfo {

    /**
     * Tag ids that parseStudies passes to MessageUtil.splitGroups.
     */
    public static final int[] studyIds = new int[]{FieldTags.STUDY_CODE.id(), FieldTags.STUDY_LINE_CODE.id()};
    /**
     * Tag ids that fromResponse passes to splitGroups to collect line and value pairs.
     */
    public static final int[] studyCodes = new int[]{FieldTags.STUDY_VALUE.id()};

    public final String symbol;
    public final String exchange;
    public final String name;
    public final String timeFrame;
    public final String label;
    public final Long duration;
    public final String rangeStart;
    public final String rangeEnd;
    public final String key;
    public final Integer count;
    public final Integer limit;
    public final String pointType;
    public final Integer depth;
    public final Integer sessionLength;
    public final PriceRule filter;
    public final String title;
    public final List studies;
    public final String period;
    public final Long timestamp;
    public final Integer messageVersion;
    public final List studyLines;
    public final List studyValues;

    /**
     * Parameter order differs from field order: count comes third, rangeEnd comes before
     * rangeStart, and period, title and timestamp sit near the end. Both factories pass arguments
     * by position, so any change must keep every call aligned.
     */
    public TimeSeriesInfo(String symbol, String exchange,
                          Integer count,
                          String name, String label, String pointType, String rangeEnd,
                          String rangeStart, String timeFrame, Long duration, String key,
                          Integer depth, Integer sessionLength, Integer limit,
                          PriceRule filter, List studies,
                          String period, String title, Long timestamp,
                          Integer messageVersion,
                          List studyLines, List studyValues) {

        this.symbol = symbol;
        this.exchange = exchange;
        this.count = count;
        this.limit = limit;
        this.rangeStart = rangeStart;
        this.name = name;
        this.label = label;
        this.pointType = pointType;
        this.rangeEnd = rangeEnd;
        this.timeFrame = timeFrame;
        this.duration = duration;
        this.key = key;
        this.depth = depth;
        this.sessionLength = sessionLength;
        this.filter = filter;
        this.studies = studies;
        this.period = period;
        this.title = title;
        this.timestamp = timestamp;
        this.messageVersion = messageVersion;
        this.studyLines = studyLines;
        this.studyValues = studyValues;
    }

    public static TimeSeriesInfo fromResponse(ActionContext context) {
        SettingsStore response = context.getResponse();

        String symbol = FieldTags.SYMBOL.get(response);
        String exchange = FieldTags.EXCHANGE.get(response);
        Integer count = FieldTags.COUNT.get(response);
        Integer limit = FieldTags.LIMIT.get(response);
        String name = FieldTags.NAME.get(response);
        String label = FieldTags.LABEL.get(response);
        String pointType = FieldTags.POINT_TYPE.get(response);
        String rangeEnd = FieldTags.RANGE_END.get(response);
        String rangeStart = FieldTags.RANGE_START.get(response);
        String timeFrame = FieldTags.TIME_FRAME.get(response);
        Long duration = FieldTags.DURATION.get(response);
        String key = FieldTags.KEY.get(response);
        Integer depth = FieldTags.DEPTH.get(response);
        Integer sessionLength = FieldTags.SESSION_LENGTH.get(response);
        Integer ruleType = FieldTags.RULE_TYPE.get(response);
        String ruleParams = FieldTags.RULE_PARAMS.get(response);
        String period = FieldTags.PERIOD.get(response);
        String title = FieldTags.TITLE.get(response);
        Integer messageVersion = FieldTags.MESSAGE_VERSION.get(response);

        // msgId is the input that splitGroups reads the repeating groups from.
        String msgId = context.getMessage();

        List studyFields = MessageUtil.splitGroups(studyCodes, msgId);
        List studyLines = null;
        List studyValues = null;
        int size = studyFields.size();
        for (int i = 0; i < size; i++) {
            SettingsStore study = (SettingsStore) studyFields.get(i);
            String studyLine = study.getString(FieldTags.STUDY_LINE.id());
            String studyValue = study.getString(FieldTags.STUDY_VALUE.id());

            // A line is kept only together with a non-blank value, and both lists grow together,
            // so index i of studyLines matches index i of studyValues. With no such pair, both
            // lists stay null.
            if (CoreUtils.isNotBlank(studyLine) && CoreUtils.isNotBlank(studyValue)) {
                if (studyLines == null) {
                    studyLines = new ArrayList(size);
                }
                if (studyValues == null) {
                    studyValues = new ArrayList(size);
                }
                studyLines.add(studyLine);
                studyValues.add(studyValue);
            }
        }

        PriceRule filter = null;

        // A rule is built only when both type and params are present; false is passed as the
        // default when FRACTION_ALLOWED is absent.
        if (ruleType != null && CoreUtils.isNotBlank(ruleParams)) {
            filter = PriceRule.fromRule(ruleType, ruleParams);
        }

        if (filter != null) {
            filter.setFractionAllowed(MessageUtils.boolOrDefault(FieldTags.FRACTION_ALLOWED.get(response), false));
        }

        List studies = parseStudies(msgId);

        return new TimeSeriesInfo(symbol, exchange, count, name, label,
                pointType, rangeEnd, rangeStart, timeFrame, duration,
                key, depth, sessionLength, limit, filter, studies,
                period, title, null, messageVersion, studyLines, studyValues
        );
    }

    public static TimeSeriesInfo fromPanResponse(ActionContext context) {
        SettingsStore response = context.getResponse();
        String exchange = FieldTags.EXCHANGE.get(response);
        String rangeEnd = FieldTags.RANGE_END.get(response);
        String rangeStart = FieldTags.RANGE_START.get(response);
        String key = FieldTags.KEY.get(response);
        Integer depth = FieldTags.DEPTH.get(response);
        Integer sessionLength = FieldTags.SESSION_LENGTH.get(response);
        String period = FieldTags.PERIOD.get(response);
        String title = FieldTags.TITLE.get(response);
        Long timestamp = FieldTags.TIMESTAMP.get(response);

        String msgId = context.getMessage();
        List studies = parseStudies(msgId);

        // Count, limit, duration, message version and the other unread fields are null here, so
        // their getters return null for a pan info.
        return new TimeSeriesInfo(null, exchange, null, null, null,
                null, rangeEnd, rangeStart, null, null,
                key, depth, sessionLength, null, null, studies,
                period, title, timestamp, null, null, null
        );
    }

    /**
     * Walks the groups in order. A group with a study code starts a new StudyData and records its
     * error, logging it when non-blank. A group with only a line code becomes a StudyLineData on
     * the latest study, and one that comes before any study is dropped. Returns null, not an empty
     * list, when no study code appears.
     */
    public static List parseStudies(String msgId) {
        List studyFields = MessageUtil.splitGroups(studyIds, msgId);
        List studies = null;
        int size = studyFields.size();
        StudyData currentStudy = null;
        for (int i = 0; i < size; i++) {
            SettingsStore study = (SettingsStore) studyFields.get(i);
            String code = study.getString(FieldTags.STUDY_CODE.id());
            if (CoreUtils.isNotBlank(code)) {
                if (studies == null) {
                    studies = new ArrayList();
                }
                currentStudy = new StudyData(code);
                studies.add(currentStudy);

                String error = study.getString(FieldTags.STUDY_ERROR.id());
                currentStudy.setError(error);
                if (CoreUtils.isNotBlank(error)) {
                    MessageUtils.logError("studyError(" + code + "): " + error);
                }

            } else {
                code = study.getString(FieldTags.STUDY_LINE_CODE.id());
                if (CoreUtils.isNotBlank(code)) {
                    if (currentStudy != null) {
                        Integer slot = study.getInteger(FieldTags.STUDY_SLOT.id());
                        String label = study.getString(FieldTags.STUDY_LABEL.id());
                        String value = study.getString(FieldTags.STUDY_LINE_VALUE.id());
                        currentStudy.addLine(new StudyLineData(code, value, slot, label));
                    }
                }
            }
        }
        if (studies != null) {
            // Sorts by getStudyConfig, numerically when both values parse as ints so "2" comes
            // before "10". Otherwise it compares them as strings, so "2" against "a" compares as
            // text.
            Collections.sort(studies, new Comparator() {
                public int compareStudies(StudyData s1, StudyData s2) {
                    final String sc1 = s1.getStudyConfig();
                    final String sc2 = s2.getStudyConfig();
                    try {
                        return Integer.parseInt(sc1) - Integer.parseInt(sc2);
                    } catch (NumberFormatException nfe) {
                        return sc1.compareTo(sc2);
                    }
                }

                @Override
                public int compare(Object o1, Object o2) {
                    return compareStudies((StudyData) o1, (StudyData) o2);
                }
            });
        }
        return studies;
    }

    public Long getDuration() {
        // Bar length in seconds, which computePanRatio multiplies by the bar count; null for pan
        // infos.
        return duration;
    }

    public String getRangeStart() {
        return rangeStart;
    }

    public String getRangeEnd() {
        return rangeEnd;
    }

    public List getStudyLines() {
        return studyLines;
    }

    public List getStudyValues() {
        return studyValues;
    }

    public String getKey() {
        return key;
    }

    public Integer getCount() {
        // Null for infos built by fromPanResponse.
        return count;
    }

    public PriceRule getFilter() {
        return filter;
    }

    public String getName() {
        return name;
    }

    public String getTitle() {
        return title;
    }


    public String getPeriod() {
        return period;
    }


    public Integer getLimit() {
        // Null for pan infos; TimeSeriesData.init then uses 100.
        return limit;
    }

    public String getTimeFrame() {
        return timeFrame;
    }

    public List getStudies() {
        return studies;
    }

    public Long getTimestamp() {
        // Set only by fromPanResponse; fromResponse passes null.
        return timestamp;
    }

    public Integer getSessionLength() {
        return sessionLength;
    }

    public Integer getMessageVersion() {
        // Null for pan infos, which makes TimeSeriesData.init skip its version check.
        return messageVersion;
    }
}

/*
 * Builds outgoing "w" messages that request a time series, plus the request-key string whose "%"
 * column layout TimeSeriesData.parseDataTypes later decodes. buildWithDate adds fields
 * conditionally from the TimeSeriesKey, so unset optional settings are left out of the message
 * rather than sent empty.
 */
package history;

import java.util.List;

import app.study.ChartType;
import app.study.TimeSeriesKey;
import fix.tag.FieldTags;
import text.CoreUtils;
import utils.MessageUtils;
import fix.message.ApiMessage;

public class TimeSeriesRequest extends ApiMessage {
    public TimeSeriesRequest() {
        super("w");
    }

    public static TimeSeriesRequest newRequest() {
        TimeSeriesRequest message = new TimeSeriesRequest();
        message.initialize();
        return message;
    }

    public static TimeSeriesRequest build(TimeSeriesKey tsKey, SourceWidget requester, int maxHistory) {
        return buildWithDate(tsKey, requester, maxHistory, null);
    }

    /**
     * Pan fields are added only when the key pans and date is non-empty; without a date the error
     * is logged and the request goes out without pan fields. Max history and last index are sent
     * only when positive, and each option becomes one STUDY_CODE field.
     */
    public static TimeSeriesRequest buildWithDate(TimeSeriesKey tsKey, SourceWidget requester, int maxHistory, String date) {
        TimeSeriesRequest request = new TimeSeriesRequest();
        request.initialize();
        request.addField(FieldTags.REQUEST_ID.create(requester.reqId()));
        request.addField(FieldTags.SOURCE.create(tsKey.getSource().getDescriptor()));
        if (tsKey.getLabel() != null) {
            request.addField(FieldTags.TIME_FRAME.create(tsKey.getLabel()));
        }
        if (tsKey.getIntervalLabel() != null) {
            request.addField(FieldTags.INTERVAL.create(tsKey.getIntervalLabel()));
        } else {
            // With no interval label, a LINE chart still asks for interval "l"; other chart types
            // send no interval.
            if (tsKey.getChartType() == ChartType.LINE) {
                request.addField(FieldTags.INTERVAL.create("l"));
            }
        }

        if (tsKey.getPan().isPan()) {
            if (!CoreUtils.isEmpty(date)) {
                request.addField(FieldTags.PAN_DIRECTION.create(tsKey.getPan().directionKey()));
                request.addField(FieldTags.PAN_DATE.create(date));
            } else {
                MessageUtils.logError("Attempt to pan without date value! key:" + tsKey);
            }
        }
        request.addField(FieldTags.REQUEST_KEY.create(tsKey.getSymbol()));
        if (tsKey.getSideFlag() != null) {
            request.addField(FieldTags.SIDE_FLAG.createFlag(tsKey.getSideFlag()));
        }
        if (maxHistory > 0) {
            request.addField(FieldTags.MAX_HISTORY.create(maxHistory));
        }
        int referencePoint = tsKey.getLastIndex();
        if (referencePoint > 0) {
            request.addField(FieldTags.LAST_INDEX.create(referencePoint));
        }
        List options = tsKey.getOptions();
        if (options != null) {
            for (int i = 0, len = options.size(); i < len; i++) {
                String study = (String) options.get(i);
                request.addField(FieldTags.STUDY_CODE.create(study));
            }
        }
        return request;
    }

    /**
     * Example: symbol "ABC", hilo true, formats {"v"} and studies {"s1"} give "#ABC%b/%v/%t#a/s1";
     * with hilo false the first column is "%c". "%t" always closes the column list, and study
     * codes follow "#a".
     */
    public static String buildRequestKey(String symbol, boolean hilo, String[] formats, String[] studies) {
        final StringBuilder result = new StringBuilder();
        result.append("#").append(symbol).append(hilo ? "%b" : "%c").append("/");
        if (null != formats) {
            for (int i = 0; i < formats.length; i++) {
                result.append("%").append(formats[i]).append("/");
            }
        }
        result.append("%t").append("#").append("a");
        if (null != studies) {
            for (int i = 0; i < studies.length; i++) {
                result.append("/").append(studies[i]);
            }
        }
        return result.toString();
    }
}

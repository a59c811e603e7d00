/*
 * Routes each time-series response in an ActionContext to the ReplayListener. A failed status
 * becomes onFailure, and any other recognised response is parsed into a TimeSeriesInfo and passed
 * to onIncoming.
 */
package history;

import app.command.CommandFlags;
import app.command.NamedCommand;
import app.command.ResponseHandler;
import fix.tag.FieldTags;
import text.CoreUtils;
import utils.MessageUtils;
import fix.message.ActionContext;
import fix.message.SettingsStore;

public class TimeSeriesCommand implements ResponseHandler, NamedCommand, CommandFlags {
    public final ReplayListener m_processor;

    public TimeSeriesCommand(ReplayListener processor) {
        m_processor = processor;
    }

    @Override
    public void process(ActionContext context) {
        SettingsStore response = context.getResponse();
        // This fires only when STATUS is present and false; a response with no STATUS falls
        // through to the title and period checks.
        if (FieldTags.STATUS.isPresent(response) && !FieldTags.STATUS.isTrue(response)) {
            m_processor.onFailure(
                    FieldTags.EXCHANGE.getText(response), FieldTags.TITLE.getText(response),
                    FieldTags.PERIOD.getText(response), FieldTags.MESSAGE_VERSION.get(response));
        } else if (CoreUtils.isNotBlank(FieldTags.TITLE.getText(response))) {
            // TITLE is checked before PERIOD, so a response carrying both is read by fromResponse,
            // not as a pan response.
            TimeSeriesInfo info = TimeSeriesInfo.fromResponse(context);
            m_processor.onIncoming(info);
        } else if (CoreUtils.isNotBlank(FieldTags.PERIOD.getText(response))) {
            // With no TITLE, fromPanResponse reads its smaller field set.
            TimeSeriesInfo info = TimeSeriesInfo.fromPanResponse(context);
            m_processor.onIncoming(info);
        } else {
            MessageUtils.logWarning("TimeSeriesCommand can't recognize response [" + context + "]");
        }
    }

    @Override
    public String getName() {
        return "time.series";
    }

    @Override
    public String toString() {
        return "TimeSeriesCommand[" + hashCode() + ", m_processor=" + m_processor + "]";
    }
}

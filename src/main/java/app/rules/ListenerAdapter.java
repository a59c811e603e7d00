/*
 * Turns replies to a request into ResultListener calls. A plain failure message is passed on as a
 * one-element array. A failure reply is reduced to the values of its TEXT fields. A successful
 * reply is rebuilt as a ScannerRequest holding every tag that FieldTags knows, then handed to
 * onDetails.
 */
package app.rules;

import java.util.ArrayList;
import java.util.List;

import app.command.ApiRequest;
import fix.tag.FieldTags;
import fix.message.ActionContext;
import fix.message.TagValue;
import message.TagValueIterator;

public class ListenerAdapter extends ApiRequest {
    public final ResultListener listener;

    public ListenerAdapter(ResultListener listener) {
        this.listener = listener;
    }

    @Override
    public void failWithMessage(String response) {
        listener.onStrings(new String[]{response});
    }

    @Override
    public void onFailure(String action, ActionContext v2) {
        List strings = new ArrayList();
        TagValueIterator i = new TagValueIterator(v2.getTagValues());
        while (i.hasNext()) {
            TagValue value = i.next();
            final int fieldTag = value.getTag();
            // Tag 35 is skipped here and again in dispatch, so it is never collected.
            if (fieldTag == 35)
                continue;
            final FieldTags.ActionKey ikey = FieldTags.forTag(fieldTag);
            // Only fields that map to the TEXT key are gathered, so a failure reply that has no
            // text fields gives onStrings an empty array.
            if (FieldTags.TEXT.equals(ikey))
                strings.add(value.getValue());
        }
        String[] values = (String[]) strings.toArray(new String[strings.size()]);
        listener.onStrings(values);
    }

    @Override
    public void dispatch(ActionContext v2) {
        ScannerRequest request = new ScannerRequest();
        TagValueIterator i = new TagValueIterator(v2.getTagValues());
        while (i.hasNext()) {
            TagValue value = i.next();
            final int fieldTag = value.getTag();
            if (fieldTag == 35)
                continue;
            final FieldTags.ActionKey ikey = FieldTags.forTag(fieldTag);
            // Tags that FieldTags cannot map are dropped; each known tag is copied with its value
            // into the request.
            if (ikey == null)
                continue;
            request.addTag(ikey.withValue(value.getValue()));
        }
        listener.onDetails(request);
    }
}

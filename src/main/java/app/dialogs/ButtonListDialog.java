/*
 * Builds a selection dialog whose single storage key is several keys joined by
 * OrderRecord.SEPARATOR, and fills the message area with one row per key. Each row shows an HTML
 * message and, when given, a link line and a note line taken from the same index. Reading, saving
 * and completeness then walk every key: a choice is saved under each key, the selection is the
 * first non-empty stored value, and the dialog is complete only when every key has a stored value.
 */
package app.dialogs;

import android.app.Activity;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import orders.OrderRecord;

import app.compat.AndroidResources;
import res.LayoutIds;
import res.StringIds2;
import res.ViewIds;
import app.shared.util.BaseUIUtil;
import text.CoreUtils;
import utils.MessageUtils;

public class ButtonListDialog extends SelectionDialog {
    public final List items;

    public ButtonListDialog(Activity activity, int themeId, List keys, boolean withDismissOption,
                            boolean denseLayout, int controlsLayoutId, List messages,
                            List titles, List ids, List idList) {
        // autoStart is passed as false, so no buttons are created here; setItems has to be called
        // separately.
        super(activity, themeId, MessageUtils.joinList(keys, OrderRecord.SEPARATOR),
                withDismissOption, denseLayout, controlsLayoutId, idList, false);
        this.items = keys;
        final ViewGroup container = (ViewGroup) getContentView().findViewById(ViewIds.messages_container);
        container.removeAllViews();
        final LayoutInflater inflater = getLayoutInflater();

        for (int i = 0; i < keys.size(); i++) {
            View row = inflater.inflate(LayoutIds.button_message_row, null);
            container.addView(row);

            TextView messageView = (TextView) row.findViewById(ViewIds.message_text);
            // messages must have at least as many entries as keys; titles and ids are read only
            // when they have an entry at index i.
            String message = (String) messages.get(i);

            // An empty message leaves the row's text blank and skips the link and note, even when
            // those are present.
            if (!CoreUtils.isEmpty(message)) {
                final Spanned content = BaseUIUtil.htmlToSpanned(message);
                messageView.setText(content, TextView.BufferType.SPANNABLE);

                String link = MessageUtils.isEmptyCollection(titles) || i >= titles.size()
                        ? null : (String) titles.get(i);

                if (CoreUtils.isNotBlank(CoreUtils.sanitize(link).trim())) {
                    TextView linkView = (TextView) row.findViewById(ViewIds.link_text);
                    // The anchor's opening and closing tags are the two format arguments, so the
                    // format string decides which text becomes clickable.
                    String formatted = AndroidResources.getFormattedString(StringIds2.link_format,
                            "<a href=\"" + link + "\">", "</a>");
                    linkView.setText(BaseUIUtil.htmlToSpanned(formatted),
                            TextView.BufferType.SPANNABLE);
                    linkView.setVisibility(View.VISIBLE);
                }

                String note = MessageUtils.isEmptyCollection(ids) || i >= ids.size() ? null
                        : (String) ids.get(i);

                if (CoreUtils.isNotBlank(CoreUtils.sanitize(note).trim())) {
                    TextView noteView = (TextView) row.findViewById(ViewIds.note_text);
                    noteView.setText(note);
                    noteView.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    @Override
    public String getSelection() {
        String selection = null;

        // Keys are tried in order; if key a has nothing stored and key b holds "yes", the result
        // is "yes". If no key has a value, the last key's result (null or empty) is returned.
        for (String key : (List<String>) items) {
            selection = resolveSelection(key);
            if (!CoreUtils.isEmpty(selection)) {
                break;
            }
        }

        return selection;
    }

    @Override
    public void saveSelection(String selection) {
        for (String key : (List<String>) items) {
            // The same choice is written under every key, so a later read of any one of them finds
            // it.
            saveValue(key, selection);
        }
    }

    @Override
    public boolean isComplete() {
        for (String key : (List<String>) items) {
            final String value = resolveSelection(key);

            if (value == null || CoreUtils.isEmpty(value.toString())) {
                return false;
            }
        }

        return true;
    }
}

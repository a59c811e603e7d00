/*
 * Pairs a scanner content with the group it belongs to and shows both as one disabled text line:
 * the content's name, or its type when the name is empty, then " - " and the group's value.
 */
package app.rules;

import text.CoreUtils;

public class ContentItem extends TextItem {
    public final ScannerContent content;
    public final ScannerGroup group;

    public ContentItem(ScannerContent content, ScannerGroup group) {
        super(false);
        this.content = content;
        this.group = group;
        // The text is built only here and in refresh, so callers must call refresh again after the
        // group value or the content name changes. For example, name "Top" and group value "X"
        // give "Top - X".
        this.refresh();
    }

    public ScannerGroup getGroup() {
        return group;
    }

    public ScannerContent getContent() {
        return content;
    }

    public void refresh() {
        String value = group.getValue();
        setText((CoreUtils.isNotEmpty(content.getName())
                ? content.getName() : content.getType()) + " - " + value);
    }
}

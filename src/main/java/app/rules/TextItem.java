package app.rules;

/**
 * Base class for items with a display text and an enabled flag.
 */
public abstract class TextItem {

    /**
     * Is corresponding item enabled or not.
     */
    public boolean enabled;
    /**
     * Item text value.
     */
    public String text;

    public TextItem(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}

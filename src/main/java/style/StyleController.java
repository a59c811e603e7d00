/*
 * Holds a style list's rows as StyleSpec objects plus list-wide foreground, background and font
 * values. requestStyle sends a request through Control with a StyleHandler that reports back to
 * onResult or onError. onResult applies only replies whose key matches currentKey, or every reply
 * once dirty is set. applyResult trims, refreshes or inserts rows from the reply's item group and
 * reports the touched indexes to the StyleListener. The color cache is shared with every StyleSpec
 * it creates.
 */
package style;

import control.Control;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import fix.message.ApiMessage;
import fix.message.MessageUtil;
import fix.tag.FieldTags;
import text.CoreUtils;

public class StyleController implements StyleCallback {
    public final List items = new ArrayList(21);
    public int foregroundId;
    public int backgroundId;
    public String fontName;
    public StyleListener listener;
    /**
     * Request id of the last sent request; onResult compares each reply's key with it.
     */
    public String currentKey;
    /**
     * Set after the first applied reply and cleared only by reset, so from then on onResult
     * applies every reply whatever its key.
     */
    public boolean dirty;
    /**
     * Maps a raw color string to a ResolvedPair; shared with each StyleSpec made in applyResult.
     */
    public final Map cache = new HashMap();

    public static Control defaultSettings() {
        return Control.getInstance();
    }

    public static void resetSpec(StyleSpec spec) {
        spec.setSource(null);
    }

    @Override
    public void onError(String message) {
        this.listener.onError(message);
    }

    @Override
    public void onResult(StyleResult resultHolder) {
        if (this.dirty || CoreUtils.stringsEqual(this.currentKey, resultHolder.getKey())) {
            applyResult(resultHolder);
            this.dirty = true;
        }
    }

    /**
     * Clears the listener, which onError and applyResult call unchecked, so setListener must run
     * again before any reply; rows stay but drop their source.
     */
    public void reset() {
        this.listener = null;
        this.dirty = false;
        this.currentKey = null;
        this.items.stream().filter(Objects::nonNull).forEach(spec -> resetSpec((StyleSpec) spec));
    }

    public int getForegroundId() {
        return this.foregroundId;
    }

    public int getBackgroundId() {
        return this.backgroundId;
    }

    public StyleSpec getSpec(int index) {
        if (this.items.size() > index) {
            return (StyleSpec) this.items.get(index);
        }
        return null;
    }

    public int size() {
        return this.items.size();
    }

    public void setListener(StyleListener styleListener) {
        this.listener = styleListener;
    }

    public final void applyResult(StyleResult resultHolder) {
        boolean dispatchNeeded;
        boolean hasKey = resultHolder.getKey() != null;
        Integer truncateIndex = resultHolder.getTruncateIndex();
        boolean hasTruncateIndex = truncateIndex != null;
        if (!hasTruncateIndex) {
            dispatchNeeded = hasKey;
        } else {
            // With 5 rows and truncate index 3, rows 3 and 4 are removed and dispatch is forced;
            // an index of 5 or more removes nothing.
            if (truncateIndex < this.items.size()) {
                this.items.subList(truncateIndex, this.items.size()).clear();
                dispatchNeeded = true;
            } else {
                dispatchNeeded = hasKey;
            }
        }
        // Without a truncate index every update must name an existing row, as it is fetched with
        // get and no row is created.
        boolean reset = hasTruncateIndex;
        String foreground = resultHolder.getForeground();
        if (foreground != null) {
            // Entries stored here hold -1 as first; StyleSpec.resolveColorPair reads only the
            // second of an entry whose key has no '/'.
            StyleSpec.ResolvedPair cachedForeground = (StyleSpec.ResolvedPair) this.cache.get(foreground);
            if (cachedForeground == null) {
                this.foregroundId = StyleSpec.parseColor(foreground);
                this.cache.put(foreground, new StyleSpec.ResolvedPair(-1, this.foregroundId));
            } else {
                this.foregroundId = cachedForeground.getSecond();
            }
        }
        String background = resultHolder.getBackground();
        if (background != null) {
            StyleSpec.ResolvedPair cachedBackground = (StyleSpec.ResolvedPair) this.cache.get(background);
            if (cachedBackground == null) {
                this.backgroundId = StyleSpec.parseColor(background);
                this.cache.put(background, new StyleSpec.ResolvedPair(-1, this.backgroundId));
            } else {
                this.backgroundId = cachedBackground.getSecond();
            }
        }
        String newFontName = resultHolder.getFontName();
        if (CoreUtils.isNotBlank(newFontName)) {
            this.fontName = newFontName;
        }
        List updates = MessageUtil.getRepeatedGroup(FieldTags.ITEM_GROUP.getTag(), resultHolder);
        int[] indexes = new int[updates.size()];
        int selectedIndex = -1;
        for (int i = 0; i < updates.size(); i++) {
            ApiMessage entry = (ApiMessage) updates.get(i);
            int index = FieldTags.ITEM_GROUP.read(entry);
            // The last flagged entry wins; selectedIndex stays -1 when none is flagged.
            if (FieldTags.SELECTED_FLAG.read(entry) != null && Boolean.TRUE.equals(FieldTags.SELECTED_FLAG.read(entry))) {
                selectedIndex = index;
            }
            indexes[i] = index;
            if (reset) {
                StyleSpec spec = null;
                if (this.items.size() > index) {
                    spec = (StyleSpec) this.items.get(index);
                }
                if (spec != null) {
                    spec.setSource(entry);
                } else {
                    // List.add shifts later rows up; an index beyond the current size throws
                    // IndexOutOfBoundsException.
                    this.items.add(index, new StyleSpec(entry, this.cache));
                    dispatchNeeded = true;
                }
            } else {
                ((StyleSpec) this.items.get(index)).setSource(entry);
            }
        }
        this.listener.onItemsChanged(indexes, reset, hasKey, selectedIndex, dispatchNeeded);
    }

    /**
     * The previous currentKey is forwarded first. With a null index the new id is forwarded too
     * and currentKey is cleared, so replies are no longer compared with this request's id.
     */
    public void requestStyle(String key, Integer index, String value) {
        defaultSettings().forwardToDispatcher(this.currentKey);
        ApiMessage request = StyleRequest.buildRequest(key, index, value);
        StyleHandler command = new StyleHandler(this);
        this.currentKey = FieldTags.REQUEST_ID.read(request);
        defaultSettings().sendMessage(request, command);
        if (index == null) {
            defaultSettings().forwardToDispatcher(this.currentKey);
            this.currentKey = null;
            defaultSettings().unsetCommand(new StyleHandler(null));
        }
    }

    public String getFontName() {
        return this.fontName;
    }
}

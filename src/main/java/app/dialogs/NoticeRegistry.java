/*
 * A static lookup table of notices, each a key/value pair plus an optional detail text, filled
 * once from string resources when the class loads. find returns the entry for a key, or null when
 * the key is empty or unknown, or when CapabilitySet.includeLocale is set.
 */
package app.dialogs;

import java.util.HashMap;
import java.util.Map;

import app.compat.AndroidResources;
import app.notify2.CapabilitySet;
import app.rules.KeyValue;
import res.StringIds2;
import text.CoreUtils;

public abstract class NoticeRegistry {

    /**
     * Adds a detail text to KeyValue; the detail is null for the four entries whose keys start
     * with "a".
     */
    public static class NoticeItem extends KeyValue {
        public final String detail;

        public NoticeItem(String key, String value, String detail) {
            super(key, value);
            this.detail = detail;
        }

        public String getDetail() {
            return detail;
        }
    }

    /**
     * A raw Map type, so find has to cast. The map is filled in the static block, so the resource
     * strings are resolved at class load, and a repeated key would replace the earlier entry.
     */
    public static final Map notices = new HashMap<String, NoticeItem>();
    static {
        NoticeItem notice = new NoticeItem("o10151", AndroidResources.getString(StringIds2.f9), AndroidResources.getString(StringIds2.dg));
        notices.put(notice.getKey(), notice);
        
        notice = new NoticeItem("o10152", AndroidResources.getString(StringIds2.h9), AndroidResources.getString(StringIds2.bo));
        notices.put(notice.getKey(), notice);
        
        // Formats the resource with the literal text ${companyName} as its argument, so that token
        // is kept in the stored value.
        notice = new NoticeItem("o10153", AndroidResources.getFormattedString(StringIds2.g9, "${companyName}"), AndroidResources.getString(StringIds2.C4));
        notices.put(notice.getKey(), notice);
        
        notice = new NoticeItem("a10160", AndroidResources.getString(StringIds2.Kd), null);
        notices.put(notice.getKey(), notice);
        
        notice = new NoticeItem("a10161", AndroidResources.getString(StringIds2.Id), null);
        notices.put(notice.getKey(), notice);
        
        notice = new NoticeItem("a10162", AndroidResources.getString(StringIds2.Jd), null);
        notices.put(notice.getKey(), notice);
        
        notice = new NoticeItem("a10163", AndroidResources.getString(StringIds2.Hd), null);
        notices.put(notice.getKey(), notice);
    }

    public static NoticeItem find(String key) {
        // While includeLocale is true, every lookup returns null whatever the key.
        if (!CapabilitySet.includeLocale && !CoreUtils.isEmpty(key))
            return (NoticeItem) notices.get(key);
        
        return null;
    }

}

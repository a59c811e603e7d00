package account;

import java.util.List;

/**
 * Account data with footer lines (notices under the account values).
 */
public interface FooterHost {

    /** The footer lines; empty or null when there are none. */
    List<FooterItem> getFooterItems();

    /** One footer line: a notice key (its registered text is shown when there is one) and its own text. */
    class FooterItem {
        public final String key;
        public final String value;

        public FooterItem(String key, String value) {
            this.key = key;
            this.value = value;
        }

        public String getKey() {
            return key;
        }

        public String getValue() {
            return value;
        }
    }
}

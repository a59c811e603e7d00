/*
 * A Checkable2 item that also exposes a string key.
 */
package columns.keyed;

import app.shared.ui.table.Checkable2;

public interface KeyedItem extends Checkable2 {
    String getKey();
}

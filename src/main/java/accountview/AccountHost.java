/*
 * Hooks that AccountDataLogic needs from its screen: posting to the UI thread, the list model,
 * error display and the state holder.
 */
package accountview;

import app.tablemodel.ItemListHolder;
import app.tablemodel.ListModelBase;

public interface AccountHost {

  void runOnUi(Runnable runnable);

  ListModelBase getDisplay();

  void showError(String text);

  ItemListHolder getState();
}

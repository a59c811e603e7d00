/*
 * Shows either a formatted message line or an action hint, recomputing both from stored flags
 * whenever setMessage, setBusy or reset runs. setMessage puts the formatted text into the message
 * view and setBusy records the busy state. Both then call reset, which first refreshes the base
 * controller state and then chooses which of the two views is visible.
 */
package app.shared.activity.orders;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import app.compat.AndroidResources;

import res.StringIds2;
import res.ViewIds;

/**
 * Shows a message or an action hint depending on its flags
 * and the state of its switch controllers.
 */
public class OrderAttachPanel extends AttachController {
  private final AttachExpandController listener5;
  private final TextView messageView;
  private final TextView actionView;
  private final AttachSwitchController[] items3;
  private String message;
  private boolean isWarning;
  private boolean isBusy;

  public OrderAttachPanel(View rootView, Activity activity, DropDownOrderEntry parent,
      AttachExpandController listener5, AttachSwitchController... items3) {
    super(rootView, activity, parent);
    this.listener5 = listener5;
    this.items3 = items3;
    this.messageView = (TextView) rootView.findViewById(ViewIds.O3);
    this.actionView = (TextView) rootView.findViewById(ViewIds.M3);
  }
  
  @Override
  public boolean hasFlags(int mask) {
    // Any mask above 1 counts as set; 0 and 1 do not.
    return mask > 1;
  }

  public void setMessage(boolean localized, String message) {
    this.isWarning = localized;
    this.message = message;
    String text = AndroidResources.getFormattedString(StringIds2.W0, message);
    this.messageView.setText(text);
    this.reset();
  }

  public void setBusy(boolean disabled) {
    this.isBusy = disabled;
    this.reset();
  }
  
  @Override
  public void reset() {
    super.reset();
    // The hint can only show when the row is read-only, the expander is expanded and every switch
    // is unchecked. One checked switch makes active false for the rest of the loop. With no
    // switches, the first test alone decides.
    boolean active = this.isReadOnly() && this.listener5.isExpanded();

    for (AttachSwitchController child : this.items3) {
      if (active && !child.isSwitchChecked()) {
        active = true;
      } else {
        active = false;
      }
    }

    // The two views never show together: isWarning selects the message and rules out the hint, and
    // busy hides both.
    this.actionView.setVisibility(!this.isBusy && !isWarning && active ? View.VISIBLE : View.GONE);
    this.messageView.setVisibility(this.isWarning && !this.isBusy ? View.VISIBLE : View.GONE);
  }
}

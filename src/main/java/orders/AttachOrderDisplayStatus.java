/*
 * Records which stage the attach-order controls are in, together with the order type token of the
 * attached order, and turns that pair into text and back. toString writes the status name, adding
 * "@" and the token's key when a token is set. parse reads both forms, and fromToken picks a
 * status from whether a token exists.
 */
package orders;

import utils.MessageUtils;

public class AttachOrderDisplayStatus {

  public enum Status {

    /**
     * The first flag tells whether the section is transformed and the second whether the attached
     * order is expanded; only ATTACHED_ORDER has both set.
     */
    HIDDEN_CONTROLS(false, false), DISPLAYED_CONTROLS(true, false), ATTACHED_ORDER(true, true);

    private boolean m_attachOrdersSectionTransformed;
    private boolean m_attachOrderExpanded;

    private Status(boolean _attachOrdersSectionTransformed, boolean _attachOrderExpanded) {
      m_attachOrdersSectionTransformed = _attachOrdersSectionTransformed;
      m_attachOrderExpanded = _attachOrderExpanded;
    }

    public boolean attachOrderExpanded() {
      return m_attachOrderExpanded;
    }

    public boolean attachOrdersSectionTransformed() {
      return m_attachOrdersSectionTransformed;
    }
  }

  public Status status;

  public OrderTypeToken token;

  public AttachOrderDisplayStatus(Status status, OrderTypeToken token) {
    this.status = status;
    this.token = token;
  }

  /**
   * A null token gives HIDDEN_CONTROLS and any other token gives ATTACHED_ORDER, so this method
   * never yields DISPLAYED_CONTROLS.
   */
  public static AttachOrderDisplayStatus fromToken(OrderTypeToken token) {
    final AttachOrderDisplayStatus status;
    if (token == null) {
      status = new AttachOrderDisplayStatus(Status.HIDDEN_CONTROLS, token);
    } else {
      status = new AttachOrderDisplayStatus(Status.ATTACHED_ORDER, token);
    }
    return status;
  }

  public static AttachOrderDisplayStatus parse(final String text) {
    try {
      // 1 - try parse with token
      if (text.contains("@")) {
        // String.split drops trailing empty parts, so "ATTACHED_ORDER@" gives one segment and the
        // token becomes UNSPECIFIED instead of a lookup of an empty key.
        final String[] segments = text.split("@");

        final Status status = Status.valueOf(segments[0]);
        if (segments.length < 2) {
          return new AttachOrderDisplayStatus(status, OrderTypeToken.UNSPECIFIED);
        } else {
          return new AttachOrderDisplayStatus(status, OrderTypeToken.fromKey(segments[1]));
        }
      }
      // 2 - try parse without token part saved
      return new AttachOrderDisplayStatus(Status.valueOf(text), null);
    } catch (IllegalArgumentException ex) {
      // An unknown status name makes Status.valueOf throw IllegalArgumentException, which ends
      // here, and the caller gets null.
      MessageUtils.logError("Could not restore AttachOrderDisplayStatus, invalid data: " + text);
      return null;
    }
  }

  public Status getStatus() {
    return status;
  }

  public void setStatus(Status status) {
    this.status = status;
  }

  @Override
  public String toString() {
    if (token == null) {
      return status.toString();
    } else {
      return status + "@" + token.getKey();
    }
  }
}

/*
 * Fixed set of shared ViewState instances, each answering four flag queries: visible, interactive,
 * locked and highlighted. isVisible and isInteractive are abstract, while isLocked and
 * isHighlighted default to false. Only LOCKED_HIGHLIGHTED overrides isLocked, and only INTERACTIVE
 * and LOCKED_HIGHLIGHTED override isHighlighted. Several constants return identical flags, for
 * example DISABLED and NATIVE_BACK, so callers that need to tell them apart must compare by
 * reference.
 */
package app.activity.base;

public abstract class ViewState {

  /**
   * False for every constant except LOCKED_HIGHLIGHTED.
   */
  public boolean isLocked() {
    return false;
  }

  public abstract boolean isVisible();

  public abstract boolean isInteractive();

  /**
   * False unless a constant overrides it; INTERACTIVE and LOCKED_HIGHLIGHTED do.
   */
  public boolean isHighlighted() {
    return false;
  }

  public static final ViewState HIDDEN = new ViewState() {
    @Override
    public boolean isVisible() {
      return false;
    }

    @Override
    public boolean isInteractive() {
      return true;
    }
  };

  public static final ViewState VISIBLE = new ViewState() {
    @Override
    public boolean isVisible() {
      return true;
    }

    @Override
    public boolean isInteractive() {
      return false;
    }
  };

  public static final ViewState INTERACTIVE = new ViewState() {
    @Override
    public boolean isVisible() {
      return true;
    }

    @Override
    public boolean isInteractive() {
      return false;
    }

    @Override
    public boolean isHighlighted() {
      return true;
    }
  };

  public static final ViewState DISABLED = new ViewState() {
    @Override
    public boolean isVisible() {
      return false;
    }

    @Override
    public boolean isInteractive() {
      return false;
    }
  };

  /**
   * Reports locked, visible and highlighted, and not interactive.
   */
  public static final ViewState LOCKED_HIGHLIGHTED = new ViewState() {
    @Override
    public boolean isLocked() {
      return true;
    }

    @Override
    public boolean isVisible() {
      return true;
    }

    @Override
    public boolean isInteractive() {
      return false;
    }

    @Override
    public boolean isHighlighted() {
      return true;
    }
  };


  /*
   * What the back key does on a loaded web page (WebDrivenFragment.backPressActionForLoadedWebApp).
   */

  /** The back key leaves the page (native back). */
  public static final ViewState NATIVE_BACK = new ViewState() {
    // Same flags as DISABLED, so it is told apart only by identity.
    @Override
    public boolean isVisible() {
      return false;
    }

    @Override
    public boolean isInteractive() {
      return false;
    }
  };

  /** The back key goes back in the history of the page while it has one. */
  public static final ViewState HISTORY_BACK = new ViewState() {
    // The only constant that is both visible and interactive without also being highlighted or
    // locked.
    @Override
    public boolean isVisible() {
      return true;
    }

    @Override
    public boolean isInteractive() {
      return true;
    }
  };

  /** The back key is sent to the page as an action. */
  public static final ViewState SEND_ACTION_TO_WEB_APP = new ViewState() {
    // Same flags as VISIBLE, so it is identified by reference.
    @Override
    public boolean isVisible() {
      return true;
    }

    @Override
    public boolean isInteractive() {
      return false;
    }
  };

}

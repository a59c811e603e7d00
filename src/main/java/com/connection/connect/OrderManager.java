package com.connection.connect;

import control.Control;
import utils.MessageUtils;

/**
 * The order permission of one connection's session: the user's read-only choice on the second
 * factor screens (LorvaVia landing / challenge "read-only") makes the session read-only before the
 * login goes on without the second factor (onB2fRoClick); orders can't be sent in it.
 */
public class OrderManager
{
    private volatile boolean readOnly;

    /** The session goes on read-only: Control's read/write mode is turned off. */
    public void enterReadOnly()
    {
        readOnly = true;
        Control.setReadWriteMode(Control.getInstance(), false);
        MessageUtils.logWithFlag("OrderManager.enterReadOnly: session is read-only", true);
    }

    public boolean isReadOnly()
    {
        return readOnly;
    }
}

package utils;

import app.shared.util.ResultCallback;

public interface StringCallback extends ResultCallback
{
    /**
     * Failure is reported as plain text in addition to the ResultCallback contract.
     */
    void onFailure(final String p0);
}

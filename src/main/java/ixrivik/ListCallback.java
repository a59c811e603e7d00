/*
 * Receives the local entries found by IxriVik.fetchRemoteList, whose first element is cast to
 * RemoteFile.
 */
package ixrivik;

import java.util.List;

public interface ListCallback {
    void onResult(List list);
}

/*
 * Callback for a links request: the merged link map keyed by type code, or a failure id.
 */
package api;

import java.util.List;
import java.util.Map;

public interface LinksListener {
    void onLinksLoaded(Map<String, List<LinkItem>> linkMap);

    void onFailure(String value);
}
